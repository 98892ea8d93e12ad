package com.valdemex.ghlib;

import android.app.Application;
import android.location.Location;
import android.util.Log;
import com.google.gson.stream.JsonReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class GroundhopperApplication extends Application{

    public HashMap<String, Country> countries;
    public ArrayList<GroundListEntry> top100CountryGrounds;

    public HashMap<String, Ground> grounds;

    public ArrayList<Country> sortedCountries;
    public Country selectedCountry;

    public ArrayList<GroundListEntry> top100Grounds;
    public ArrayList<GroundListEntry> top100EUGrounds;
    public ArrayList<GroundListEntry> top100SAGrounds;
    public ArrayList<GroundListEntry> top100AFGrounds;
    public ArrayList<GroundListEntry> top100ASGrounds;

    
    public ArrayList<Ground> nearbyGrounds;
    public ArrayList<Ground> nearGrounds;
    
    public ArrayList<String> secretQuestions;

    public Location searchLocation;
    public Location myLocation;

    public String language;
    /**
     * Radii in meters, chosen by selectedRadius index 0 to 2. -1 means the default 150000, the
     * same as index 1.
     */
    private int[] gRadius = {50000,150000,300000};
    public int selectedRadius = -1;

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
    	boolean ret = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            ret = true;
        } else {
        	// Check whether the new location fix is newer or older
        	long timeDelta = location.getTime() - currentBestLocation.getTime();
        	// 120000 ms is two minutes. A fix more than two minutes newer wins outright, and one
        	// more than two minutes older loses, before accuracy is considered.
        	boolean isSignificantlyNewer = timeDelta > 120000;
        	boolean isSignificantlyOlder = timeDelta < -120000;
        	boolean isNewer = timeDelta > 0;

        	// If it's been more than two minutes since the current location, use the new location
        	// because the user has likely moved
        	if (isSignificantlyNewer) {
        		ret = true;
        		// If the new location is more than two minutes older, it must be worse
        	} else if (isSignificantlyOlder) {
        		ret = false;
        	} else {
	        	// Check whether the new location fix is more or less accurate
	        	int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	        	boolean isLessAccurate = accuracyDelta > 0;
	        	boolean isMoreAccurate = accuracyDelta < 0;
	        	// getAccuracy is a radius in meters, so a larger value means a worse fix. The
	        	// difference is truncated to int first. For example, a fix 30 s newer, 150 m worse
	        	// and from the same provider is better, but one 250 m worse is not.
	        	boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	
	        	// Check if the old and new location are from the same provider
	        	boolean isFromSameProvider = isSameProvider(location.getProvider(),
	        			currentBestLocation.getProvider());
	
	        	// Determine location quality using a combination of timeliness and accuracy
	        	if (isMoreAccurate) {
            		ret = true;
            	} else if (isNewer && !isLessAccurate) {
            		ret = true;
            	} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            		ret = true;
            	}
        	}
        }
        
        return ret;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
    	// Two null providers count as the same, while a null and a non-null provider do not.
    	if (provider1 == null) {
    		return provider2 == null;
    	}
    	return provider1.equals(provider2);
    }


    public void calculateGroundDistances() {
    	// Both lists must already exist. When myLocation is null they are left empty, and
    	// g.distance is not touched.
    	nearbyGrounds.clear();
    	nearGrounds.clear();

    	if (myLocation != null) {

	    	Iterator<String> i = grounds.keySet().iterator();
	        while ( i.hasNext() ) {
	        	String id = i.next();
	        	Ground g = grounds.get(id);
	
	        	// The provider name is only a label here. distanceTo uses just the coordinates set
	        	// below.
	        	Location loc = new Location("foo");
	        	loc.setLatitude(g.latitude);
	        	loc.setLongitude(g.longitude);
	        	double dist = myLocation.distanceTo(loc);
	        	//add 20% to error
	        	dist = dist*1.2;
	        	// Writes into the shared Ground objects. The later search-location pass overwrites
	        	// these values for every ground.
	        	g.distance = dist;
	        	int radius = 150000;
	        	// selectedRadius must be -1 or 0 to 2. Any other value indexes outside gRadius and
	        	// throws.
	        	if (selectedRadius != -1) {
	        		radius = gRadius[selectedRadius];
	        	}
	        	if (dist < radius) {
	        		nearbyGrounds.add(g);
	        		if (dist < 2000) {
	        			Log.v("grnd", "Near ground: "+g.name+", distance: "+dist);
	        			nearGrounds.add(g);
	        		}
	        		
	        	}
	        }
	        Collections.sort(nearbyGrounds, new compareGroundDistances());
    	}
        

    }

    public void calculateGroundDistancesAtSearchLocation() {
    	// Unlike calculateGroundDistances, this leaves nearGrounds as it was. searchLocation must
    	// be non-null.
    	nearbyGrounds.clear();

        Iterator<String> i = grounds.keySet().iterator();
        while ( i.hasNext() ) {
            String id = i.next();
            Ground g = grounds.get(id);

            double flat = searchLocation.getLatitude();
            double flon = searchLocation.getLongitude();

            float[] distances = new float[1];
            // distanceBetween writes the distance in meters into distances[0], so the array needs
            // at least one element.
            Location.distanceBetween(flat, flon, g.latitude, g.longitude, distances);
            double dist = distances[0];
            //add 20% to error
            dist = dist*1.2;
            
            
            g.distance = dist;
            int radius = 150000;
        	if (selectedRadius != -1) {
        		radius = gRadius[selectedRadius];
        	}
        	if (dist < radius) {
        		nearbyGrounds.add(g);
        	}
        }
        Collections.sort(nearbyGrounds, new compareGroundDistances());
    }


    protected class compareGroundDistances implements Comparator<Ground>{
        @Override
        public int compare(Ground g1, Ground g2) {
            // Sorts by distance descending, so the farthest ground comes first and the nearest
            // comes last. Equal distances keep their HashMap order because Collections.sort is
            // stable.
            return g1.distance < g2.distance ? 1 : g1.distance > g2.distance ? -1 : 0;
        }
    }


    /**
     * countries must be filled first and language must be non-null. Otherwise the loop or the
     * equalsIgnoreCase calls throw.
     */
    protected void initDataStructures() {
        sortedCountries = new ArrayList<Country>();

        Iterator<String> i = countries.keySet().iterator();
        while ( i.hasNext() ) {
            String id = i.next();
            Country c = countries.get(id);
            sortedCountries.add(c);
        }

        // String.compareTo orders by UTF-16 code units, so it is case-sensitive and accented names
        // sort after plain ASCII ones. A null name throws.
        Collections.sort(sortedCountries, new compareCountryNames());

        secretQuestions = new ArrayList<String>();
        // English is the default, and an unmatched language keeps it. Every translation keeps the
        // same five indexes, so index n means the same question in every language.
        secretQuestions.add(0, "What was your favourite team when you were 11 years old?");
        secretQuestions.add(1, "Who is the best football player ever?");
        secretQuestions.add(2, "Which football player do you dislike the most?");
        secretQuestions.add(3, "Who was your favourite player when you were 11 years old?");
        secretQuestions.add(4, "Which team you dislike the most?");
        // Each match clears and refills the list. Only one code can match, so at most one block
        // replaces the English set.
        if (language.equalsIgnoreCase("de")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Was war deine Lieblingsmannschaft, als Du 11 Jahre alt warst?");
            secretQuestions.add(1, "Wer ist der beste Fußballspieler aller Zeiten?");
            secretQuestions.add(2, "Welcher Fußballspieler gefällt dir am wenigsten?");
            secretQuestions.add(3, "Wer war dein lieblings Fußballspieler, als Du 11 Jahre alt warst?");
            secretQuestions.add(4, "Welche Mannschaft gefällt dir am wenigsten?");
        }
        if (language.equalsIgnoreCase("nb")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Hva var favorittlaget ditt da du var 11 år gammel?");
            secretQuestions.add(1, "Hvem er den beste fotballspilleren gjennom alle tider?");
            secretQuestions.add(2, "Hvilken fotballspiller hater du mest?");
            secretQuestions.add(3, "Hvem var favorittspilleren din da du var 11 år gammel?");
            secretQuestions.add(4, "Hvilket lag hater du mest?");
        }
        if (language.equalsIgnoreCase("nl")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Wat was je favoriete team toen je elf jaar oud was?");
            secretQuestions.add(1, "Wie is de beste voetballer allertijden?");
            secretQuestions.add(2, "Welke voetballer vind je het minst leuk?");
            secretQuestions.add(3, "Wie was je favoriete speler toen je elf jaar oud was?");
            secretQuestions.add(4, "Welk team vind je het minst leuk?");    	
        }
        if (language.equalsIgnoreCase("it")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Quale era la tua squadra preferita quando avevi 11 anni?");
            secretQuestions.add(1, "Chi e' il miglior giocatore di calcio di sempre?");
            secretQuestions.add(2, "Quale giocatore di calcio ti piace meno?");
            secretQuestions.add(3, "Chi era il tuo giocatore preferito quando avevi 11 anni?");
            secretQuestions.add(4, "Quale squadra ti piace meno?");
        }
        if (language.equalsIgnoreCase("sv")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Vilket var ditt favoritlag när du var 11 år gammal?");
            secretQuestions.add(1, "Vem är den bästa fotbollsspelaren genom tiderna?");
            secretQuestions.add(2, "Vilken fotbollsspelare ogillar du mest?");
            secretQuestions.add(3, "Vem var din favoritspelare när du var 11 år?");
            secretQuestions.add(4, "Vilket lag ogillar du mest?");
        }
        if (language.equalsIgnoreCase("es")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "¿Cuál era tu equipo favorito cuando tenías 11 años?");
            secretQuestions.add(1, "¿Cuál es el mejor futbolista de todos los tiempos?");
            secretQuestions.add(2, "¿Cuál es el jugador que odias?");
            secretQuestions.add(3, "¿Cuál era tu jugador favorito cuando tenías 11 años?");
            secretQuestions.add(4, "¿Cuál es el equipo que más odias?");
        }
        if (language.equalsIgnoreCase("da")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Hvad var dit favorithold, da du var 11 år gammel?");
            secretQuestions.add(1, "Hvem er den bedste fodboldspiller nogensinde?");
            secretQuestions.add(2, "Hvilken fodboldspiller hader du mest?");
            secretQuestions.add(3, "Hvem var din favoritspiller da du var 11 år gammel?");
            secretQuestions.add(4, "Hvilket hold hader du mest?");    	
        }
        if (language.equalsIgnoreCase("pt")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Qual foi o seu time favorito quando tinha 11 anos?");
            secretQuestions.add(1, "Qual é o melhor jogador de futebol de todos os tempos?");
            secretQuestions.add(2, "Qual é o jogador que você mais odeia?");
            secretQuestions.add(3, "Qual foi o seu jogador favorito quando tinha 11 anos?");
            secretQuestions.add(4, "Qual é o time que você mais odeia?");
        }
        if (language.equalsIgnoreCase("br")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Qual foi o seu time favorito quando tinha 11 anos?");
            secretQuestions.add(1, "Qual é o melhor jogador de futebol de todos os tempos?");
            secretQuestions.add(2, "Qual é o jogador que você mais odeia?");
            secretQuestions.add(3, "Qual foi o seu jogador favorito quando tinha 11 anos?");
            secretQuestions.add(4, "Qual é o time que você mais odeia?");
        }
        if (language.equalsIgnoreCase("fr")) {
        	secretQuestions.clear();
        	secretQuestions.add(0, "Quel était votre équipe préférée quand vous étiez 11 ans?");
            secretQuestions.add(1, "Quel est le meilleur joueur de football de tous les temps?");
            secretQuestions.add(2, "Quel joueur de football que vous détestez le plus vous?");
            secretQuestions.add(3, "Quelle a été votre joueur préféré quand vous étiez 11 ans?");
            secretQuestions.add(4, "Quelle est l'équipe que vous détestez le plus?");
        }
        if (language.equalsIgnoreCase("ru")) {
            secretQuestions.clear();
            secretQuestions.add(0, "За кого вы болели, когда Вам было 11 лет?");
            secretQuestions.add(1, "Кто является величайшим игроком всех времен?");
            secretQuestions.add(2, "Какого игрока Вы ненавидите?");
            secretQuestions.add(3, "Кто был Вашим любимым игроком, когда Вам было 11 лет?");
            secretQuestions.add(4, "Какую команду Вы ненавидите?");
        }
    }


    public void sortCountryGrounds() {
        // The list is cleared, not replaced, so top100CountryGrounds must already exist.
        top100CountryGrounds.clear();

        ArrayList<Ground> largeGrounds = new ArrayList<Ground>();
        Iterator<String> i = grounds.keySet().iterator();
        while ( i.hasNext() ) {
            String id = i.next();
            Ground g = grounds.get(id);
            // The country ids are compared ignoring case. selectedCountry and every ground's
            // pCountry must be non-null. Only grounds not demolished with capacity strictly above
            // 5000 count.
            if (g.pCountry.dbID.equalsIgnoreCase(selectedCountry.dbID)  && !g.demolished && g.iCap > 5000 ) {
                largeGrounds.add(g);
            }
        }

        Collections.sort(largeGrounds, new compareCapacity());

        // Picks the largest tier the count fills. For example, 73 qualifying grounds give max 50,
        // 12 give 10, and fewer than 10 give 0, which leaves the list empty.
        int max = 100;
        if (largeGrounds.size() < 100) {
            max = 50;
        }
        if (largeGrounds.size() < 50) {
            max = 25;
        }
        if (largeGrounds.size() < 25) {
            max = 10;
        }
        if (largeGrounds.size() < 10) {
            max = 0;
        }

        for (int n = 0; n < max; n++ ) {
        	if (n < largeGrounds.size()) {
	            Ground g = largeGrounds.get(n);
	            GroundListEntry gle = new GroundListEntry(g);
	            gle.rankValue = (n+1)+".";
	            gle.infoValue = (String) getResources().getText(R.string.capacity) + " " + g.capacity;
	            top100CountryGrounds.add(top100CountryGrounds.size(), gle);
        	}
        }

        largeGrounds.clear();
    }



    protected class compareCapacity implements Comparator<Ground> {
        @Override
        public int compare(Ground g1, Ground g2) {
            // Sorts by iCap descending, so index 0 is the largest ground. This is why the top-N
            // loops can take the first n entries.
            return g1.iCap < g2.iCap ? 1 : g1.iCap > g2.iCap ? -1 : 0;
        }
    }



    protected void findTop100Grounds() {
        ArrayList<Ground> largeGrounds = new ArrayList<Ground>();
        Iterator<String> i = grounds.keySet().iterator();
        while ( i.hasNext() ) {
            String id = i.next();
            Ground g = grounds.get(id);
            if (!g.demolished && g.iCap > 50000) {
                largeGrounds.add(g);
            }
        }

        Collections.sort(largeGrounds, new compareCapacity());

       // These lists are replaced each call rather than cleared, so earlier references keep their
       // old contents.
       top100Grounds = new ArrayList<GroundListEntry>();
        // Reads exactly 100 entries with no bound on the list size, so at least 100 grounds must
        // pass the filter above.
        for (int n = 0; n < 100; n++ ) {
            Ground g = largeGrounds.get(n);
            GroundListEntry gle = new GroundListEntry(g);
            gle.rankValue = (n+1)+".";
            gle.infoValue = (String) getResources().getText(R.string.capacity) + " " + g.capacity;

            top100Grounds.add(top100Grounds.size(), gle);
        }

        // The list is reused for the next filter, so it must be emptied first. Otherwise grounds
        // from this pass would be ranked again in the next list.
        largeGrounds.clear();


		i = grounds.keySet().iterator();
		while ( i.hasNext() ) {
			String id = i.next();
			Ground g = grounds.get(id);
			// confed 4 grounds above 35000 feed top100EUGrounds. Each region uses its own capacity
			// floor.
			if (g.pCountry.confed == 4 && !g.demolished && g.iCap > 35000) {
				largeGrounds.add(g);
			}
		}
		
		Collections.sort(largeGrounds, new compareCapacity());
		
		top100EUGrounds = new ArrayList<GroundListEntry>();
		for ( int n = 0; n < 100; n++ ) {
			Ground g = largeGrounds.get(n);
			GroundListEntry gle = new GroundListEntry(g);
			gle.rankValue = (n+1)+".";
			gle.infoValue = (String) getResources().getText(R.string.capacity) + " " + g.capacity;
			top100EUGrounds.add(gle);
		}
		
		largeGrounds.clear();


        i = grounds.keySet().iterator();
        while ( i.hasNext() ) {
            String id = i.next();
            Ground g = grounds.get(id);
            if ((g.pCountry.confed == 2 || g.pCountry.confed == 3) && !g.demolished && g.iCap > 20000) {
                largeGrounds.add(g);
            }
        }

        Collections.sort(largeGrounds, new compareCapacity());

        top100SAGrounds = new ArrayList<GroundListEntry>();
        for ( int n = 0; n < 100; n++ ) {
            Ground g = largeGrounds.get(n);
            GroundListEntry gle = new GroundListEntry(g);
            gle.rankValue = (n+1)+".";
            gle.infoValue = (String) getResources().getText(R.string.capacity) + " " + g.capacity;
            top100SAGrounds.add(gle);
        }

        largeGrounds.clear();


        i = grounds.keySet().iterator();
        while ( i.hasNext() ) {
            String id = i.next();
            Ground g = grounds.get(id);
            if (g.pCountry.confed == 1  && !g.demolished && g.iCap > 5000) {
                largeGrounds.add(g);
            }
        }

        Collections.sort(largeGrounds, new compareCapacity());

        top100AFGrounds = new ArrayList<GroundListEntry>();
        int max = 100;
        // This list alone is capped at the number of matches, so fewer than 100 entries is allowed
        // here.
        if (largeGrounds.size() < max) max = largeGrounds.size();
        for ( int n = 0; n < max; n++ ) {
            Ground g = largeGrounds.get(n);
            GroundListEntry gle = new GroundListEntry(g);
            gle.rankValue = (n+1)+".";
            gle.infoValue = (String) getResources().getText(R.string.capacity) + " " + g.capacity;
            top100AFGrounds.add(gle);
        }

        largeGrounds.clear();


        i = grounds.keySet().iterator();
        while ( i.hasNext() ) {
            String id = i.next();
            Ground g = grounds.get(id);
            if (g.pCountry.confed == 0  && !g.demolished && g.iCap > 20000) {
                largeGrounds.add(g);
            }
        }

        Collections.sort(largeGrounds, new compareCapacity());

        top100ASGrounds = new ArrayList<GroundListEntry>();
        for ( int n = 0; n < 100; n++ ) {
            Ground g = largeGrounds.get(n);
            GroundListEntry gle = new GroundListEntry(g);
            gle.rankValue = (n+1)+".";
            gle.infoValue = (String) getResources().getText(R.string.capacity) + " " + g.capacity;
            top100ASGrounds.add(gle);
        }

        largeGrounds.clear();


    }


    protected void loadCountriesGson() {

        try {
            // The resource must be one JSON object whose keys are country dbIDs and whose values
            // are read by readCountry.
            InputStream is = getResources().openRawResource(R.raw.jcountry);
            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String dbid = reader.nextName();
                    Country co = readCountry(reader);
                    // dbID is set from the key after reading, so the key is what identifies the
                    // country. A repeated key replaces the earlier entry in countries.
                    co.dbID = dbid;
                    countries.put(dbid, co);
                }
                reader.endObject();
            } catch (Exception e) {
                Log.v("grnd", "reader exception");
                Log.v("grnd", e.toString());
            } finally {
                // Closing the reader also closes the InputStreamReader and the raw resource
                // stream.
                reader.close();
            }

        } catch (Exception je) {
            Log.v("grnd", "InputStream exception");
            Log.v("grnd", je.getLocalizedMessage());
        }


    }


    protected class compareCountryNames implements Comparator<Country> {
        @Override
        public int compare(Country c1, Country c2) {
            return c1.name.compareTo(c2.name);
        }
    }

}
