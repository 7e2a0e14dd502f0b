/*
 * A support map fragment that draws points of interest from a chosen database file under age/ on
 * external storage and hands the map to its host activity. When there is no connection it also
 * adds a tile overlay served from that file. The host must implement OnGoogleMapFragmentListener,
 * and setMapDb must be called before the view is created, because onCreateView uses currentDB for
 * tiles, the poi query and the first camera move. onCreateView loads places, adds markers, builds
 * a bounds update and installs two camera listeners in turn: a one-shot that positions the camera,
 * then a zoom clamp. Tapping an info window swaps in CityDescFragment with the place id.
 */
package com.belderia.age;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Iterator;

public class MyMapFragment extends SupportMapFragment implements GoogleMap.OnCameraChangeListener{
    
    /** Key for the map options argument. */
    private static final String SUPPORT_MAP_BUNDLE_KEY = "MapOptions";

    /**
     * Camera update fitting every marker with 5 px padding, or null when no places were loaded; it
     * is also passed to the host in onMapReady.
     */
    CameraUpdate cu;
    
    private OnGoogleMapFragmentListener mCallback;
    private String currentDB;
    
    /**
     * Box that getLatLngCorrection measures the visible region against.
     */
    private final LatLngBounds BOUNDS = new LatLngBounds(new LatLng(45.242330, 19.850299), new LatLng(45.287637, 19.785068));
    /**
     * OverscrollHandler keeps the zoom within MIN_ZOOM..MAX_ZOOM; MIN_ZOOM is also the zoom of the
     * fixed-centre camera move.
     */
    private final int MAX_ZOOM = 18;
    private final int MIN_ZOOM = 14;
    
    /**
     * Once a first message reaches it, it polls every 100 ms, because each handled message
     * schedules the next.
     */
    private OverscrollHandler mOverscrollHandler = new OverscrollHandler();
    /**
     * Starts at -1, so the first callback to the zoom clamp always counts as a zoom change.
     */
    private float previousZoomLevel = -1.0f;
    
    LatLngBounds.Builder builder;
    
    private ArrayList<PlaceNode> places = new ArrayList<PlaceNode>();
    
	private boolean isZooming = false;
    
	public interface OnGoogleMapFragmentListener{		
		public void onMapReady(GoogleMap gMap, CameraUpdate cu);
	}
    
	private class OverscrollHandler extends Handler{
	    @Override
	    public void handleMessage(Message msg) {
	        CameraPosition cameraPosition = getMap().getCameraPosition();
	        VisibleRegion visibleRegion = getMap().getProjection().getVisibleRegion();
	        float move = 0;
	        if (cameraPosition.zoom < MIN_ZOOM){
	           move = MIN_ZOOM;
	        }
	        if (cameraPosition.zoom > MAX_ZOOM){
	            move = MAX_ZOOM;
	        }
	        LatLng correction = getLatLngCorrection(visibleRegion.latLngBounds);
	        if (cameraPosition.zoom < MIN_ZOOM || cameraPosition.zoom > MAX_ZOOM) {
		        if(move==0)
		        	move = cameraPosition.zoom;
	        	getMap().animateCamera(CameraUpdateFactory.zoomTo(move));
	        }
	        sendEmptyMessageDelayed(0, 100);
	    }
	};

