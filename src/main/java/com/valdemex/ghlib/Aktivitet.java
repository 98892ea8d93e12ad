/*
 * Plain data holder for one activity-feed entry. type takes one of the kActivity constants below,
 * and the reference fields point at the friend, match, ground or country the entry is about.
 */
package com.valdemex.ghlib;

import java.util.Date;

public class Aktivitet {
    public int type;
    public Date date;
    public Boolean newGround;
    public Friend actFriend;
    public Match actMatch;
    public Ground actGround;
    public Country actCountry;
    public int code;

    public String countryID;
    public String actText;
    public final static int kActivityAdd = 0;
    public final static int kActivityUpdate = 1;
    public final static int kActivityMessage = 2;
    public final static int kActivityFriendRequestAccepted = 3;
    public final static int kActivityFriendRequestReceived = 4;
    public final static int kActivityCodeFixturesUpdated = 42;
    public final static int kActivityCodeLeagueUpdated = 68;

    /**
     * date, code and actText are not set here, so date and actText start null and code starts at
     * 0.
     */
    public Aktivitet(int t) {
        type = t;
        newGround = false;
        actFriend = null;
        actMatch = null;
        actGround = null;
        actCountry = null;

        countryID = "";
    }
}
