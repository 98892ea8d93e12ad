package com.valdemex.ghlib;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Process-wide state shared by all activities: the loaded grounds, leagues, countries, friends and
 * cached users, plus the current user's ids. Some of it is also persisted in
 * "GroundhopperPrefsFile".
 */
public class GroundhopperApplication extends Application {

	public ArrayList<Ground> myGrounds;
	public HashMap<String,League> leagues;
	public HashMap<String,Country> countries;
	public ArrayList<Friend> myFriends;
	public ArrayList<User> ghUsers;
	public String language;
	public String provMatches="";
	public String matchBadges="";
	public Boolean hasBadges=false;
		
	public String gUserDBID;
	public String gUserSID;
	
	/**
	 * Returns a same-size copy with corners rounded by a 12 px radius. ARGB_8888 is needed so the
	 * cut-away corners can be transparent.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    int color = 0xff424242;
	    Paint paint = new Paint();
	    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    RectF rectF = new RectF(rect);
	    float roundPx = 12;

	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    // SRC_IN keeps source pixels only where the rounded rectangle was already drawn, so the
	    // rectangle must be painted first. Its grey colour never shows; only its coverage is used.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;
	}	
	
	public void openFBSession()
	{		
	} 		
	
	/**
	 * Trims, lowercases, then capitalises the first character and any character after a space or
	 * hyphen. For example, "  real  MADRID-castilla " becomes "Real  Madrid-Castilla". Null and
	 * empty input come back unchanged, and whitespace-only input becomes "".
	 */
	public String trimws(String s)
    {
	if (s==null) return s;
	if (s.length()==0) return s;
	s = s.trim();
	if (s.length()==0) return s;
	String ns="";
	s = s.toLowerCase();
    for (int i=0;i<s.length();i++)
    {
    	if (i==0) ns=ns+Character.toUpperCase(s.charAt(i));
    	else
    	{
    	if (s.charAt(i-1)==' ' || s.charAt(i-1)=='-')
    	{
    		ns=ns+Character.toUpperCase(s.charAt(i));
    	}
    	else
    	{
    		ns=ns+s.charAt(i);
    	}
    	}
    }

	return ns;
    }	
	
	public void addCacheUser(User u)
	{
		ghUsers.add(u);
	}
	
	/**
	 * dbid must not be null here, unlike in userIsFriend, which returns null for a null id. The
	 * comparison ignores case.
	 */
	public User cachedUser(String dbid)
	{
		for (User u: ghUsers)
		{
			if (dbid.equalsIgnoreCase(u.DBID))
			{
				return u;
			}
		}
		return null;
	}
	
	public Friend userIsFriend(String dbid)
	{
		if (dbid != null)
		{
		for (Friend f: myFriends)
		{
			if (dbid.equalsIgnoreCase(f.DBID))
			{
				return f;
			}
		}}
		return null;
	}
	
	/**
	 * Any value other than 0 to 4, including negatives, is treated as the final.
	 */
	public String localizeStage(int s)
	{
		String sRet;
		
		switch(s)
		{
		case 0: sRet = localizeComp("Group Stage");break;
		case 1: sRet = localizeComp("Round of 16");break;
		case 2: sRet = localizeComp("Quarter Final");break;
		case 3: sRet = localizeComp("Semi Final");break;
		case 4: sRet = localizeComp("Third Place Playoff");break;
		default: sRet = localizeComp("Final");break;
		}
		return sRet;
	}
	
