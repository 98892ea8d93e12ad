/*
 * Data holder for one badge entry: display text, grid placement, an optional match and, through
 * the int constructor, a list of fixtures.
 */
package com.valdemex.ghlib;

import java.util.ArrayList;
import java.util.Date;

public class Badge 
{
    public Date date;
    public int type;
    public Match match;
    public ArrayList<Match> fixtures;
    public String leagueName;
    public int grid;
    public String header;
    public String txt;
    public int gridorder;
    public String icon;
    public Boolean wasDisplayed;
    public String rival1;
    public String rival2;
    public long data;    
    public Boolean fixturesLoaded;

    /**
     * Leaves type and gridorder at 0 and fixtures and fixturesLoaded null, so code that reads the
     * fixture list needs the int constructor.
     */
    public Badge(Date d) 
    {
        date = d;
        match = null;
        leagueName = "";
        header = "";
        txt = "";
        icon = "";
        wasDisplayed = false;
        rival1 = "";
        rival2 = "";
        
        grid = 0;
    }

    /**
     * Starts with an empty fixture list and fixturesLoaded false; date is null and grid keeps the
     * default 0.
     */
    public Badge(int t) 
    {
        type = t;
        date = null;
        match = null;
        leagueName = "";
        header = "";
        txt = "";
        icon = "";
        wasDisplayed = false;
        rival1 = "";
        rival2 = "";       
        
        fixturesLoaded = false;
        fixtures = new ArrayList<Match>();
    }
}
