/*
 * Shows one earned badge on its own screen. onCreate inflates the layout and finds the header,
 * subline, flag and badge image views. onResume then fills them according to the integer
 * "badgetype" extra of the launching intent, reading data from the selected match held by the
 * application object. For the fixed badge types, pictures come from drawables looked up by name
 * with reflection on R.drawable, and header texts come from string resources with "%%%" replaced
 * by a count. Any other type is matched against the selected match's badge list, and its picture
 * is fetched by URL. The share icon passes the same type on to ShareActivity.
 */
package com.valdemex.ghlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;

import java.lang.reflect.Field;

public class BadgeActivity extends Activity {

	private LinearLayout bgLayout;
	private ImageView shareIcon;
	
	private TextView tvHeader;
	private TextView tvLeague;
	/**
	 * FetchableImageView can show either a packaged resource or an image loaded from a URL through
	 * setImage, and both uses occur below for the flag and the badge picture.
	 */
	private com.applidium.shutterbug.FetchableImageView ivFlag;
	private com.applidium.shutterbug.FetchableImageView badgeImage;
	private GroundhopperApplication delegate;
	/**
	 * Set in onResume from the intent. If the intent has no extras it keeps the int default of 0,
	 * and that value is what a share click then forwards.
	 */
	private int shareType;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is set and the title bar removed before super.onCreate and setContentView,
    	// because window features have to be requested before any content is added.
    	this.getApplication().setTheme(R.style.Theme_Grey);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.badge);
        
        // The application object carries the shared state read in onResume: selectedMatch with its
        // counters and badges, and getNKCountry for national teams.
        delegate = (GroundhopperApplication)getApplicationContext();
        
        tvHeader = (TextView) findViewById(R.id.headingtext);
        tvLeague = (TextView) findViewById(R.id.leaguename);
        ivFlag = (com.applidium.shutterbug.FetchableImageView) findViewById(R.id.flag);
        shareIcon = (ImageView) findViewById(R.id.shareicon);
     	badgeImage = (com.applidium.shutterbug.FetchableImageView) findViewById(R.id.badgeimage);

        bgLayout = (LinearLayout) findViewById(R.id.bglayout);
	     
        shareIcon.setOnClickListener(shareBadge);
        
       }

    /**
     * Starts ShareActivity with the badge type under the key "sharetype". Since onResume always
     * runs before the user can tap, the value is the one onResume stored.
     */
    View.OnClickListener shareBadge = new View.OnClickListener() {
    	public void onClick(View v) {
			  Intent launchShareActivity = new Intent(BadgeActivity.this, ShareActivity.class);
			  launchShareActivity.putExtra("sharetype", shareType);
	        startActivity(launchShareActivity);
        }
    };

    /**
     * Filling the views here rather than in onCreate re-reads the selected match each time the
     * activity returns to the foreground.
     */
    public void onResume()
    {
    	 super.onResume();
        
    	 //Fixed badge types use drawable images; any other type takes its
    	 //image and texts from the matching badge of the selected match.
    	 
    	 Bundle extras = getIntent().getExtras();
         // With no extras nothing below runs, and every view keeps what the layout gives it.
         if (extras != null) {
        	shareType = extras.getInt("badgetype"); 
        	
         	// Complete-league badge: the subline is the name of the match's badgeCompleteLeague,
         	// and the flag is that league's country. l is dereferenced without a null check.
         	if (shareType == GroundhopperApplication.kCompleteBadge) {
         		String imgName = "badgeleague"; 
         		int imgid = -1;
         		// Resolves a drawable id by field name on the generated R.drawable class. A
         		// missing name throws, the catch leaves imgid at -1, and the guard below then
         		// skips setImageResource so the layout's image stays.
         		try {
         		Class res = R.drawable.class;
         		Field field = res.getField(imgName);
         		imgid = field.getInt(null);
         		}
         		catch (Exception e) {
         		
         		}
         		
         		if (imgid > -1) {
         			badgeImage.setImageResource(imgid);
         		}
         	    
         		League l = delegate.selectedMatch.badgeCompleteLeague;
         		
        	 	  tvHeader.setText(getResources().getText(R.string.youcomplete));
         		  String s = l.name.toUpperCase();
         		  tvLeague.setText(s);
         	      
                  // Flag drawables are named "c" plus the country's dbID; for example, a dbID of
                  // 12 gives the field name "c12".
                  imgName = "c" + l.pCountry.dbID; 
                   imgid = -1;
                  try {
                  Class res = R.drawable.class;
                  Field field = res.getField(imgName);
                  imgid = field.getInt(null);
                  }
                  catch (Exception e) {
                  }
                  
                  if (imgid > -1) {
                  	ivFlag.setImageResource(imgid);
                  }
        	 }
        	 else if (shareType == GroundhopperApplication.kCountryBadge) {
          		String imgName = "badgecountry"; 
         		int imgid = -1;
         		try {
         		Class res = R.drawable.class;
         		Field field = res.getField(imgName);
         		imgid = field.getInt(null);
         		}
         		catch (Exception e) {
         		
         		}
         		
         		if (imgid > -1) {
         			badgeImage.setImageResource(imgid);
         		}
         		String s = (String)getResources().getText(R.string.youcountry);
         		s = s.replace("%%%", ""+delegate.selectedMatch.badgeCountries);
         		
          		tvHeader.setText(s);
          		Country c = delegate.selectedMatch.ground.pCountry;
         		 tvLeague.setText(c.name.toUpperCase());

                  imgName = "c" + c.dbID; 
                   imgid = -1;
                  try {
                  Class res = R.drawable.class;
                  Field field = res.getField(imgName);
                  imgid = field.getInt(null);
                  }
                  catch (Exception e) {
                  }
                  
                  if (imgid > -1) {
                  	ivFlag.setImageResource(imgid);
                  }
        	 }
         	else if (shareType == GroundhopperApplication.kMatchBadge) {
          		String imgName = "badgematch"; 
         		int imgid = -1;
         		try {
         		Class res = R.drawable.class;
         		Field field = res.getField(imgName);
         		imgid = field.getInt(null);
         		}
         		catch (Exception e) {
         		
         		}
         		
         		if (imgid > -1) {
         			badgeImage.setImageResource(imgid);
         		}
         		String s = (String)getResources().getText(R.string.youmatches);
         		s = s.replace("%%%", ""+delegate.selectedMatch.badgeMatchVisits);
         		
          		tvHeader.setText(s);
           		Country c = delegate.selectedMatch.ground.pCountry;
          		 tvLeague.setText(c.name.toUpperCase());

                   imgName = "c" + c.dbID; 
                    imgid = -1;
                   try {
                   Class res = R.drawable.class;
                   Field field = res.getField(imgName);
                   imgid = field.getInt(null);
                   }
                   catch (Exception e) {
                   }
                   
                   if (imgid > -1) {
                   	ivFlag.setImageResource(imgid);
                   }
        	}
          	else if (shareType == GroundhopperApplication.kGroundAnniversaryBadge) {
         		String imgName = "badgegroundanniv"; 
         		int imgid = -1;
         		try {
         		Class res = R.drawable.class;
         		Field field = res.getField(imgName);
         		imgid = field.getInt(null);
         		}
         		catch (Exception e) {
         		
         		}
         		
         		if (imgid > -1) {
         			badgeImage.setImageResource(imgid);
         		}
         		
         		Ground g = delegate.selectedMatch.ground;
         		String s = (String)getResources().getText(R.string.yougroundanniv);
          		s = s.replace("%%%", ""+delegate.selectedMatch.badgeGroundAnniversaryVisits);
          		tvHeader.setText(s);
          		tvLeague.setText(g.name.toUpperCase());

                   imgName = "c" + g.pCountry.dbID; 
                    imgid = -1;
                   try {
                   Class res = R.drawable.class;
                   Field field = res.getField(imgName);
                   imgid = field.getInt(null);
                   }
                   catch (Exception e) {
                   }
                   
                   if (imgid > -1) {
                   	ivFlag.setImageResource(imgid);
                   }
            } 
        	else if (shareType == GroundhopperApplication.kGroundBadge) {
         		String imgName = "badgeground"; 
         		int imgid = -1;
         		try {
         		Class res = R.drawable.class;
         		Field field = res.getField(imgName);
         		imgid = field.getInt(null);
         		}
         		catch (Exception e) {
         		
         		}
         		
         		if (imgid > -1) {
         			badgeImage.setImageResource(imgid);
         		}
         		
         		Ground g = delegate.selectedMatch.ground;
         		String s = (String)getResources().getText(R.string.youground);
         		s = s.replace("%%%", ""+delegate.selectedMatch.badgeGrounds);
         		tvHeader.setText(s);
          		tvLeague.setText(g.name.toUpperCase());

                   imgName = "c" + g.pCountry.dbID; 
                    imgid = -1;
                   try {
                   Class res = R.drawable.class;
                   Field field = res.getField(imgName);
                   imgid = field.getInt(null);
                   }
                   catch (Exception e) {
                   }
                   
                   if (imgid > -1) {
                   	ivFlag.setImageResource(imgid);
                   }
            } 
        	else if (shareType == GroundhopperApplication.kClubBadgeHT) {
         		String imgName = "badgeclub"; 
         		int imgid = -1;
         		try {
         		Class res = R.drawable.class;
         		Field field = res.getField(imgName);
         		imgid = field.getInt(null);
         		}
         		catch (Exception e) {
         		
         		}
         		
         		if (imgid > -1) {
         			badgeImage.setImageResource(imgid);
         		}
         		
         		Club c = delegate.selectedMatch.homeTeam;
         		String s = (String)getResources().getText(R.string.youclub);
         		s = s.replace("%%%", ""+delegate.selectedMatch.badgeHTMatches);
         		tvHeader.setText(s);
         		
                tvLeague.setText(c.name.toUpperCase());

                if (c.nationalTeam) {
                	Country ct = delegate.getNKCountry(c.nk);
                	 imgName = "c" + ct.dbID; 
            		  imgid = -1;
                     try {
                     Class res = R.drawable.class;
                     Field field = res.getField(imgName);
                     imgid = field.getInt(null);
                     }
                     catch (Exception e) {
                     }
                     
                     if (imgid > -1) {
                     	ivFlag.setImageResource(imgid);
                     }
                }
                else {
                  	 String logoURL = "https://storage.googleapis.com/ghlogos/" + c.dbID + ".png";
                  	ivFlag.setImage(logoURL);
                }
            } 
        	else if (shareType == GroundhopperApplication.kClubBadgeAT) {
         		String imgName = "badgeclub"; 
         		int imgid = -1;
         		try {
         		Class res = R.drawable.class;
         		Field field = res.getField(imgName);
         		imgid = field.getInt(null);
         		}
         		catch (Exception e) {
         		
         		}
         		
         		if (imgid > -1) {
         			badgeImage.setImageResource(imgid);
         		}
         		Club c = delegate.selectedMatch.awayTeam;
         		String s = (String)getResources().getText(R.string.youclub);
         		s = s.replace("%%%", ""+delegate.selectedMatch.badgeATMatches);
         		tvHeader.setText(s);
         		
                tvLeague.setText(c.name.toUpperCase());

                if (c.nationalTeam) {
                	Country ct = delegate.getNKCountry(c.nk);
                  	 imgName = "c" + ct.dbID; 
              		  imgid = -1;
                       try {
                       Class res = R.drawable.class;
                       Field field = res.getField(imgName);
                       imgid = field.getInt(null);
                       }
                       catch (Exception e) {
                       }
                       
                       if (imgid > -1) {
                       	ivFlag.setImageResource(imgid);
                       }
                 }
                 else {
                  	 String logoURL = "https://storage.googleapis.com/ghlogos/" + c.dbID + ".png";
                  	ivFlag.setImage(logoURL);
                 }
           } 
       	else if (shareType == GroundhopperApplication.kThe42Badge) {
     		String imgName = "badgethe42"; 
     		int imgid = -1;
     		try {
     		Class res = R.drawable.class;
     		Field field = res.getField(imgName);
     		imgid = field.getInt(null);
     		}
     		catch (Exception e) {
     		
     		}
     		
     		if (imgid > -1) {
     			badgeImage.setImageResource(imgid);
     		}
     		
     		tvHeader.setText(getResources().getText(R.string.youcomplete42));

            imgName = "c37008"; 
             imgid = -1;
            try {
            Class res = R.drawable.class;
            Field field = res.getField(imgName);
            imgid = field.getInt(null);
            }
            catch (Exception e) {
            }
            
            if (imgid > -1) {
            	ivFlag.setImageResource(imgid);
            }
      } 
       else if (shareType == GroundhopperApplication.kThe92Badge) {
     		String imgName = "badgethe92"; 
     		int imgid = -1;
     		try {
     		Class res = R.drawable.class;
     		Field field = res.getField(imgName);
     		imgid = field.getInt(null);
     		}
     		catch (Exception e) {
     		
     		}
     		
     		if (imgid > -1) {
     			badgeImage.setImageResource(imgid);
     		}
     		
     		tvHeader.setText(getResources().getText(R.string.youcomplete92));

            imgName = "c2001"; 
             imgid = -1;
            try {
            Class res = R.drawable.class;
            Field field = res.getField(imgName);
            imgid = field.getInt(null);
            }
            catch (Exception e) {
            }
            
            if (imgid > -1) {
            	ivFlag.setImageResource(imgid);
            }
      } 
       else {
    	   //find the corresponding badge
    	   Badge thisBadge = null;
    	   // Takes the first badge on the selected match whose type equals shareType. If none
    	   // matches, thisBadge stays null and no view is changed.
    	   for (Badge b : delegate.selectedMatch.badges) {
    		   if (b.type == shareType) {
    			   thisBadge = b;
    			   break;
    		   }
    	   }
    	   
    	   if (thisBadge != null) {
    		   //badge background image
    		   String url = "https://storage.googleapis.com/ghlogos/b" + shareType + ".png";
    		   badgeImage.setImage(url);
    		   
    		   //headline text
    		   tvHeader.setText(thisBadge.header);
    		   
    		   //subline text
    		   tvLeague.setText(thisBadge.txt.toUpperCase());
    		   
    		   //country flag top left
        	   Country c;
        	   // An icon of "g" in any letter case takes the flag from the ground's country.
        	   // Anything else uses the home club, where a national team's country comes from
        	   // getNKCountry(nk) and any other club uses its pCountry.
        	   if (thisBadge.icon.equalsIgnoreCase("g")) {
        		   //g badge type -> flag from ground
        		   Ground g = delegate.selectedMatch.ground;
        		   c = g.pCountry;
        	   }
        	   else {
        		   //other badge types -> flag from home club country
        		   Club hc = delegate.selectedMatch.homeTeam;
        		   
        		   if (hc.nationalTeam) {
        			   c = delegate.getNKCountry(hc.nk);
        		   }
        		   else {
        			   c = hc.pCountry;
        		   }
        	   }
        	   
        	   String imgName = "c" + c.dbID; 
               int imgid = -1;
               try {
               Class res = R.drawable.class;
               Field field = res.getField(imgName);
               imgid = field.getInt(null);
               }
               catch (Exception e) {
               }
               
               if (imgid > -1) {
               	ivFlag.setImageResource(imgid);
               }
    		   
    	   }
    	   
       }        	 
         }
    }

    /**
     * After passing the change to the superclass, it requests portrait orientation so the badge
     * screen stays upright.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