	/**
	 * The replacements are case-sensitive and run in order. Longer phrases come before their
	 * parts: "FIFA Club World Cup" before "World Cup", "Semi Final" and "Quarter Final" before
	 * "Final", "Round of 16" before "Round". Otherwise the shorter phrase would split the longer
	 * one. language must not be null, and unlisted codes return s unchanged.
	 */
	public String localizeComp(String s)
	{
		if (language.equalsIgnoreCase("de")) 
		{
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Testspiel");
			s = s.replace("Semi Final","Halbfinale");
			s = s.replace("Quarter Final","Viertelfinale");
			s = s.replace("World Cup","WM");
			s = s.replace("Qualification","Qualifikation");
			s = s.replace("Group Stage","Gruppenspiel");
			s = s.replace("Round of 16","Achtelfinale");
			s = s.replace("Final","Finale");
			s = s.replace("Round","Runde");
			s = s.replace("Third Place Playoff","Spiel um Platz 3");
		}        		
		
		if (language.equalsIgnoreCase("nb")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Treningskamp");
			s = s.replace("Semi Final","Semifinale");
			s = s.replace("Quarter Final","Kvartfinale");
			s = s.replace("World Cup","VM");
			s = s.replace("Qualification","Kvalifisering");
			s = s.replace("Group Stage","Gruppespill");
			s = s.replace("Round of 16","Åttendelsfinale");
			s = s.replace("Final","Finale");
			s = s.replace("Round","Runde");
			s = s.replace("Third Place Playoff","Bronsefinale");
		}			
		
		if (language.equalsIgnoreCase("da")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Træningskamp");
			s = s.replace("Semi Final","Semifinale");
			s = s.replace("Quarter Final","Kvartfinale");
			s = s.replace("World Cup","VM");
			s = s.replace("Qualification","Kvalificering");
			s = s.replace("Group Stage","Gruppespill");
			s = s.replace("Round of 16","Ottendedelsfinale");
			s = s.replace("Final","Finale");
			s = s.replace("Round","Runde");
			s = s.replace("Third Place Playoff","Bronzekamp");
		}			
		
		if (language.equalsIgnoreCase("nl")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Oefenwedstrijd");
			s = s.replace("Semi Final","Halve finale");
			s = s.replace("Quarter Final","Kwart finale");
			s = s.replace("World Cup","Wereld Kampioenschap");
			s = s.replace("Qualification","Kwalificatie");
			s = s.replace("Group Stage","Groepsfase");
			s = s.replace("Round of 16","Achtste finale");
			s = s.replace("Final","Finale");
			s = s.replace("Round","Ronde");
			s = s.replace("Third Place Playoff","3e/4e plaats");
		}
		
		if (language.equalsIgnoreCase("it")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Amichevole");
			s = s.replace("Semi Final","Semi finale");
			s = s.replace("Quarter Final","Quarto di finale");
			s = s.replace("World Cup","Campionato Mondiale");
			s = s.replace("Qualification","Qualificazioni");
			s = s.replace("Group Stage","Girone");
			s = s.replace("Round of 16","Ottavo di finale");
			s = s.replace("Final","Finale");
			s = s.replace("Round","Fase");
			s = s.replace("Third Place Playoff","Finale per il terzo posto");
		}
		
		if (language.equalsIgnoreCase("sv")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Träningsmatch");
			s = s.replace("Semi Final","Semifinal");
			s = s.replace("Quarter Final","Kvartsfinal");
			s = s.replace("World Cup","VM");
			s = s.replace("Qualification","Kvalificering");
			s = s.replace("Group Stage","Gruppspel");
			s = s.replace("Round of 16","Åttondelsfinal");
			s = s.replace("Round","Omgång");
			s = s.replace("Third Place Playoff","Bronsmatch");
		}
				
		if (language.equalsIgnoreCase("es")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Amistoso");
			s = s.replace("Semi Final","Semifinal");
			s = s.replace("Quarter Final","Cuartos de final");
			s = s.replace("World Cup","Copa del Mundo");
			s = s.replace("Qualification","Clasificatorias");
			s = s.replace("Group Stage","Fase de Grupos");
			s = s.replace("Round of 16","Octavos de final");
			s = s.replace("Round","Ronda");
			s = s.replace("Third Place Playoff","Tercer lugar");
		}
	
		if (language.equalsIgnoreCase("fr")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Match amical");
			s = s.replace("Semi Final","Demi-finale");
			s = s.replace("Quarter Final","Quart de finale");
			s = s.replace("World Cup","Coupe de Monde");
			s = s.replace("Qualification","Qualifications");
			s = s.replace("Group Stage","Phase de groupes");
			s = s.replace("Round of 16","Huitième de finale");
			s = s.replace("Final","Finale");
			s = s.replace("Round","Tour");
			s = s.replace("Third Place Playoff","Match pour la troisième place");
		}  
		
		if (language.equalsIgnoreCase("ru")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Товарищеский матч");
			s = s.replace("Semi Final","Полуфинал");
			s = s.replace("Quarter Final","Четвертьфинал");
			s = s.replace("World Cup","Чемпионат Мира");
			s = s.replace("Qualification","Квалификация");
			s = s.replace("Group Stage","Групповая стадия");
			s = s.replace("Round of 16","1/8 Финала");
			s = s.replace("Final","Финал");
			s = s.replace("Round","Тур");
			s = s.replace("Third Place Playoff","Матч за 3 место");
		}	
		
		if (language.equalsIgnoreCase("br")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Amigável");
			s = s.replace("Semi Final","Semifinal");
			s = s.replace("Quarter Final","Quartas-de-final");
			s = s.replace("World Cup","Copa do Mundo");
			s = s.replace("Qualification","Qualificação");
			s = s.replace("Group Stage","Fase de grupos");
			s = s.replace("Round of 16","Oitavas-de-final");
			s = s.replace("Final","Final");
			s = s.replace("Round","Fase");
			s = s.replace("Third Place Playoff","Decisão do terceiro lugar");
		} 
		
		if (language.equalsIgnoreCase("pt")) {
			s = s.replace("FIFA Club World Cup", getResources().getText(R.string.fifacwc));
			s = s.replace("Friendly","Amistoso");
			s = s.replace("Semi Final","Semifinal");
			s = s.replace("Quarter Final","Quartas-de-final");
			s = s.replace("World Cup","Copa do Mundo");
			s = s.replace("Qualification","Qualificação");
			s = s.replace("Group Stage","Fase de grupos");
			s = s.replace("Round of 16","Oitavas-de-final");
			s = s.replace("Final","Final");
			s = s.replace("Round","Fase");
			s = s.replace("Third Place Playoff","Decisão do terceiro lugar");
		}   	
		
		return s;
	}	
	
