/*
 * Shows points of interest from the SQLite file age/db.sqlite on external storage as azure markers
 * on a map, and opens PlaceDesc when a marker's info window is tapped. onCreate loads every row of
 * the poi table into places before looking up the map. onResume then sets the camera, wires the
 * info-window listener and adds one marker per loaded place. A tapped marker's title is matched
 * back to a place id through the in-memory list, so the id passed on is -1 when no title matches.
 */
package com.belderia.age;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;

public class MapActivity extends Activity {

	private GoogleMap googleMap;
	private LocationClient mLocationClient;
	private MarkerOptions marker;
	/**
	 * Filled in onCreate and read by onResume and the title lookup; nothing here clears it.
	 */
	private ArrayList<PlaceNode> places = new ArrayList<PlaceNode>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.map);
		
		getPlaceInfoFromDB();
		
		try {            
			initilizeMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads columns by their position in the columns array: 0 id, 1 latitude, 2 longitude, 3 name,
	 * 4 desc, 5 altitude. Any exception, such as a null or unparsable coordinate, ends the loop
	 * and is only printed. Rows already added stay in places, and finally still closes the cursor
	 * and database.
	 */
	public void getPlaceInfoFromDB(){
		SQLiteDatabase db = null;
		Cursor c = null;
											
		try{
			String dir = Environment.getExternalStorageDirectory().toString();
			db =  SQLiteDatabase.openDatabase(dir+"/age/db.sqlite", null, SQLiteDatabase.OPEN_READWRITE);

			int num;
		    String lat;
		    String lon;
		    String title;
		    String desc;
		    String alt;
		    
			String[] columns = new String[] { "_id","latitude", "longitude","name", "desc", "altitude"};
		    
			c = db.query("poi", columns, null, null, null, null, null);

			while(c.moveToNext()) { 
				num = c.getInt(0);
				title = c.getString(3);
				desc = c.getString(4);
			    lat = c.getString(1);
			    lon = c.getString(2);
			    alt = c.getString(5);
			  
			    // coordinates may be stored with a decimal comma
			    lat = lat.replace(",", ".");
			    lon = lon.replace(",", ".");
			    alt = alt.replace(",", ".");
			    
			    // A stored latitude of "44,81" reaches Float.parseFloat as "44.81"; the third
			    // constructor argument is always null here.
			    PlaceNode pl = new PlaceNode(num, title, null, desc, Float.parseFloat(lat), Float.parseFloat(lon), Float.parseFloat(alt));
			    places.add(pl);
			}
			
		}catch(Exception e){
			System.out.println("greska " + e);
		}finally{
			close(c, db);
		}
	
	}
	
	/**
	 * Queries the database directly instead of the list. With no matching row, moveToFirst leaves
	 * the cursor unpositioned and getInt throws; the catch then leaves the -1 default as the
	 * result.
	 */
	public int getPoiIdByName(String name){
		SQLiteDatabase db = null;
		Cursor c = null;
		int tmp = -1;
		try{
			String dir = Environment.getExternalStorageDirectory().toString();
			db =  SQLiteDatabase.openDatabase(dir+"/age/db.sqlite", null, SQLiteDatabase.OPEN_READWRITE);

			String[] columns = new String[] { "_id"};

			c =  db.query("poi", columns, "name = ?", new String[] { name }, null, null, null);
			c.moveToFirst();
			
			tmp = c.getInt(0);	 
			
		}catch(Exception e){
			System.out.println("greska " + e);
		}finally{
			close(c, db);
		}	
		return tmp;
	}
	

	/**
	 * Linear scan with a case-sensitive equals; among duplicate titles the first loaded place
	 * wins, and no match returns -1.
	 */
	public int getPoiIdByNameFromList(String name){
		
		Iterator<PlaceNode> i = places.iterator();
		int tmp = -1;
		while (i.hasNext()) {
			PlaceNode p = i.next();
			if(p.getTitle().equals(name)){
				tmp = p.getNumber();
				break;
			}
		}
		
		return tmp;
	}
	
	/**
	 * The null checks let this run from finally even when opening or querying failed before both
	 * variables were assigned.
	 */
	private static void close(Cursor cursor, SQLiteDatabase database) {
		if (cursor != null) {
			cursor.close();
		}

		if (database != null) {
			database.close();
		}
	}
	
	/**
	 * Fetches the map from the R.id.map fragment only once; later calls reuse the cached instance.
	 */
	private void initilizeMap() {
		if (googleMap == null) {
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initilizeMap();
		// MAP_TYPE_NONE hides the base tiles, leaving only markers and overlays; the camera then
		// animates to a fixed point at zoom 14.
		googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.809310, 20.468339), 14));
		googleMap.setMyLocationEnabled(true);

		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
		    
			@Override
			public void onInfoWindowClick(Marker marker) {
				String str = marker.getTitle();
		    	// The title is turned back into an id through the list, and that id goes to
		    	// PlaceDesc under the extra key "id".
		    	int poi = getPoiIdByNameFromList(str);
		    	Intent i = new Intent(MapActivity.this, PlaceDesc.class);
            	i.putExtra("id", poi);
            	startActivity(i);
				
			}
		});
		
		for(int i=0; i<places.size(); i++){
			PlaceNode p = places.get(i);
			MarkerOptions marker = new MarkerOptions().position(new LatLng(p.getLat(), p.getLon())).title(p.getTitle()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
			googleMap.addMarker(marker);
		}	
	}
	
}
