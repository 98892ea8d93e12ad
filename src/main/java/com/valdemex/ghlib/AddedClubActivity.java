/*
 * Shows the user's own added clubs as a picker and writes the chosen club into the shared
 * application state as the home or away team of the selected match. On first show, createCells
 * starts LoadClubsTask, which posts the user's ids to the server off the main thread. processClubs
 * then parses the reply into delegate.addedClubs, saves it and rebuilds cells. The adapter puts a
 * title row before cells, so list position p shows cells[p-1]: position 1 is the add-club cell and
 * later positions are clubs sorted by name.
 */
package com.valdemex.ghlib;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AddedClubActivity extends ListActivity
{
	/**
	 * Shared application object holding the club cache, the load flag, the selected match and
	 * which team is being chosen.
	 */
	private GroundhopperApplication delegate;
	/**
	 * Rows below the title bar: index 0 is always the add-club cell, then the clubs in name order.
	 */
	private ArrayList<ListCell> cells;
	private MyAdapter mAdapter;
	/**
	 * Set by loadClubs and never cleared, so it also marks that a load was started on this screen.
	 */
	private ProgressDialog pd;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.addedclub);
		
		delegate = (GroundhopperApplication)getApplicationContext();
		cells = new ArrayList<ListCell>();
	
		// On a first visit this starts the load. onResume then runs createCells again, and because
		// pd is now set it builds just the add cell until processClubs refreshes the list.
		createCells();
		
		mAdapter = new MyAdapter();
		setListAdapter(mAdapter);
	}
	
	public void onResume()
	{
		super.onResume();
		
		// Once a team has been picked, coming back to this screen closes it straight away.
		if (delegate.teamSelected) finish();
		
		createCells();
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
	    super.onConfigurationChanged(config);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Position 0 is the title bar and does nothing when tapped.
		if (position != 0)
		{
			if (position == 1)
			{
				Intent intent = new Intent(this, ClubNameActivity.class);
				startActivity(intent);
			}
			else
			{
				// Position p shows cells[p-1], so position 2 picks cells[1], the first club by
				// name.
				Club c = cells.get(position-1).club;
				
				// A teamBeingSelected of 0 fills the home slot; any other value fills the away
				// slot.
				if (delegate.teamBeingSelected == 0) delegate.selectedMatch.homeTeam = c;
				else delegate.selectedMatch.awayTeam = c;
				
				// Sets the flag that onResume checks, so this screen also closes if it is shown
				// again.
				delegate.teamSelected = true;
				finish();
			}
		}
	}
	
	//
	// Data
	//
	
	private void createCells()
	{		
		// The server is asked only while nothing is cached and no load has completed, and only
		// once per screen (pd is set by loadClubs). After a load, an empty map just shows the add cell.
		if (delegate.addedClubs.size() == 0 && delegate.addedClubsLoaded == false && pd == null) 
		{
			loadClubs();
		}
		else
		{
			cells.clear();
			
			ListCell c0 = new ListCell();
			
			c0.mainText = (String)this.getResources().getText(R.string.addclub);
			cells.add(c0);
		
			if (delegate.addedClubs.size() == 0) return;
			
			// The map's key order is not name order, so clubs are copied out and sorted without
			// regard to case, e.g. "arsenal" before "Barnet".
			ArrayList<Club> sortedClubs = new ArrayList<Club>();
			
			Iterator<String> ids = delegate.addedClubs.keySet().iterator();

			while(ids.hasNext()) 
			{
				String id = ids.next();
				Club c = delegate.addedClubs.get(id);
				sortedClubs.add(c);	
			}
			
			Collections.sort(sortedClubs, new Comparator<Club>() 
			{
	            @Override
	            public int compare(Club c1, Club c2) 
	            {
	            	return c1.name.compareToIgnoreCase(c2.name);
	            }
	        });
			
			for (Club clb : sortedClubs) 
			{	
				ListCell c = new ListCell();
		
				c.mainText = clb.name;
				c.club = clb;
			
				cells.add(c);
			} 
		}
	}
	
	protected void loadClubs()
	{
		// The dialog can be cancelled by the user, but that only hides it; the task keeps running
		// and processClubs still runs.
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.show();
		
		LoadClubsTask task = new LoadClubsTask();
		// These reach doInBackground as reqParams[0] and reqParams[1], in this order.
		task.execute(new String[] {delegate.gUserDBID, delegate.gUserSID});
	}
	
	private class LoadClubsTask extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... reqParams) 
		{
			String responseString = "";
		       
			try
			{		
				HttpParams httpParameters = new BasicHttpParams();
				
				// The 30 seconds cover only making the connection; no read timeout is set here.
				int timeOut = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
				
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				String postURL = "https://clubserver.example/getaddedclubs";
				
				HttpPost post = new HttpPost(postURL);
					
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				params.add(new BasicNameValuePair("gUserDBID", reqParams[0]));	
				params.add(new BasicNameValuePair("gSID", reqParams[1]));	
					
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				
				post.setEntity(ent);

				HttpResponse responsePOST = client.execute(post);  
				HttpEntity resEntity = responsePOST.getEntity();
					
				if (resEntity != null)    
				{
					responseString = EntityUtils.toString(resEntity);
				} 
			}
			catch(Exception exception) 
			{
				// Any failure becomes the literal "error", which processClubs reads as a failure.
				responseString = "error";
			}
		            
	        return responseString;
		}
		  
		/**
		 * Runs on the main thread, so it can touch the dialog and the list.
		 */
		protected void onPostExecute(String result)
		{
			processClubs(result);
		}
	}
	
	private void processClubs(String result)
	{
		pd.dismiss();
		
		// addedClubsLoaded is left unset here, so the list is requested again the next time the
		// screen opens while no clubs are cached.
		if (result.equalsIgnoreCase("Server authentication error!") == true || result.equals("error")) 
		{
			// After a failure the list is rebuilt from whatever is already cached, often just the
			// add cell.
			Toast.makeText(getBaseContext(), (String)getResources().getText(R.string.servererror), Toast.LENGTH_SHORT).show();
			createCells();
			mAdapter.notifyDataSetChanged();
			pd.dismiss();
			
			return;
		}
		
		// Set before parsing, so an empty reply, meaning the user has no clubs, is not requested
		// again.
		delegate.addedClubsLoaded = true;
		
		if (result.length() == 0)	
		{
			createCells();
			mAdapter.notifyDataSetChanged();
			pd.dismiss();
			
			return;
		}
		
		Log.v("grnd", result);
		
		// Entries are joined by "%%"; for example "a1|Red%%a2|Blue" gives two clubs, and empty
		// pieces from doubled separators are skipped.
		String [] clbs = result.split("%%"); 
		for (String cid : clbs) 
		{
			if (cid.length() > 0)
			{
				String[] spl = cid.split("\\|");
				
				// each entry is "id|name"
				if (spl.length > 1)
				{
					String aID = spl[0];
					String aName = spl[1];					
					
					// A club already cached under the same id is kept, so a repeated id never
					// replaces the stored name.
					if (delegate.addedClubs.keySet().contains(aID) == false)
					{
						Club c = new Club (aName);

						c.dbID = aID;
						c.addedByUser = true;
						
						delegate.addedClubs.put(aID, c);
						
						// Drops the first character of the id and parses the rest, so ids "a3" and
						// "a7" raise addClubIndex to at least 7; a remainder that is not a number
						// throws NumberFormatException.
						int ai = Integer.parseInt(aID.substring(1));
						if (ai > delegate.addClubIndex) delegate.addClubIndex = ai;
					}
				}
			}
		}
		
		pd.dismiss();
		
		// Saves the merged map before the list is redrawn.
		delegate.saveAddedClubs();
		
		createCells();
		mAdapter.notifyDataSetChanged();
		pd.dismiss();
	}
	
	//
	// ListView data adapter
	//
	
    private class MyAdapter extends BaseAdapter 
	{
        private LayoutInflater mInflater;
        
		public MyAdapter() 
		{
		    mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		       
		public int getCount()
		{
		    // One extra row for the title bar at position 0.
		    return cells.size()+1;
		}
	
		public String getItem(int position)
		{
		    // The title row has no item text.
		    return position == 0 ? "" : cells.get(position - 1).mainText;
		}
		
		public long getItemId(int position)
		{
		    return position;
		}
	
		/**
		 * Each row is inflated anew; convertView is not reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = null;
			
			if (position == 0)
			{
				row = mInflater.inflate(R.layout.texttitlebar, parent, false);
				TextView tvName = (TextView)row.findViewById(R.id.titleText);
				
				tvName.setText(getResources().getText(R.string.clubsihaveadded));
			}
			else
			{
				int i = position-1;
				ListCell cell = cells.get(i);
				
				row = mInflater.inflate(R.layout.pickercell, parent, false);
				
				TextView label = (TextView) row.findViewById(R.id.textlabel);
				
				label.setText(cell.mainText);
				
				// cells[0], the add-club cell, gets a dark bold style. Club rows alternate
				// backgrounds by cells index, with odd indexes light grey.
				if (i == 0)
				{
					row.setBackgroundColor(Color.parseColor("#262525"));
					label.setTextColor(Color.parseColor("#afffff"));
					label.setTextSize(18);
					label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				}
				else
				{					
					label.setTextColor(Color.BLACK);
					label.setTextSize(18);
					label.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
					
					if (i % 2 != 0) row.setBackgroundColor(Color.parseColor("#f5f5f5"));
					else row.setBackgroundColor(Color.WHITE);
				}
			}
		
			return row;
		}
    }
}