	/**
	 * Scans every visit of every ground and returns the first whose visit id matches, ignoring
	 * case. Returns null if none matches.
	 */
	public Match getMatchByID(String id)
	{
		Ground g;
		
		Iterator<Ground> it = myGrounds.iterator();
  	  	while (it.hasNext()) {
  	  		
  	  		g=(Ground)it.next();
  		
		for (int i=0;i<g.visits.size();i++)
		{
			Match gm = g.getMatch(i);
			if (gm.matchVisitDBID.equalsIgnoreCase(id))
			{
				return gm;
			}
		}
		}
		return null;
	}
	
	/**
	 * The comma-separated list is held in memory and written to preferences with a synchronous
	 * commit. Duplicates are not checked, so storing an id twice lists it twice.
	 */
	public void storeProvMatch(String mvDBID)
	{
		if (provMatches.length()>0)
		{
			provMatches+=","+mvDBID;			
		}
		else
		{
			provMatches=mvDBID;
		}
		
		SharedPreferences settings = this.getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("provMatches", provMatches);
		editor.commit();																
	}	

	public void storeMatchBadge(String mvDBID, int bv, String bdata)
	{
		Date today = new Date();
		String ds = dateAsDBString(today);
		// Entry layout is date:matchVisit:type:data, and entries are joined with commas. Neither
		// mvDBID nor bdata may contain ':' or ',', or checkMatchBadges and uploadBadge will split
		// them wrongly.
		String s = ds + ":" + mvDBID + ":" + bv + ":" + bdata;

		if (matchBadges.length()>0)
		{
			matchBadges+=","+s;			
		}
		else
		{
			matchBadges=s;
		}
		hasBadges = true;
		
		// Only the in-memory list is updated here, and the entry is then sent for upload.
		uploadBadge(s);
	}
	
	/**
	 * Clears the flag first, so a match with no entry ends up with earnedBadge false. When several
	 * entries name the same match, the later ones overwrite the fields set by earlier ones.
	 */
	public void checkMatchBadges(Match m)
	{

		m.earnedBadge=false;
		if (matchBadges.length()==0) return;
		String[] mb = matchBadges.split(",");
		
		for (String b: mb)
		{
			String[] b2 = b.split(":");
			// entries without a leading date have only three fields
			int ixdelta=1;
			if (b2.length==3) ixdelta=0;
			String id = b2[0+ixdelta];
			
			if (id.equalsIgnoreCase(m.matchVisitDBID))
			{
				m.earnedBadge=true;
				// A non-numeric type or count throws NumberFormatException.
				int btype = Integer.parseInt(b2[1+ixdelta]);
				switch (btype)
				{
					case 0:
						
						// This is null if the key is not a loaded league.
						League l = leagues.get(b2[2+ixdelta]);

						m.badgeCompleteLeague=l;
						break;
					case 1:
						m.badgeGroundAnniversaryVisits=Integer.parseInt(b2[2+ixdelta]);
						break;
					case 2:
						m.badgeCountries=Integer.parseInt(b2[2+ixdelta]);
						break;
					case 3:
						m.badgeGrounds=Integer.parseInt(b2[2+ixdelta]);
						break;
					default:
						break;
				}
			}
			
		}
		
		
		
	}	
	
	/**
	 * Fields 1 to 3 assume the four-field form with a leading date, as built by storeMatchBadge.
	 */
	protected void uploadBadge(String badge)
	{
		String[] b = badge.split(":");
		String sMatch = b[1];
		String sType  = b[2];
		String sData  = b[3];
		
		new UploadBadgeTask().execute(gUserDBID,gUserSID,sMatch,sType,sData);	
	}

