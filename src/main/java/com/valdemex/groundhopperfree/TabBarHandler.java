/*
 * Drives a three-button tab bar inside a given layout: each button opens its screen, and
 * setActiveTab styles the current tab. The buttons, their container layouts and their selected and
 * unselected drawables sit in parallel lists in the same order, so indexes 0, 1 and 2 name the
 * same tab in each list. A click finds the pressed button's index and starts the matching activity
 * only when it differs from activeTab. setSelectedBackground and setUnselectedBackground are
 * applied by setActiveTab, so they should be called first. A count badge can be shown on the
 * friends button.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;

public class TabBarHandler {
	protected LinearLayout tb;
	protected Activity context;
	private ImageButton myGroundsButton;
	private ImageButton leaguesButton;
	private ImageButton friendsButton;
	/**
	 * The order of this list fixes the tab numbers used by activeTab and by the click switch.
	 */
	private ArrayList<ImageButton> buttons;
	
	private RelativeLayout relMyGrounds;
	private RelativeLayout relLeagues;
	private RelativeLayout relFriends;
	private ArrayList<RelativeLayout> backgrounds;
	private ArrayList<Drawable> btnSelectedBG;
	private ArrayList<Drawable> btnUnselectedBG;
	
	private Drawable selectedBackground;
	private Drawable unselectedBackground;
	/**
	 * Starts at 0 and changes only through setActiveTab, so a click on tab 0 does nothing until
	 * another tab is set active.
	 */
	private int activeTab;
	private BadgeView badge;
	
	public TabBarHandler(Activity activ, LinearLayout tabBar){
		this.context = activ;
		this.tb = tabBar;
		
		myGroundsButton = (ImageButton) tabBar.findViewById(R.id.mygroundsbutton);
		leaguesButton = (ImageButton) tabBar.findViewById(R.id.leaguesbutton);
		friendsButton = (ImageButton) tabBar.findViewById(R.id.friendsbutton);
		
		buttons = new ArrayList<ImageButton>();
		buttons.add(myGroundsButton);
		buttons.add(leaguesButton);
		buttons.add(friendsButton);
		
		for (ImageButton b : buttons){
			b.setOnClickListener(clicked);
		}
		
		relMyGrounds = (RelativeLayout) tabBar.findViewById(R.id.relmygrounds);
		relLeagues = (RelativeLayout) tabBar.findViewById(R.id.relleagues);
		relFriends = (RelativeLayout) tabBar.findViewById(R.id.relfriends);
		
		backgrounds = new ArrayList<RelativeLayout>();
		backgrounds.add(relMyGrounds);
		backgrounds.add(relLeagues);
		backgrounds.add(relFriends);
		
		btnSelectedBG = new ArrayList<Drawable>();
		btnUnselectedBG = new ArrayList<Drawable>();
		
		btnSelectedBG.add(context.getResources().getDrawable(R.drawable.navmygroundsselector_inverted));
		btnSelectedBG.add(context.getResources().getDrawable(R.drawable.navleaguesselector_inverted));
		btnSelectedBG.add(context.getResources().getDrawable(R.drawable.navfriendsselector_inverted));
		
		btnUnselectedBG.add(context.getResources().getDrawable(R.drawable.navmygroundsselector));
		btnUnselectedBG.add(context.getResources().getDrawable(R.drawable.navleaguesselector));
		btnUnselectedBG.add(context.getResources().getDrawable(R.drawable.navfriendsselector));
		
		activeTab = 0;
	}
	public void setName(String s){
		TextView tv = (TextView)tb.findViewById(R.id.txtmygrounds);
		tv.setText(s);
	}
	
	/**
	 * Clicks start activities from this context, so it should be the activity currently showing
	 * the bar.
	 */
	public void setContext(Activity activ){
		this.context = activ;
	}
	public void setSelectedBackground(Drawable d){
		this.selectedBackground = d;
	}
	public void setUnselectedBackground(Drawable d){
		this.unselectedBackground = d;
	}
	
	View.OnClickListener clicked = new View.OnClickListener(){
		public void onClick(View v){
			// Falls back to 0 if the view is not one of the buttons.
			int selectedButton = 0;
			for (int i = 0; i < buttons.size(); i++){
				if (buttons.get(i) == v){
					selectedButton = i;
					break;
				}
			}
			if (selectedButton != activeTab){
				Intent intent;
				switch (selectedButton) {
					case 0:{
						intent = new Intent(context, UserActivity.class);
						break;
					}
					case 1:{
						intent = new Intent(context, ConfedActivity.class);
						break;
					}
					case 2:{
						intent = new Intent(context, FriendsActivity.class);
						break;
					}
					default:{
						return;
					}
				}
				//Flags according to tab hierarchy:
				if (selectedButton != 0){
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				}else{
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				}
				
				context.startActivity(intent);
			}
		}
	};

	public void setActiveTab(int index){
		activeTab = index;
		for (int i = 0; i < backgrounds.size(); i++){
			if (i == index){
				// Example: index 1 gives the leagues container the selected background and the
				// inverted drawable, and the other two tabs the unselected ones; an index outside
				// 0 to 2 marks all three tabs unselected.
				backgrounds.get(i).setBackgroundDrawable(selectedBackground);
				buttons.get(i).setBackgroundDrawable(btnSelectedBG.get(i));
			}else{
				backgrounds.get(i).setBackgroundDrawable(unselectedBackground);
				buttons.get(i).setBackgroundDrawable(btnUnselectedBG.get(i));
			}
		}
	}
	
	public void showNewsBadge(int count){
		//Badge on the friends button
		badge = new BadgeView(context, friendsButton);
		String s = "" + count;
		badge.setText(s);
		badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		badge.show();
	}
	public void hideNewsBadge(){
		// Covers the case where no badge has been shown yet.
		if (badge != null){
			badge.hide();
		}
	}
}
