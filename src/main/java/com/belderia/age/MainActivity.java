package com.belderia.age;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.metaio.sdk.MetaioDebug;
import com.metaio.tools.io.AssetsManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements the map fragment callback so the GoogleMap instance is handed back here once it is
 * ready.
 */
public class MainActivity extends SherlockFragmentActivity implements
		MyMapFragment.OnGoogleMapFragmentListener {

	/**
	 * Holds only POIs whose lead column is null, sorted by ascending distance; the adapter holds
	 * this same list instance, so a row position indexes straight into it.
	 */
	ArrayList<PlaceNode> places = new ArrayList<PlaceNode>();

	private DisplayImageOptions options;
	/**
	 * Receives the id of the last POI row with a non-null lead during readCityPlaces.
	 */
	private int cityDescId;
	protected static final String EXTRAS_KEY_ACTIVITY_ARCHITECT_WORLD_URL = "activityArchitectWorldUrl";

	/**
	 * readCityPlaces reads this tracker's latitude and longitude, so it must be constructed before
	 * that call.
	 */
	private GPSTracker gpsTracker;

	/** Member variables. */
	GoogleMap mMap;
	public static final String MAP = "map";
	public static final String LIST = "list";
	public static final String AR = "ar";
	public static final String CITY = "city";
	/**
	 * Database file name taken from the "currentDB" preference; it is appended to the external
	 * storage path in every helper, and is null if the preference was never written.
	 */
	private String currentDbName;
	/**
	 * At most one of the three front flags is true after any button handler runs; all false means
	 * the list is visible.
	 */
	boolean isMapFront = false;
	boolean isInfoFront = false;
	private boolean isCityDescFront = false;
	ImageView bttnMap, bttnList, bttnAr, bttnInfo;
	SharedPreferences prefs;
	public static final String PREFERENCES_NAME = "cityprefs";
	PlacesListAdapter adapter;
	FragmentManager fm;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Starts the crash-reporting session that onStop closes.
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		setContentView(R.layout.activity_main);

		/**
		 * Extract all assets, overwriting existing files.
		 */
		new AssetsExtracter().execute();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).imageDownloader(
				new SqliteImageDownloader(MainActivity.this)).build();
		// Destroying first lets init take this configuration, whose downloader calls back into
		// this activity, in place of any setup left from an earlier activity instance of the
		// singleton loader.
		ImageLoader.getInstance().destroy();
		ImageLoader.getInstance().init(config);

		// Memory and disk caching are off, so each row's image is read from the database again
		// whenever it is shown; RGB_565 uses two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.transp_stub)
				.showImageOnLoading(R.drawable.transp_bg)
				.showImageForEmptyUri(R.drawable.transp_bg)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false)
				.cacheOnDisk(false).displayer(new FadeInBitmapDisplayer(100))
				.build();

		prefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		currentDbName = prefs.getString("currentDB", null);

		listView = (ListView) findViewById(R.id.events_list);

		bttnList = (ImageView) findViewById(R.id.button_list);

		bttnList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only when some fragment covers the list; popping the back stack removes it
				// and returns to the list, whose button is then highlighted.
				if (isMapFront || isInfoFront || isCityDescFront) {
					getSupportFragmentManager().popBackStack();
					isMapFront = false;
					isInfoFront = false;
					isCityDescFront = false;
					bttnMap.setImageResource(R.drawable.map);
					bttnMap.setBackgroundColor(Color.parseColor("#F9F9F9"));
					bttnAr.setImageResource(R.drawable.ar);
					bttnAr.setBackgroundColor(Color.parseColor("#F9F9F9"));
					bttnList.setImageResource(R.drawable.list_sel);
					bttnList.setBackgroundColor(Color.parseColor("#DFDFDF"));
					bttnInfo.setImageResource(R.drawable.info);
					bttnInfo.setBackgroundColor(Color.parseColor("#F9F9F9"));
				}
			}
		});
		bttnInfo = (ImageView) findViewById(R.id.button_info);
		bttnInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Popping before pushing keeps a single fragment above the list rather than
				// stacking them.
				if (!isInfoFront) {

					getSupportFragmentManager().popBackStack();

					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();

					AboutCityFragment mf = new AboutCityFragment();

					transaction.replace(R.id.fragment_container, mf);
					transaction.addToBackStack(null);
					// Commit the transaction
					transaction.commit();
					isMapFront = false;
					isInfoFront = true;
					isCityDescFront = false;
					bttnMap.setImageResource(R.drawable.map);
					bttnMap.setBackgroundColor(Color.parseColor("#F9F9F9"));
					bttnAr.setImageResource(R.drawable.ar);
					bttnAr.setBackgroundColor(Color.parseColor("#F9F9F9"));
					bttnList.setImageResource(R.drawable.list);
					bttnList.setBackgroundColor(Color.parseColor("#F9F9F9"));
					bttnInfo.setImageResource(R.drawable.info_sel);
					bttnInfo.setBackgroundColor(Color.parseColor("#DFDFDF"));
				}

			}
		});

		bttnMap = (ImageView) findViewById(R.id.button_map);
		bttnMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Popping before pushing keeps a single fragment above the list rather than
				// stacking them.
				if (!isMapFront) {

					getSupportFragmentManager().popBackStack();
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();

					MyMapFragment mf = MyMapFragment.newInstance();
					// The map fragment needs the same database file name the list was read from.
					mf.setMapDb(currentDbName);
					transaction.replace(R.id.fragment_container, mf);
					transaction.addToBackStack(null);
					// Commit the transaction
					transaction.commit();

					isMapFront = true;
					isInfoFront = false;
					isCityDescFront = false;
					bttnMap.setImageResource(R.drawable.map_sel);
					bttnMap.setBackgroundColor(Color.parseColor("#DFDFDF"));
					bttnAr.setImageResource(R.drawable.ar);
					bttnAr.setBackgroundColor(Color.parseColor("#F9F9F9"));
					bttnList.setImageResource(R.drawable.list);
					bttnList.setBackgroundColor(Color.parseColor("#F9F9F9"));
					bttnInfo.setImageResource(R.drawable.info);
					bttnInfo.setBackgroundColor(Color.parseColor("#F9F9F9"));

				}

			}
		});
		// Hardware features are checked once here and captured by the AR click handler.
		final PackageManager PM = getPackageManager();
		final boolean gps = PM
				.hasSystemFeature("android.hardware.location.gps");
		final boolean acc = PM
				.hasSystemFeature("android.hardware.sensor.accelerometer");
		bttnAr = (ImageView) findViewById(R.id.button_ar);
		bttnAr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// AR starts only when both GPS and accelerometer exist; a toast is shown only for
				// a missing accelerometer.
				if (!gps || !acc) {
					if (!acc) {
						Toast.makeText(
								getApplicationContext(),
								"Your phone does not have accelerometer so AR can't work properly.",
								Toast.LENGTH_LONG).show();
					}

				} else {
					final Intent mix = new Intent(MainActivity.this,
							TutorialLocationBasedAR.class);
					startActivity(mix);
				}

			}
		});

		// Depends on prefs and currentDbName, which are set just above.
		getCityInfoPoiID();

		gpsTracker = new GPSTracker(this);
		String latitude = null;
		String longitude = null;
		// check if GPS enabled
		if (gpsTracker.canGetLocation()) {

			latitude = String.valueOf(gpsTracker.latitude);
			longitude = String.valueOf(gpsTracker.longitude);

		} else {
			// can't get location
			// GPS or Network is not enabled
			// Ask user to enable GPS/network in settings
			gpsTracker.showSettingsAlert();
		}

		// Must follow the tracker setup because distances are computed against the tracker's
		// coordinates.
		readCityPlaces();
		adapter = new PlacesListAdapter(this, places);

		// Binding resources Array to ListAdapter
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the sorted places list, and that POI's number is passed to
				// the detail fragment as the "poi" argument; the button highlights are left
				// unchanged.
				isCityDescFront = true;
				getSupportFragmentManager().popBackStack();
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				CityDescFragment mf = CityDescFragment.newInstance();
				Bundle args = new Bundle();
				args.putInt("poi", places.get(position).getNumber());
				mf.setArguments(args);
				transaction.replace(R.id.fragment_container, mf);
				transaction.addToBackStack(null);
				// Commit the transaction
				transaction.commit();

				isMapFront = false;
				isInfoFront = false;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public boolean isInfoFront() {
		return isInfoFront;
	}

	public void setInfoFront(boolean isInfoFront) {
		this.isInfoFront = isInfoFront;
	}

	public boolean isMapFront() {
		return isMapFront;
	}

	public void setMapFront(boolean isMapFront) {
		this.isMapFront = isMapFront;
	}

	@Override
	protected void onStop() {
		super.onStop();
		BugSenseHandler.closeSession(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	/**
	 * Appends one PlaceNode per listable row of the poi table to places, with its straight-line
	 * distance in metres from the tracker's position, then sorts by that distance.
	 */
	public void readCityPlaces() {

		Cursor c = null;
		SQLiteDatabase database = null;

		try {

			String pathToSDCard = Environment.getExternalStorageDirectory()
					.toString()
					+ "/age/"
					+ currentDbName;

			database = SQLiteDatabase
					.openDatabase(pathToSDCard, null, SQLiteDatabase.OPEN_READWRITE);
			String[] projection = { "name",
					"desc", "_id", "latitude", "longitude", "lead" };

			c = database.query("poi", // The table to query
					projection, // The columns to return
					null, // The columns for the WHERE clause
					null, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
					);
			while (c.moveToNext()) {
				String name = c.getString(0);
				String desc = c.getString(1);
				int id = c.getInt(2);
				String lat = c.getString(3);
				String lon = c.getString(4);

				String lead = c.getString(5);

				// Coordinates may be stored with a decimal comma, e.g. "45,25" becomes "45.25" so
				// that parseDouble accepts it.
				lat = lat.replace(",", ".");
				lon = lon.replace(",", ".");
				double dlat = Double.parseDouble(lat);
				double dlon = Double.parseDouble(lon);
				float dis[] = new float[3];
				// dis[0] receives the distance in metres between the POI and the device.
				Location.distanceBetween(dlat, dlon, gpsTracker.latitude,
						gpsTracker.longitude, dis);
				// A row with a lead value describes the city itself: it is kept out of the list,
				// and only its id is remembered.
				if (lead == null) {
					places.add(new PlaceNode(id, name, dis[0]));
				} else {
					cityDescId = id;
				}
				System.out.println("name:" + name);
				System.out.println("desc:" + desc);
				System.out.println("_id:" + id);
				System.out.println("distance:" + dis[0]);

			}
			// Ascending order, so the nearest place is at position 0.
			Collections.sort(places, new DistanceComparator());
		} catch (Exception e) {
			// Any failure, such as a missing file or a null coordinate, stops the loop; rows added
			// so far stay in places unsorted.
			System.out.println("greska " + e.toString());
		} finally {
			close(c, database); // Use the close method
		}
	}

	/**
	 * Spherical law of cosines: the central angle in degrees times 60 nautical miles per degree
	 * times 1.1515 gives statute miles, so one degree of arc gives about 69.09 miles.
	 */
	private double distance(double lat1, double lon1, double lat2, double lon2) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
				+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
				* Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		return (dist);
	}

	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

	/**
	 * Either argument may be null, which lets the helpers pass null for a cursor that was never
	 * opened or a database they do not own.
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
	 * Iterates over the type-0 resources for poi_id; each blob is read but not returned.
	 */
	public void getPlaceImages(int poi_id) {

		SQLiteDatabase database = null;
		Cursor c = null;

		try {
			String pathToSDCard = Environment.getExternalStorageDirectory()
					.toString()
					+ "/age/"
					+ currentDbName;
			database = SQLiteDatabase
					.openDatabase(pathToSDCard, null, SQLiteDatabase.OPEN_READWRITE);

			// type = 0 restricts the result to image resources as this method uses them; the id is
			// concatenated directly into the selection.
			c = database.query("resources", // The table to query
					new String[] { "_id", "data" }, // The columns to return
					"poi_id =" + poi_id + " and type = " + 0, // The columns
																// for the
																// WHERE clause
					null, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
					);
			while (c.moveToNext()) {
				int id = c.getInt(0);
				byte[] bitmapdata = c.getBlob(1);
				System.out.println("id " + id);
			}

		} catch (Exception e) {
			System.out.println("greska " + e);
		} finally {
			close(c, database); // Use the close method
		}

	}

	/**
	 * Writes the id of the POI with a non-null lead into preferences as "currentPoiInfoId".
	 */
	public void getCityInfoPoiID() {

		SQLiteDatabase database = null;
		Cursor c = null;

		try {
			String pathToSDCard = Environment.getExternalStorageDirectory()
					.toString()
					+ "/age/"
					+ currentDbName;
			database = SQLiteDatabase
					.openDatabase(pathToSDCard, null, SQLiteDatabase.OPEN_READWRITE);

			int id = 0;
			c = database.query("poi", // The table to query
					new String[] { "_id" }, // The columns to return
					"lead IS NOT NULL", // The columns for the WHERE clause
					null, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
					);
			// With several matching rows the last one wins; with none, 0 is stored.
			while (c.moveToNext()) {
				id = c.getInt(0);
				System.out.println("id " + id);
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("currentPoiInfoId", id);
			editor.commit();

		} catch (Exception e) {
			System.out.println("greska " + e);
		} finally {
			close(c, database); // Use the close method
		}

	}

	/**
	 * Uses a database the caller has already opened and leaves it open, closing only its own
	 * cursor.
	 */
	public void getFirstPlaceImage(SQLiteDatabase database, int poi_id) {

		Cursor c = null;

		try {

			c = database.query("resources", // The table to query
					new String[] { "_id", "data" }, // The columns to return
					"poi_id =" + poi_id + " and type = " + 0, // The columns
																// for the
																// WHERE clause
					null, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
					);
			// On an empty result moveToFirst returns false and getInt throws, which the catch
			// reports.
			c.moveToFirst();
			int id = c.getInt(0);
			byte[] bitmapdata = c.getBlob(1);

			System.out.println("id " + id);

		} catch (Exception e) {
			System.out.println("greska " + e);
		} finally {
			close(c, null); // the caller's database stays open
		}

	}

	/**
	 * Decodes the first type-0 image blob of the given POI into a Bitmap, or returns null when
	 * there is no row or the query fails.
	 */
	public Bitmap getFirstPlaceImage(String poi_id) {
		SQLiteDatabase database = null;
		Cursor c = null;

		try {
			String pathToSDCard = Environment.getExternalStorageDirectory()
					.toString()
					+ "/age/"
					+ currentDbName;

			database = SQLiteDatabase
					.openDatabase(pathToSDCard, null, SQLiteDatabase.OPEN_READWRITE);

			c = database.query("resources", // The table to query
					new String[] { "_id", "data" }, // The columns to return
					"poi_id =" + poi_id + " and type = " + 0, // The columns
																// for the
																// WHERE clause
					null, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
					);
			c.moveToFirst();
			int id = c.getInt(0);
			byte[] bitmapdata = c.getBlob(1);
			Bitmap mapFlag = BitmapFactory.decodeByteArray(bitmapdata, 0,
					bitmapdata.length);

			System.out.println("id " + id);
			return mapFlag;

		} catch (Exception e) {
			System.out.println("greska " + e);
			return null;
		} finally {
			close(c, database); // Use the close method
		}

	}

	/**
	 * Returns the raw first type-0 image blob for the POI, or null when there is none; the image
	 * downloader turns that null into an IOException.
	 */
	public byte[] getFirstPlaceImageBytes(String poi_id) {
		SQLiteDatabase database = null;
		Cursor c = null;
		byte[] bitmapdata = null;

		try {
			String pathToSDCard = Environment.getExternalStorageDirectory()
					.toString()
					+ "/age/"
					+ currentDbName;

			database = SQLiteDatabase
					.openDatabase(pathToSDCard, null, SQLiteDatabase.OPEN_READWRITE);

			c = database.query("resources", // The table to query
					new String[] { "_id", "data" }, // The columns to return
					"poi_id =" + poi_id + " and type = " + 0, // The columns
																// for the
																// WHERE clause
					null, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null // The sort order
					);
			c.moveToFirst();
			int id = c.getInt(0);
			bitmapdata = c.getBlob(1);

		} catch (Exception e) {
			System.out.println("greska " + e);
		} finally {
			close(c, database); // Use the close method
		}
		return bitmapdata;
	}

	/**
	 * Always reports the navigation item as not handled.
	 */
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {

		return false;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// The branch is chosen by comparing the item's title with fixed English strings.
		String m = (String) item.getTitle();

		System.out.println(item.getTitle());

		// Unlike the Map button, this path pushes without popping first, and it leaves the button
		// highlights unchanged.
		if (m.equals("Map")) {
			if (!isMapFront) {
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				MyMapFragment mf = MyMapFragment.newInstance();
				mf.setMapDb(currentDbName);
				transaction.replace(R.id.fragment_container, mf);
				transaction.addToBackStack(null);
				// Commit the transaction
				transaction.commit();

				isMapFront = true;

			}
		} else if (m.equals("List")) {
			// Returns to the list only from the map; the other fragments are not popped here.
			if (isMapFront) {
				getSupportFragmentManager().popBackStack();
				isMapFront = false;
			}
		} else if (m.equals("Camera")) {
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		// super pops the top fragment first, and then the flags and buttons are reset to show the
		// list as current.
		super.onBackPressed();
		if (isMapFront || isInfoFront || isCityDescFront) {
			isMapFront = false;
			isInfoFront = false;
			isCityDescFront = false;
			bttnMap.setImageResource(R.drawable.map);
			bttnMap.setBackgroundColor(Color.parseColor("#F9F9F9"));
			bttnAr.setImageResource(R.drawable.ar);
			bttnAr.setBackgroundColor(Color.parseColor("#F9F9F9"));
			bttnList.setImageResource(R.drawable.list_sel);
			bttnList.setBackgroundColor(Color.parseColor("#DFDFDF"));
			bttnInfo.setImageResource(R.drawable.info);
			bttnInfo.setBackgroundColor(Color.parseColor("#F9F9F9"));
		}
	}

	/**
	 * Binds places to list rows: title, a coarse distance label and an image loaded asynchronously
	 * from the database.
	 */
	public class PlacesListAdapter extends BaseAdapter {

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		Context context;
		/**
		 * Points at the activity's places list, not a copy.
		 */
		ArrayList<PlaceNode> elements;

		public PlacesListAdapter(Context context, ArrayList<PlaceNode> items) {
			this.context = context;
			this.elements = items;
		}

		/** Setters and getters */
		public ArrayList<PlaceNode> getElements() {
			return elements;
		}

		public void setElements(ArrayList<PlaceNode> elements) {
			this.elements = elements;
		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return (elements.get(position));
		}

		@Override
		public long getItemId(int position) {
			return (position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ViewHolder vholder;
			// A recycled row already carries its ViewHolder in its tag, so views are looked up
			// only when a row is inflated.
			if (v == null) {
				LayoutInflater vi = getLayoutInflater();
				v = vi.inflate(R.layout.list_row, null);
				vholder = new ViewHolder();
				vholder.title = (TextView) v.findViewById(R.id.title);
				vholder.icon = (ImageView) v.findViewById(R.id.event_image);
				vholder.dist = (TextView) v.findViewById(R.id.dist);

				v.setTag(vholder);
			} else {
				vholder = (ViewHolder) v.getTag();
			}

			vholder.title.setText(elements.get(position).getTitle());
			// Distances fall into buckets by upper bound, e.g. 450 m shows "<1km" and 5000 m shows
			// ">5km".
			if (elements.get(position).getDistance() < 100) {
				vholder.dist.setText("<100m");
			} else if (elements.get(position).getDistance() < 1000) {
				vholder.dist.setText("<1km");
			} else if (elements.get(position).getDistance() < 5000) {
				vholder.dist.setText("<5km");
			} else {
				vholder.dist.setText(">5km");
			}
			System.out.println("blaki " + elements.get(position).getNumber());

			ImageLoader.getInstance()
					.displayImage("db://" + elements.get(position).getNumber(),
							vholder.icon, options, animateFirstListener);

			return (v);
		}
	}

	/**
	 * Caches a row's child views so getView skips findViewById on reuse.
	 */
	static class ViewHolder {
		TextView title;
		ImageView icon;
		TextView dist;
		int position;
	}

	public class DistanceComparator implements Comparator<PlaceNode> {

		@Override
		public int compare(PlaceNode o1, PlaceNode o2) {
			// Returns -1, 0 or 1 by comparing distances, which gives an ascending sort by
			// distance.
			return o1.getDistance() < o2.getDistance() ? -1 : o1.getDistance() == o2
					.getDistance() ? 0 : 1;
		}

	}

	@Override
	public void onMapReady(GoogleMap map, CameraUpdate update) {
		mMap = map;
	}

	public boolean isCityDescFront() {
		return isCityDescFront;
	}

	public void setCityDescFront(boolean isCityDescFront) {
		this.isCityDescFront = isCityDescFront;
	}

	/**
	 * This class extracts all assets in a background thread while showing a
	 * progress dialog.
	 */
	private class AssetsExtracter extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * Shown in onPreExecute and dismissed in onPostExecute on the UI thread.
		 */
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MainActivity.this);
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			// Extract all assets and overwrite existing files
			try {
				// true asks the extractor to overwrite files that already exist.
				AssetsManager.extractAllAssets(getApplicationContext(), true);
			} catch (IOException e) {
				MetaioDebug.printStackTrace(Log.ERROR, e);
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The dialog is dismissed whether extraction succeeded or failed.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

		}
	}

	/**
	 * Fades an image in only the first time its URI finishes loading.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every listener and persists for the life of the process; the
		 * synchronized wrapper serializes access from different threads.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A URI loaded again, such as a row scrolled back into view, is shown without the
				// 500 ms fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	public class SqliteImageDownloader extends BaseImageDownloader {
		private static final String DB_URI_PREFIX = "db://";
		private static final String SCHEME_DB = "db";

		public SqliteImageDownloader(Context context) {
			super(context);
		}

		@Override
		protected InputStream getStreamFromOtherSource(String imageUri,
				Object extra) throws IOException {
			InputStream stream;

			if (imageUri.startsWith(DB_URI_PREFIX)) {
				String path = imageUri.substring(DB_URI_PREFIX.length());
				byte[] imageData = getFirstPlaceImageBytes(path);
				// Throwing makes the loader report a failed load instead of decoding an empty
				// stream.
				if (imageData == null) {
					throw new IOException("No image for poi " + path);
				}
				stream = new ByteArrayInputStream(imageData);

			} else {
				// Any other scheme is handled by the base downloader.
				stream = super.getStreamFromOtherSource(imageUri, extra);
			}

			return stream;
		}
	}

}
