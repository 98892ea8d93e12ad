/*
 * Plain holder of the items and texts one list row may show, with three Boolean flags that start
 * false.
 */
package com.valdemex.ghlib;

import android.widget.ImageView;

public class ListCell {

	public League league;
	public Match match;
	public Ground ground;
	public Country pCountry;
	public Club club;
	public String mainText;
	public String secondaryText;
	public String thirdText;
	public String numValue;
	public ImageView imgView;
	public Tournament tournament;
	public User user;
	public Friend friend;
	public Boolean special = false;
	public Boolean closed = false;
	public Boolean isSelfRow = false;
}