	private void processBadgeResponse(String result)
	{

	}

	protected void uploadOldBadges(String badge)
	{
		new UploadOldBadgeTask().execute(gUserDBID,gUserSID,badge);	
	}
	
	private void processOldBadgeResponse(String result)
	{

	}
	
	/**
	 * Drops every case-insensitive match of mvDBID and writes the rest to preferences. For
	 * example, "a,B,c" minus "b" gives "a,c".
	 */
	public void removeProvMatch(String mvDBID)
	{
		String[] pm = provMatches.split(",");
		String newPM = "";
		
		for (int i=0;i<pm.length;i++)
		{
			if (!mvDBID.equalsIgnoreCase(pm[i]))
			{
				if (newPM.length()>0)
				{
					newPM+=","+pm[i];			
				}
				else
				{
					newPM=pm[i];
				}
			}
		}
		SharedPreferences settings = this.getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("provMatches", newPM);
		editor.commit();											
	}
	
	/**
	 * "none", empty and null all mean no country. Otherwise shortName is matched ignoring case,
	 * and HashMap order decides which one wins if two share a name.
	 */
	public Country getNatCountry(String s)
	{
    	if (s==null)
    	{
    	    return null;
    	}
    	else
    	{
    		if (s.length()==0) return null;
    		if (s.equalsIgnoreCase("none")) return null;
    	    for (String id: countries.keySet())
    	    {
    	    	Country c = countries.get(id);
    	    	if (s.equalsIgnoreCase(c.shortName))
    	    	{
    	    		return c;
    	    	}
    	    }	
    	}
    	return null;         		
	}
	
	/**
	 * Linear scan, and the first country with this natKey in HashMap order is returned.
	 */
	public Country getNKCountry(int nk)
	{
		Country c;
    	    for (String id: countries.keySet())
    	    {
    	    	c = countries.get(id);
    	    	if (c.natKey == nk)
    	    	{
    	    		return c;
    	    	}
    	    }	

    	return null;         			
	}
	
	public void setReturnedFromLogin(Boolean v)
	{
		// Stored as the string "1" or "0" because getReturnedFromLogin parses it back as an int. A
		// null v throws on unboxing.
		String s =(v ? "1" : "0");
		SharedPreferences settings = this.getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("returnedFromLogin", s);
		editor.commit();	
	}
	
	public Boolean getReturnedFromLogin()
	{
		SharedPreferences settings = this.getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		// Nothing stored yet counts as false.
		String v = settings.getString("returnedFromLogin", "0");
		int iv = Integer.parseInt(v);
		
		if (iv == 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * There is one token per ground and home team pair, since the key is their two ids joined
	 * directly. A later match with the same pair overwrites it. The stored value is
	 * date:matchVisitDBID.
	 */
	public void storeMatchToken(Match m)
	{
		String key = m.ground.dbID+m.homeTeam.dbID;
		String value = dateAsDBString(m.date) + ":" + m.matchVisitDBID;
		
		SharedPreferences settings = this.getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(key, value);
		editor.commit();																	
	}
	
	/**
	 * Returns the stored visit id only when its date equals this match's date. Otherwise, or when
	 * nothing is stored, it returns "".
	 */
	public String getMatchToken(Match m)
	{
		String key = m.ground.dbID+m.homeTeam.dbID;
		String value = dateAsDBString(m.date) + ":" + m.matchVisitDBID;
		String md = dateAsDBString(m.date);
		
		SharedPreferences settings = this.getSharedPreferences("GroundhopperPrefsFile", MODE_PRIVATE);
		
		if (settings == null)
		{
			return "";
		}
		
		String token = settings.getString(key, "");
		
		if (token.length()==0) return "";
		
        int ix = token.indexOf(":");
        
        if (ix==-1) return "";
        
        String[] ta = token.split(":");
        String DBDate = ta[0];
        String DBToken = ta[1];
        
        if (DBDate.equalsIgnoreCase(md))
        {
        	return DBToken;
        }
        else
        {
        	return "";
        }		
	}

	public void uploadToken(String token)
	{

		
	}
	
    /**
     * Returns the first league whose name matches s, ignoring case, or null.
     */
    private League getLeagueByName(String s)
    {
    	League l;
    	
	    for (String id: leagues.keySet())
	    {
	    	l = leagues.get(id);
	    	if (l.name.equalsIgnoreCase(s))
	    	{
	    		return l;
	    	}
	    }	
	    return null;
    }


}
