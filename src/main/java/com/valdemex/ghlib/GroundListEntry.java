/*
 * Pairs a Ground with two display strings for a ranked ground list.
 */
package com.valdemex.ghlib;

public class GroundListEntry {
	public Ground g;
	public String infoValue, rankValue;
	
	public GroundListEntry(Ground gr) {
		g = gr;
	}
}
