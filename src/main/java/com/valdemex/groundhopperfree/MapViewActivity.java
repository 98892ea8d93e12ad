/*
 * Shows football grounds as marker overlays on a Google map, in a mode chosen by flags on the
 * shared GroundhopperApplication: a country, a friend's ground, a user's set of grounds or one
 * selected ground. onStart picks the ground list from the intent extras, centres and zooms the
 * map, fills the league spinner and posts a one-second poll. Once the map reports real spans, the
 * poll calls drawGrounds, and calls it again whenever the zoom or centre differs from the values
 * saved at the last draw. drawGrounds rebuilds the visible grounds, the overlays and the
 * competition list on the application object, then posts the next poll, so polling and drawing
 * form a loop that onStop breaks and onRestart resumes. Buttons switch between standard and
 * satellite view or open ProMessageActivity, and a league choice filters which grounds are drawn.
 */
package com.valdemex.groundhopperfree;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.valdemex.ghlib.Club;
import com.valdemex.ghlib.Country;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;
import com.valdemex.ghlib.League;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapViewActivity extends MapActivity {

	/**
	 * Once onRestart sets this, onStart no longer re-centres, re-zooms or refills the spinner;
	 * nothing in the class sets it back to false, so later starts of this instance keep the map
	 * where the user left it.
	 */
	private Boolean dontTouchMap = false;
	/**
	 * Set from the "groundinfo" extra; when true, drawGrounds replaces whatever it found with
	 * delegate.selectedGround alone and onStart hides the fixture button.
	 */
	private Boolean displayJustSelected = false;
	private Boolean filterUsed;
	private Button standardButton;
	private Button satButton;
	private Button fixtureButton;
	private Spinner popup;
	private MapController mapController;
	private MapView mapView;
	private GroundhopperApplication delegate;
	/**
	 * previousZoomLevel and previousCenter hold the view as it was at the end of the last
	 * drawGrounds; the poller compares against them to decide whether to redraw.
	 */
	private int previousZoomLevel;
	private int apiLevel;
	private GeoPoint previousCenter;
	/**
	 * Only drawn in user-map mode; onStart fills it from the extras and calculateUserCoords reads
	 * it, so it must be set before onStart reaches the userMap branch.
	 */
	private ArrayList<Ground> groundList;
	/**
	 * Cleared by onStart so the first ready poll pass always draws, whatever the centre and zoom.
	 */
	private boolean groundsDisplayed;
	private int timesWaited;
	/**
	 * Delay in ms between poll passes, and before the first one.
	 */
	private static int TIME_TO_WAIT_IN_MS = 1000;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	
	/**
	 * Centre and span in degrees for user-map mode, written by calculateUserCoords and read in
	 * onStart.
	 */
	private double userCenterLat;
	private double userCenterLong;
	private double userSpanLat;
	private double userSpanLong;
	
	// Polls the map until it is laid out, then redraws grounds whenever the view moves or zooms
	private Runnable waitForMapTimeTask = new Runnable() {
		public void run() {
			// A zero latitude span or a longitude span of 360000000 counts as not ready; the pass
			// is retried rather than filtering grounds against bounds that do not match the
			// screen.
			if(mapView.getLatitudeSpan() == 0 || mapView.getLongitudeSpan() == 360000000){
				mapView.postDelayed(this, TIME_TO_WAIT_IN_MS);
			} else {
				// filterUsed is cleared before drawing, so one league change forces exactly one
				// redraw.
				if(!groundsDisplayed || filterUsed){
					filterUsed = false;
					drawGrounds();
				} else {
					GeoPoint center = mapView.getMapCenter();
					int zoomLevel = mapView.getZoomLevel();
					if(zoomLevel != previousZoomLevel){
						drawGrounds();
					} else if (!center.equals(previousCenter)){
						drawGrounds();
					} else {
						// Only this branch reposts the poll directly; the draw branches rely on
						// drawGrounds posting the next pass.
						mapView.postDelayed(waitForMapTimeTask, TIME_TO_WAIT_IN_MS);
					}
				}
			}
		}
	};

	View.OnClickListener getFixtures = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(MapViewActivity.this, ProMessageActivity.class);
			MapViewActivity.this.startActivity(intent);					
		}
	};
	
	View.OnClickListener setStandard = new View.OnClickListener() {
		public void onClick(View v) {
			// Satellite switching is only applied on API level 14 and above, but the buttons flip
			// on every level, so the disabled button always marks the mode last chosen.
			if(apiLevel > 13){
				mapView.setSatellite(false);
			}
			standardButton.setEnabled(false);
			satButton.setEnabled(true);
		}
	};
	
	View.OnClickListener setSat = new View.OnClickListener() {
		public void onClick(View v) {
			if(apiLevel > 13){
				mapView.setSatellite(true);
			}
			standardButton.setEnabled(true);
			satButton.setEnabled(false);
		}
	};	
	
	AdapterView.OnItemSelectedListener clickedLeague = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// The spinner text is matched against the leagues of delegate.selectedCountry ignoring
			// case, and the last match wins. The first "all competitions" entry normally matches
			// none, which leaves filteredLeague null and removes the filter.
			String s = parent.getItemAtPosition(pos).toString();
			League sl = null;
			for(League l:delegate.selectedCountry.leagues){
				if(l.name.equalsIgnoreCase(s)){
					sl = l;
				}
			}
			delegate.filteredLeague = sl;
			// Also makes the next poll pass redraw even if the map has not moved.
			filterUsed = true;
			mapView.invalidate();
       		drawGrounds();
		}
		public void onNothingSelected(AdapterView<?> arg0) {
			// Do nothing
		}       
	};
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        delegate = ((GroundhopperApplication)getApplicationContext());
        // An uninitialised application sends the user to UserActivity and finishes this activity.
        if(delegate == null || !delegate.initiated){
			Intent intent = new Intent(this, UserActivity.class);
			this.startActivity(intent);
			finish();
        }
        mapView = (MapView) findViewById(R.id.mapview);
        // Kept for the satellite checks, which only run on API level 14 and above.
        apiLevel = android.os.Build.VERSION.SDK_INT;
        mapController = mapView.getController();	
        if(apiLevel > 13){  // Start in standard mode
        	mapView.setSatellite(false);
        }
		fixtureButton = (Button)findViewById(R.id.barbutton);
		fixtureButton.setText(getResources().getText(R.string.fixtures));
		fixtureButton.setTextColor(Color.WHITE);
		fixtureButton.setOnClickListener(getFixtures); 
		fixtureButton.setEnabled(true);
		standardButton = (Button)findViewById(R.id.standardbutton);
		standardButton.setText(getResources().getText(R.string.standard));	
		standardButton.setTextColor(Color.WHITE);
		standardButton.setOnClickListener(setStandard); 			 
		// Standard mode is the starting state, so its button starts disabled and the satellite
		// button enabled.
		standardButton.setEnabled(false);
		satButton= (Button)findViewById(R.id.satbutton);
		satButton.setText(getResources().getText(R.string.satellite));	
		satButton.setTextColor(Color.WHITE);
		satButton.setOnClickListener(setSat); 
		satButton.setEnabled(true);
		// Each new activity starts unfiltered until the spinner listener sets a league.
		delegate.filteredLeague = null;
		filterUsed = false;
		popup = (Spinner) findViewById(R.id.leagueSpinner);
		popup.setOnItemSelectedListener(clickedLeague);	
		delegate.dateOptionSelected = 0;
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		// Touches go to the gesture detector first; when it returns false, the MapView handles the
		// event itself.
		mapView.setOnTouchListener(gestureListener);
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	displayJustSelected = false;
        // Bundle.getInt returns 0 for a missing key, so any absent flag counts as off.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            int js =  extras.getInt("groundinfo");
            if(js == 1){
            	displayJustSelected = true;
            }
            int isSelf = extras.getInt("isSelf");
            if(isSelf == 1){
            	groundList = delegate.myGrounds;  // Show my grounds map
            } else {    
                int isFriend = extras.getInt("isFriend");
                if(isFriend == 1){
                	groundList = delegate.selectedFriend.grounds;  // Show friends grounds map
                } else {
                	// For another user, the list is built from the keys of their groundVisits,
                	// each looked up in delegate.grounds.
                	groundList = new ArrayList<Ground>();
            		groundList.clear();              	
            		for(String groundID:delegate.selectedUser.groundVisits.keySet()){
            			Ground g = delegate.grounds.get(groundID);
            	        groundList.add(g); 
            		}
                }
            }
        }  	    	
    	fixtureButton.setEnabled(true);
    	fixtureButton.setVisibility(View.VISIBLE);
    	if(displayJustSelected){
    		fixtureButton.setEnabled(false);
    		fixtureButton.setVisibility(View.INVISIBLE);
    	}
        // Skipped after onRestart so a returning user keeps their view; onRestart restarts the
        // poll instead.
        if(!dontTouchMap){   	
        	double lat;
        	double lng; 
        	double spanLat;
        	double spanLong;
        	// Modes are checked in the order friendMap, countryMap, userMap, then the selected
        	// ground; both ground modes use a 0.01-degree span around the ground.
        	if(delegate.friendMap){
        		lat = delegate.friendSelectedGround.latitude;
        		lng = delegate.friendSelectedGround.longitude;
            	spanLat = .01;
            	spanLong = .01;       		       		
        	} else if (delegate.countryMap){
        		Country c = delegate.selectedCountry;
        		// A centre of exactly 0,0 is taken to mean not yet computed, so the bounds are
        		// worked out and cached on the Country.
        		if(c.centerLat == 0 && c.centerLong == 0){
        			calculateCountryCoords();
        		}
        		lat = delegate.selectedCountry.centerLat;
            	lng = delegate.selectedCountry.centerLong;
            	spanLat = delegate.selectedCountry.spanLat;
            	spanLong = delegate.selectedCountry.spanLong;
        	} else if (delegate.userMap){
				fixtureButton.setVisibility(View.INVISIBLE);
				popup.setVisibility(View.INVISIBLE);
				calculateUserCoords();
        		lat = userCenterLat;
            	lng = userCenterLong;
            	spanLat = userSpanLat;
            	spanLong = userSpanLong;	        		
	        } else {
	        	lat = delegate.selectedGround.latitude;
	        	lng = delegate.selectedGround.longitude;
	        	spanLat = .01;
	        	spanLong = .01;
	        }               	
        	// Degrees become microdegrees for the map API: a latitude of 51.5 gives 51500000, and
        	// the 0.01 span gives 10000.
        	spanLat *= 1E6;
        	spanLong *= 1E6;
        	int latE6 = (int) (lat * 1E6);
        	int lonE6 = (int) (lng * 1E6);
        	GeoPoint gp = new GeoPoint(latE6, lonE6);
        	mapController.setCenter(gp);
        	if(!delegate.userMap){
        		List<String> list = new ArrayList<String>();
        		list.add((String)getResources().getText(R.string.allcomps));
        		for(League l:delegate.selectedCountry.leagues){
        			// Only leagues below level 80 are offered, after the "all competitions" entry
        			// that clickedLeague treats as no filter.
        			if(l.level < 80){
        				list.add(l.name);
        			}
        		}
        		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        		popup.setAdapter(dataAdapter);
        	}
        	// zoomToSpan changes only the zoom, so the centre is set first.
        	mapController.zoomToSpan((int)spanLat, (int)spanLong);
        	if(mapView.getZoomLevel() < 2){
        		mapController.setZoom(2); // Do not zoom out beyond level 2
        	}
        	// With groundsDisplayed false, the first ready poll pass draws regardless of centre
        	// and zoom.
        	timesWaited = 0;
        	groundsDisplayed = false;
            delegate.updatemap = true;
            mapView.postDelayed(waitForMapTimeTask, TIME_TO_WAIT_IN_MS);
        }    	
    }
    
    @Override
    public void onResume(){
    	super.onResume();
        // Same redirect as in onCreate.
        if(delegate == null || !delegate.initiated){
			Intent intent = new Intent(this, UserActivity.class);
			this.startActivity(intent);
			finish();
        }        
    	displayJustSelected = false;
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            int js =  extras.getInt("groundinfo");
            if(js == 1){
            	displayJustSelected = true;
            }
           
        }  
		// User-map mode draws its fixed ground list at once, without waiting for the poller.
		if(delegate.userMap){
			fixtureButton.setVisibility(View.INVISIBLE);
			popup.setVisibility(View.INVISIBLE);
			drawGrounds();        			
		}        
    }
    
    @Override
    public void onRestart(){
    	// Set before super.onRestart because the platform calls onStart right after onRestart, and
    	// onStart reads this flag.
    	dontTouchMap = true;  // Don't reload map on restart
       	super.onRestart();
       	// Resumes the poll that onStop removed.
       	mapView.postDelayed(waitForMapTimeTask, TIME_TO_WAIT_IN_MS);
    }
    
    @Override
    public void onStop(){
    	// Polling stops while the map is not shown; onRestart starts it again.
    	mapView.removeCallbacks(waitForMapTimeTask);
    	super.onStop();
    }
    
    @Override
    public void onConfigurationChanged (Configuration newConfig){
    	super.onConfigurationChanged(newConfig);	// No landscape mode
    	// Locks the screen to portrait whenever the configuration changes.
    	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity; no route is drawn.
		return false;
	}
	
    private void drawGrounds(){
    	// A poll still waiting is dropped, as the draw posts the next one.
    	mapView.removeCallbacks(waitForMapTimeTask);
    	// The visible grounds, the overlays and, below, the competition list are all rebuilt from
    	// scratch on each draw.
    	delegate.clearVisibleGrounds();
		if(mapView.getOverlays() != null){
			mapView.getOverlays().clear();
		}
		GeoPoint center = mapView.getMapCenter();
		double centerLat = center.getLatitudeE6()/1E6;
		double centerLong = center.getLongitudeE6()/1E6;
		int rawLatSpan = mapView.getLatitudeSpan();
		int rawLongSpan = mapView.getLongitudeSpan();
		double mapLatSpan = rawLatSpan / 1E6;
		double mapLongSpan = rawLongSpan / 1E6;   		
		// Bounds of the visible area in degrees. For example, a centre latitude of 51.5 with a
		// span of 200000 microdegrees gives 51.4 to 51.6. The comparisons are strict, so a ground
		// exactly on an edge is left out.
		double latStart = centerLat - (mapLatSpan/2);
		double latStop = centerLat + (mapLatSpan/2);
		double longStart = centerLong - (mapLongSpan/2);
		double longStop = centerLong + (mapLongSpan/2);
		int zoomLevel = mapView.getZoomLevel();
		List<Overlay> mapOverlays = mapView.getOverlays(); 		         
		Ground thisGround;
		Country c;
		delegate.deleteComps();
		// Outside user-map mode, only grounds of one country are drawn: the selected country, the
		// country of the friend's selected ground, or that of the selected ground, compared by
		// reference.
		if(!delegate.userMap){
			if(delegate.countryMap){
				 c = delegate.selectedCountry;
			} else if (delegate.friendMap){
				c = delegate.friendSelectedGround.pCountry;
			} else {
				c = delegate.selectedGround.pCountry;
			}
			for(Iterator<String> i = delegate.grounds.keySet().iterator(); i.hasNext();){
				thisGround = delegate.grounds.get(i.next());
				if(thisGround.pCountry == c){
					double lt = thisGround.latitude;
					double ln = thisGround.longitude;
					if(lt > latStart && lt < latStop && ln > longStart && ln < longStop){
						if(delegate.filteredLeague == null){  // No league filter
							// Below zoom 11, a ground needs a first club whose league level is
							// under 6; a ground with no clubs is left out.
							if(zoomLevel < 11){ // On wide maps only show grounds of the top leagues
								if(thisGround.clubs.size() >= 1 && thisGround.clubs.get(0).pLeague.level < 6){
									delegate.addVisibleGround(thisGround);
								}
							} else {
				    			delegate.addVisibleGround(thisGround);
							}
						} else {
							// With a league filter, zoom no longer matters; only membership in the
							// league's grounds counts.
							if(delegate.filteredLeague.grounds.contains(thisGround)){
								delegate.addVisibleGround(thisGround);
							}
						}
					}    			
				}
			}
			if(displayJustSelected){  // Show only selected ground on map
				delegate.clearVisibleGrounds();
				delegate.addVisibleGround(delegate.selectedGround);
			}
			// One overlay per ground. Visited is checked before demolished, so a visited
			// demolished ground gets the night icon. On a friend map, the friend's visit count
			// replaces the ground's own.
			for(Ground g:delegate.visibleGrounds){
				int visited = g.visited;
				if(delegate.friendMap){
					visited = delegate.selectedFriend.timesVisited(g);
				}
				Drawable drawable;
				if(visited > 0){
					drawable = getResources().getDrawable(R.drawable.stadion_natt_trans_212x160); // Night stadium
				} else if (g.demolished){
					drawable = getResources().getDrawable(R.drawable.stadion_revet_trans_212x160); // Demolished stadium
				} else {
					drawable = getResources().getDrawable(R.drawable.stadion_dag_trans_212x160); // Day stadium
				}
				GroundhopperItemizedOverlay itemizedoverlay = new GroundhopperItemizedOverlay(drawable,this.mapView,this.delegate);		
				itemizedoverlay.thisGround = g;
				itemizedoverlay.ctx = this;
				GeoPoint gp = new GeoPoint((int)(g.latitude * 1E6), (int)(g.longitude * 1E6));
				OverlayItem overlayitem = new OverlayItem(gp, g.name, g.subtitle());
				itemizedoverlay.addOverlay(overlayitem);
				mapOverlays.add(itemizedoverlay);
				// Leagues of the drawn grounds' clubs are added through addComp, after deleteComps
				// emptied the list at the start of the draw.
				for(Club cl:g.clubs){
					if(cl.pLeague != null){
						delegate.addComp(cl.pLeague);
					}
				}
			}
    		delegate.fixLeague = null;
        	groundsDisplayed = true;
        	// Saved so the poller redraws only after the map has moved or zoomed.
        	previousCenter = mapView.getMapCenter();
        	previousZoomLevel = mapView.getZoomLevel();
    		mapView.postDelayed(waitForMapTimeTask, TIME_TO_WAIT_IN_MS);
		} else {
			// If groundList is null, nothing is drawn and no poll is posted, so polling stops
			// until onRestart posts one.
			if(groundList != null){
				for(Ground g:groundList){
					double latitude = g.latitude;
					double longitude = g.longitude;
					delegate.addVisibleGround(g);
					Drawable drawable = getResources().getDrawable(R.drawable.stadion_natt_trans_212x160);
					GroundhopperItemizedOverlay itemizedoverlay = new GroundhopperItemizedOverlay(drawable,this.mapView,this.delegate);		
					itemizedoverlay.thisGround = g;
					itemizedoverlay.ctx = this;
					GeoPoint gp = new GeoPoint((int)(g.latitude * 1E6), (int)(g.longitude * 1E6));
					OverlayItem overlayitem = new OverlayItem(gp, g.name, g.subtitle());
					itemizedoverlay.addOverlay(overlayitem);
					mapOverlays.add(itemizedoverlay);
				}
        		delegate.fixLeague = null;
	        	groundsDisplayed = true;
	        	// Zoom is held at level 3 or closer, and the clamp happens before the view is
	        	// recorded, so the clamp itself does not trigger a redraw.
	        	if(mapView.getZoomLevel() < 3){
	        		mapController.setZoom(3); // Do not zoom out beyond level 3
	        	}        	
	        	previousCenter = mapView.getMapCenter();
	        	previousZoomLevel = mapView.getZoomLevel();
	    		mapView.postDelayed(waitForMapTimeTask, TIME_TO_WAIT_IN_MS); 
			} else {
				Log.v("grnd", "groundList is NULL!");
			}

		}
    }
    
    /**
     * Finds the bounding box of the grounds of every club in every league, plus otherGrounds when
     * hasOtherGrounds is set. For example, latitudes 50 to 54 give centre 52 and span 6 after the
     * 1.5 padding. With no grounds, centre and span stay 0, so onStart recomputes on each start.
     */
    private void calculateCountryCoords(){
		Country c = delegate.selectedCountry;
		double minLat = 0;
		double minLong = 0;
		double maxLat = 0;
		double maxLong = 0;
		Boolean firstSet = false;
		Ground g;
		for(League l:c.leagues){
			for(Club cl:l.clubs){
				g = cl.pGround;
				if(g != null){
					// The first ground seeds all four bounds, so the starting value of 0 never
					// wins a comparison.
					if(!firstSet){
						minLat = g.latitude;
						maxLat = g.latitude;
		    			minLong = g.longitude;
		    			maxLong = g.longitude;
		    			firstSet = true;
		    		} else {
		    			if(g.latitude < minLat){
		    				minLat = g.latitude;
		    			}
		    			if(g.latitude > maxLat){
		    				maxLat = g.latitude;
		    			}
		    			if(g.longitude < minLong){
		    				minLong = g.longitude;
		    			}
		    			if(g.longitude > maxLong){
		    				maxLong = g.longitude;
		    			}
		    		}
				}
			}
		}
		if(c.hasOtherGrounds){
			 for(Ground g2:c.otherGrounds){
				 g = g2;
				if(g != null){
					if(!firstSet){
						minLat = g.latitude;
						maxLat = g.latitude;
		    			minLong = g.longitude;
		    			maxLong = g.longitude;
		    			firstSet = true;
		    		} else {
		    			if(g.latitude < minLat){
		    				minLat = g.latitude;
		    			}
		    			if(g.latitude > maxLat){
		    				maxLat = g.latitude;
		    			}
		    			if(g.longitude < minLong){
		    				minLong = g.longitude;
		    			}
		    			if(g.longitude > maxLong){
		    				maxLong = g.longitude;
		    			}
		    		}
				}
			 }				
		}
		double cLat = (minLat+maxLat)/2;
		double cLong = (minLong+maxLong)/2;
		// The box is widened by half so that grounds near its edges sit inside the map.
		double sLat = (maxLat-minLat)*1.5;
		double sLong = (maxLong-minLong)*1.5;
		c.centerLat = cLat;
		c.centerLong = cLong;
		c.spanLat = sLat;
		c.spanLong = sLong;
    }
    
    /**
     * Same bounding box over groundList, without padding; a single ground gives span 0, and an
     * empty list leaves centre and span at 0.
     */
    private void calculateUserCoords(){
		double minLat = 0;
		double minLong = 0;
		double maxLat = 0;
		double maxLong = 0;
		Boolean firstSet = false;
		for(Ground g:groundList){
			if(!firstSet){
				minLat = g.latitude;
				maxLat = g.latitude;
    			minLong = g.longitude;
    			maxLong = g.longitude;
    			firstSet = true;
    		} else {
    			if(g.latitude < minLat){
    				minLat = g.latitude;
    			}
    			if(g.latitude > maxLat){
    				maxLat = g.latitude;
    			}
    			if(g.longitude < minLong){
    				minLong = g.longitude;
    			}
    			if(g.longitude > maxLong){
    				maxLong = g.longitude;
    			}
    		}
		}
		double cLat = (minLat+maxLat)/2;
		double cLong = (minLong+maxLong)/2;
		double sLat = (maxLat-minLat);
		double sLong = (maxLong-minLong);
		userCenterLat = cLat;
		userCenterLong = cLong;
		userSpanLat = sLat;
		userSpanLong = sLong;
    }
    
	private void showMsg(String s){
		Dialog mDialog = new Dialog(this);
	    mDialog.setContentView(R.layout.msgdialog);
	    mDialog.setTitle("");
	    TextView text = (TextView)mDialog.findViewById(R.id.TextView01);
	    text.setText(s);
	    mDialog.show();	
	    delayRemoveDialog(mDialog);	
	}
	
	/**
	 * Dismisses the dialog after 2000 ms through a Handler bound to the calling thread's looper.
	 */
	private void delayRemoveDialog(final Dialog d){
		final android.os.Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	d.dismiss();
		    }
		}, 2000);
	}
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.v("grnd","double tap!!");
			MapController mc = mapView.getController();
			int x = (int)e.getX();
			int y = (int)e.getY();
			mc.zoomInFixing(x, y);
			return true;
		}
		@Override
		public boolean onDown (MotionEvent e){
			Log.v("grnd","Down!!");
			mapView.removeAllViews();
			return false;
		}
	}  

}