	/**
	 * Returns how far the visible box reaches past BOUNDS on each axis. The north-east checks run
	 * after the south-west ones, so when both edges overflow on one axis the north-east value
	 * wins. For example, a visible south edge 0.01 below BOUNDS gives lat +0.01.
	 */
	private LatLng getLatLngCorrection(LatLngBounds cameraBounds){
	    double lat = 0d;
	    double lng = 0d;
	    if (cameraBounds.southwest.latitude < BOUNDS.southwest.latitude){
	       lat = BOUNDS.southwest.latitude - cameraBounds.southwest.latitude;
	    }
	    if (cameraBounds.southwest.longitude < BOUNDS.southwest.longitude) {
	       lng = BOUNDS.southwest.longitude - cameraBounds.southwest.longitude;
	    }
	    if (cameraBounds.northeast.latitude > BOUNDS.northeast.latitude){
	       lat = BOUNDS.northeast.latitude - cameraBounds.northeast.latitude;
	    }
	    if (cameraBounds.northeast.longitude > BOUNDS.northeast.longitude){
	        lng = BOUNDS.northeast.longitude - cameraBounds.northeast.longitude;
	    }
	    return new LatLng(lat, lng);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override 
	public void onStart() {
		super.onStart();
		// getMap is used directly here; the my-location layer is switched on at every start.
		this.getMap().setMyLocationEnabled(true);
	}
    public static MyMapFragment newInstance() {
        return new MyMapFragment();
    }

    public static MyMapFragment newInstance(GoogleMapOptions options) {

        Bundle bundle = new Bundle();
        bundle.putParcelable(SUPPORT_MAP_BUNDLE_KEY, options);

        MyMapFragment frag = new MyMapFragment();
        frag.setArguments(bundle);
        return frag;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	
    	super.onAttach(activity);
    	try {
    		// A host that lacks the interface fails here, with a message naming its class, rather
    		// than later at onMapReady.
    		mCallback = (OnGoogleMapFragmentListener) getActivity();
    	} catch (ClassCastException e) {
    		throw new ClassCastException(getActivity().getClass().getName() + " must implement OnGoogleMapFragmentListener");
    	}
	    	
    }
    
    /**
     * The name is appended to age/ for the poi query and the tile provider. It must be set before
     * onCreateView, whose first camera change calls contains on it.
     */
    public void setMapDb(String dbName){
    	this.currentDB = dbName;
    }
    
    /**
     * Appends to places; onCreateView clears the list first, so a view made again does not add
     * every row twice.
     */
    public void getPlaceInfoFromDB(){
		// Reads columns by position, as in the activity's loader, but from currentDB. On any
		// failure the loop stops and rows already read remain in places.
		SQLiteDatabase db = null;
		Cursor c = null;
											
		try{
			String dir = Environment.getExternalStorageDirectory().toString();
			db =  SQLiteDatabase.openDatabase(dir+"/age/"+currentDB, null, SQLiteDatabase.OPEN_READWRITE);
						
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
	 * Case-sensitive linear scan; the first matching title wins, and no match returns -1.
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
	 * Safe to call from finally when either open or query threw before assignment.
	 */
	private static void close(Cursor cursor, SQLiteDatabase database) {
		if (cursor != null) {
			cursor.close();
		}

		if (database != null) {
			database.close();
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The map from getMap is used right after the super view is created; every step below
        // depends on it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        // offline: draw tiles from the local database
        if(!CheckConnectivity.isOnline(getActivity())){
        	
	        // zIndex 100 draws the local tiles above the base map. The overlay is added only when
	        // offline, so online the normal tiles show.
	        CustomMapTileProvider myTilesProvider = new CustomMapTileProvider(currentDB, getActivity());
	
	        TileOverlayOptions optionstTile = new TileOverlayOptions()
	        .tileProvider(myTilesProvider)
	        .zIndex(100)
	        .visible(true);
	        getMap().addTileOverlay(optionstTile);
        }
        
        places.clear();
        getPlaceInfoFromDB();
        
        // Bottom padding of 50 dp: at densityDpi 320 this is 50 * 2 = 100 px.
        getMap().setPadding(0, 0, 0, (int)convertDpToPixel(50, getActivity()));
        
        // The bounds need at least one point, so with no places there are none and cu stays null.
        builder = new LatLngBounds.Builder();
        for(int i=0; i<places.size(); i++){
			PlaceNode p = places.get(i);
			MarkerOptions marker = new MarkerOptions().position(new LatLng(p.getLat(), p.getLon())).title(p.getTitle()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
			builder.include(marker.getPosition());
			getMap().addMarker(marker);
		}
        
        int padding = 5; 
        cu = places.isEmpty() ? null : CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
        
        getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
		    
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				
			    String str = marker.getTitle();
		    	int poi = getPoiIdByNameFromList(str);
		    	
		    	((MainActivity) getActivity()).setCityDescFront(true);
		    	
		    	// Pops the top back-stack entry, then places CityDescFragment in
		    	// fragment_container with the id under "poi" and adds a new back-stack entry.
		    	getFragmentManager().popBackStack();
		    	
		    	FragmentTransaction fr = getFragmentManager().beginTransaction();
				
				CityDescFragment mf = CityDescFragment.newInstance();
				
				Bundle args = new Bundle();
				args.putInt("poi", poi);
				mf.setArguments(args);
				
				fr.replace(R.id.fragment_container, mf);
				fr.addToBackStack( null );
				
				fr.commit();
				
			}
		});
        
        // first camera change positions the map, then the zoom listener takes over
        getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){

			@Override
			public void onCameraChange(
					CameraPosition cameraPosition) {
				
		    	// If currentDB does not contain "novi", the camera fits all markers, or stays put
		    	// when cu is null. Otherwise it centres on a fixed point at MIN_ZOOM.
		    	if(!currentDB.contains("novi")) {
		    		if(cu != null)
		    			getMap().moveCamera(cu);
		    	} else
		    		getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.254392, 19.853866), MIN_ZOOM));
		        // Replacing itself makes this listener run once; later camera changes go to the
		        // zoom clamp.
		        getMap().setOnCameraChangeListener(getCameraChangeListener());
		    
				
			}});

        // mCallback is set in onAttach; the host may receive a null cu when no places loaded.
        if(mCallback!=null)
        	mCallback.onMapReady(getMap(), cu);

        return view;
    }
    
    public static float convertDpToPixel(float dp, Context context){
              Resources resources = context.getResources();
              DisplayMetrics metrics = resources.getDisplayMetrics();
              // 160 dpi is the baseline density, so 50 dp at 480 dpi is 50 * 3 = 150 px.
              float px = dp * (metrics.densityDpi / 160f);
              return px;
    }
    
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: 150 px at 480 dpi gives 50 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
	}
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Offline, every zoom change is clamped to 12..16: at 17.2 the camera animates to 16, and at
	 * 11 it animates to 12. Online it only logs the zoom and records it.
	 */
	public GoogleMap.OnCameraChangeListener getCameraChangeListener()
	{
	    return new GoogleMap.OnCameraChangeListener() {
	        @Override
	        public void onCameraChange(CameraPosition position) {
	        	Log.d("Zoom", "Zoom: " + position.zoom);

	        	// offline tiles only exist for zoom levels 12 to 16
	        	if(previousZoomLevel!=position.zoom && !CheckConnectivity.isOnline(getActivity())){
	        		isZooming = true;

	        		if(position.zoom > 16){
	        			getMap().animateCamera(CameraUpdateFactory.zoomTo(16));
	        		}else if(position.zoom < 12){
	        			getMap().animateCamera(CameraUpdateFactory.zoomTo(12));
	                }
	        	}
	            // Recorded on every call, so a pan that keeps the same zoom skips the connectivity
	            // check.
	            previousZoomLevel = position.zoom;
	        }
	    };
	}
    
	@Override
	public void onCameraChange(CameraPosition position) {
        System.out.println("Map zoom is: " + position.zoom);
		
	}

}
