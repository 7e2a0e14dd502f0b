/*
 * Lists the cities for the chosen language and lets the user download a city's database file into
 * the "age" folder on external storage, delete it, or open a downloaded one in MainActivity. On
 * every resume it reads the installed-database list and the cached cities list from the
 * "cityprefs" preferences, falling back to the bundled cities.json asset. When the device is
 * online it refetches the list on a background task and stores the body first; parseCitiesJSON
 * then rebuilds citiesList and sets a new adapter. The adapter asks isCityDownloaded for each row
 * to choose between a download button and a delete button. The download task and the delete dialog
 * both update the "dbListJSON" preference, and a successful download also sets "currentDB" before
 * MainActivity starts.
 */
package com.belderia.age;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitySelectPrefsListView extends Activity {

	public static final String CITIES_URL = "http://cities-host.example/age/cities.json";
	/**
	 * Backing list for CitiesListAdapter; parseCitiesJSON clears and refills it with only the
	 * cities whose language equals selectedLang.
	 */
	private ArrayList<CityOBject> citiesList = new ArrayList<CityOBject>();
	private Handler mHandler = new Handler();
	/**
	 * Written by getCitiesJSON on the background thread and read in
	 * GetCitiesJSONTask.onPostExecute and parseCitiesJSON on the UI thread; -1 marks a request
	 * that threw.
	 */
	private int responseCode;
	/**
	 * JSON text of the cities list currently in use: the stored download if there is one,
	 * otherwise the asset copy loaded in onResume.
	 */
	private String currentCitiesList;
	private String currentDbList;

	SharedPreferences prefs;
	String selectedLang;
	JSONObject citiesJSON = null;
	/**
	 * Parsed form of the "dbListJSON" preference, an object holding a "dbArray" of {dbName,
	 * dbVersion} entries; it stays null until onResume finds a stored list longer than 2
	 * characters.
	 */
	JSONObject installedDbJSON = null;
	private ListView myCitiesList;
	public static final String PREFERENCES_NAME = "cityprefs";	
	private String currentCityName = "";
	
	LinearLayout container;	
	/**
	 * Gives the drawable bounds equal to its intrinsic size, so it draws at its natural size when
	 * used as a dialog icon.
	 */
	public static Drawable getMyMarker(Context cont,int resource)
	{
		Drawable mark = cont.getResources().getDrawable(resource);
		mark.setBounds(0, 0, mark.getIntrinsicWidth(), mark.getIntrinsicHeight());		
		return mark;
	}

	
	/**
	 * Shows a confirm dialog for one city; path is the city's dblink, resolved under the "age"
	 * folder on external storage. Any exception while building the dialog is only printed.
	 */
	public void showDeleteDialogBox(String title, String message,Context c,final String path,String imgUri)
	{
		
		try
		{
			AlertDialog.Builder myBuilder =new AlertDialog.Builder(c);

			
            Drawable img = getMyMarker(c, R.drawable.delete);
			
			myBuilder.setIcon(img);
			myBuilder.setTitle(title);
			myBuilder.setMessage(message+"\n");
			
			myBuilder.setNegativeButton("Cancel",null);
			
			myBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The database file, its "-journal" companion and the folder that must contain
					// both.
					File db = new File(Environment.getExternalStorageDirectory().toString()
							+ "/age/" + path);
					File db2 = new File(Environment.getExternalStorageDirectory().toString()
							+ "/age/" + path+"-journal");
					File dbDir = new File(Environment.getExternalStorageDirectory().toString()
							+ "/age/");
					boolean inDbDir;
					try {
						// Both files must resolve inside the folder; a canonical-path failure
						// counts as outside, which leads to the toast branch.
						inDbDir = isInsideFolder(dbDir, db) && isInsideFolder(dbDir, db2);
					} catch (IOException e) {
						inDbDir = false;
					}
					// The entries are removed from the list before the files are deleted, so the
					// row flips to the download state even if a file delete fails.
					if (inDbDir && db.exists()) {
						deleteCityDBFromJSON(path);
						db.delete();
						db2.delete();
						// Re-parsing the kept list without the response-code check rebuilds the
						// adapter, so the deleted city's row now shows the download button.
						parseCitiesJSON(currentCitiesList, false);
					}
					else
					{
						Toast.makeText(CitySelectPrefsListView.this, "City is not downloaded!", Toast.LENGTH_LONG).show();
					}
				}});
			
			AlertDialog dialog = myBuilder.show();
		}
		catch(Exception ex)
		{
			
			ex.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths, which resolves "..", so a name like "../x" under /sdcard/age
	 * becomes /sdcard/x and fails. The appended separator makes "/sdcard/age2/x" fail against
	 * "/sdcard/age/", and it also rejects the folder itself.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Error dialog with a single Ok button that opens the system Wi-Fi settings screen; the row
	 * click handlers use it when the device is offline.
	 */
	public void showGreskaDialogBox(String title, String message,Context c)
	{
		
		try
		{
			AlertDialog.Builder myBuilder =new AlertDialog.Builder(c);

			
            Drawable img = CheckConnectivity.getMyMarker(c, R.drawable.greska32);
			
			myBuilder.setIcon(img);
			myBuilder.setTitle(title);
			myBuilder.setMessage(message+"\n");
			
			myBuilder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					  startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				}});
			
			AlertDialog dialog = myBuilder.show();
		}
		catch(Exception ex)
		{
			
			ex.printStackTrace();
		}
	}
	
	/**
	 * Asks the user to confirm a large download; only the "Ok" button starts GetDBFromUrlTask for
	 * the given city, and the "Cancel" button just closes the dialog.
	 */
	public void showDataWarningDialogBox(String title, String message,Context c,final CityOBject city)
	{
		
		try
		{
			AlertDialog.Builder myBuilder =new AlertDialog.Builder(c);

			
            Drawable img = CheckConnectivity.getMyMarker(c, R.drawable.greska32);
			
			myBuilder.setIcon(img);
			myBuilder.setTitle(title);
			myBuilder.setMessage(message+"\n");
			
			myBuilder.setPositiveButton("Cancel",null);
			
			myBuilder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					new GetDBFromUrlTask().execute(city);
				}});
			
			AlertDialog dialog = myBuilder.show();
		}
		catch(Exception ex)
		{
			
			ex.printStackTrace();
		}
	}

	/**
	 * Background Async Task to load the cities list by making an HTTP Request
	 * */
	private class GetCitiesJSONTask extends AsyncTask<String, Void, Void> {
		
		/**
		 * Modal dialog that stays up while the list is fetched; onPostExecute closes it before any
		 * parsing.
		 */
		private final ProgressDialog dialog = new ProgressDialog(CitySelectPrefsListView.this);
		// can use UI thread here
		protected void onPreExecute() {
			this.dialog.setMessage("Loading, please wait...");
			this.dialog.show();
		}

		@Override
		protected Void doInBackground(final String... args) {
			// Runs off the UI thread; it only sets responseCode and, on a 200 answer, stores the
			// body under "citiesJSON".
			getCitiesJSON(CITIES_URL);
			return null;
		}

		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// can use UI thread here
		}

		// can use UI thread here
		protected void onPostExecute(final Void unused) {
		    if (this.dialog.isShowing()) {
		            this.dialog.dismiss();
		    }
			this.dialog.cancel();
			// Any code other than 200, including -1 from an exception, falls back to the list
			// already held in currentCitiesList, so the screen still fills from the earlier
			// download or the asset.
			if (responseCode != HttpStatus.SC_OK) {
				Toast.makeText(CitySelectPrefsListView.this, "JSON parsing error..reading the local JSON.", Toast.LENGTH_LONG).show();
				parseCitiesJSON(currentCitiesList,false);
			}
			else
			{
				System.out.println("JSON OK");
				// The fresh body was just written to preferences by getCitiesJSON, so it is read
				// back here before parsing.
				currentCitiesList = prefs.getString("citiesJSON", null);
				parseCitiesJSON(currentCitiesList,true);
			}
		}

	}
	
	/**
	 * Removes every "dbArray" entry whose dbName equals db, whatever its version. Each removal is
	 * written back to "dbListJSON" at once and replaces installedDbJSON. Example: [a, b, a] with
	 * db = a: i=0 removes it, giving [b, a], and the loop rechecks index 0 (b, kept); at i=1 it
	 * removes a, giving [b].
	 */
	public void deleteCityDBFromJSON(String db)
	{
		try {
			JSONArray installedDB = installedDbJSON.getJSONArray("dbArray");
			for (int i = 0; i < installedDB.length(); i++) {
				if (installedDB.getJSONObject(i).getString("dbName").equals(db)) {//isto ime baze
					// Returns a new array, so installedDB must be reassigned and the loop bound
					// follows the shorter array.
					installedDB = removeElementFromJSONArray(installedDB, i);
					JSONObject dbl = new JSONObject();
					dbl.put("dbArray", installedDB);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("dbListJSON", dbl.toString());
					editor.apply();
					installedDbJSON = dbl; //osvezi JSON
					i--; // the next entry now stands at i
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a copy of the array that skips one index, since the org.json array here is rebuilt
	 * rather than edited in place. Example: length 3 and position 1 gives elements 0 and 2; an
	 * out-of-range position returns a full copy.
	 */
	public JSONArray removeElementFromJSONArray(JSONArray jsonArray, int position) {
		JSONArray list = new JSONArray();
		int len = jsonArray.length();
		if (jsonArray != null) {
			for (int i = 0; i < len; i++) {
				if (i != position) {
					try {
						list.put(jsonArray.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return list;
	}

	/**
	 * A city counts as downloaded only if one entry matches both its dblink and its version. A
	 * newer version in the cities list therefore shows the download button again, even though the
	 * old file is still listed.
	 */
	public boolean isCityDownloaded(CityOBject city)
	{
		boolean ret = false;
		if(installedDbJSON!=null)
		{
			try {
				JSONArray installedDB = installedDbJSON.getJSONArray("dbArray");
				for (int i=0; i<installedDB.length(); i++)
				{
					// JSON values are compared with Object.equals, so the stored name and version
					// must be of the same type as the city's strings.
					if (installedDB.getJSONObject(i).get("dbName").equals(city.getDblink()) 
						&& installedDB.getJSONObject(i).get("dbVersion").equals(city.getVersion())) 
					{
						return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		// Ends the crash-reporting session that onCreate started.
		BugSenseHandler.closeSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Preferences and both stored lists are reloaded on every resume, so changes made
		// elsewhere, such as after returning from MainActivity, show up here.
		prefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	    currentDbList = prefs.getString("dbListJSON", null);
		currentCitiesList = prefs.getString("citiesJSON", null);
		try {
			// A length of 2 or less, for example "{}", is treated as no installed list, and
			// installedDbJSON keeps its earlier value.
			if(currentDbList!=null && currentDbList.length()>2)
			{
				installedDbJSON = new JSONObject(currentDbList);
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		currentDbList = prefs.getString("dbListJSON", null);//refresh ako ima
		currentCitiesList = prefs.getString("citiesJSON", null);//refresh ako ima
		
		// With no downloaded list yet, the bundled asset supplies the cities, so the screen can
		// fill even on the first offline start.
		if(currentCitiesList==null)//ako nije download
			currentCitiesList = loadAssetTextAsString(getApplicationContext(), "cities.json");
		
		// When online, the list is refreshed and parsed in GetCitiesJSONTask.onPostExecute; when
		// offline, the held list is parsed directly and the response code is not checked.
		if (CheckConnectivity.isOnline(this)) {
			isOffline = false;
			new GetCitiesJSONTask().execute();
		}
		else
		{
			isOffline = true;
			parseCitiesJSON(currentCitiesList,false);
		}
	}
	
	/**
	 * Reads a text asset, joining lines with '\n' and adding no trailing newline. It returns null
	 * if the asset cannot be opened or read; the error is only logged.
	 */
	private String loadAssetTextAsString(Context context, String name) {
		BufferedReader in = null;
		try {
			StringBuilder buf = new StringBuilder();
			InputStream is = context.getAssets().open(name);
			in = new BufferedReader(new InputStreamReader(is));

			String str;
			boolean isFirst = true;
			// The isFirst flag puts a newline between lines, so "a\nb" is read back as exactly
			// "a\nb".
			while ((str = in.readLine()) != null) {
				if (isFirst)
					isFirst = false;
				else
					buf.append('\n');
				buf.append(str);
			}
			return buf.toString();
		} catch (IOException e) {
			Log.e("PERA", "Error opening asset " + name);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e("PERA", "Error closing asset " + name);
				}
			}
		}

		return null;
	}

	

	
	/**
	 * Set in onResume from the connectivity check at the time of each resume.
	 */
	private boolean isOffline=false;
	DisplayImageOptions options;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flag are applied before setContentView, which Android
		// requires for requestWindowFeature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);

		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		setContentView(R.layout.city_select_list);
		
		// Image loader configuration: an unbounded disk cache in the app cache directory, and one
		// cached size per image in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
        .diskCache(new UnlimitedDiscCache(getCacheDir()))
	
        .denyCacheImageMultipleSizesInMemory()
        .build();
		
	
		
		// The shared ImageLoader is destroyed first, so that init applies this configuration
		// instead of keeping one set up earlier.
		if (ImageLoader.getInstance() != null) {			
			ImageLoader.getInstance().destroy();
		}
		
		if (ImageLoader.getInstance() != null) {
			ImageLoader.getInstance().init(config);
		}
		
		// Display options for every row image: a transparent placeholder while loading or when the
		// URI is empty, RGB_565 bitmaps at 2 bytes per pixel, and both memory and disk caching.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.transp_bg)
		.showImageForEmptyUri(R.drawable.transp_bg)
		.bitmapConfig(Bitmap.Config.RGB_565)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .build();
	
		// The "lang" extra filters the cities in parseCitiesJSON, so the starting intent must
		// carry it.
		selectedLang = getIntent().getExtras().getString("lang");
		
		container = (LinearLayout) findViewById(R.id.container);
		
		myCitiesList = (ListView) findViewById(R.id.cities_list);
	}

	/**
	 * Holds one row's views, found once per inflated row and kept in the row's tag, so recycled
	 * rows skip findViewById.
	 */
	static class MyCityViewHolder {
		RelativeLayout city;
		TextView txtCity;
		ImageView flag;
		ImageButton saveCity;
		ImageButton delCity;
		ImageView blueBg;		
	}

	/**
	 * Adapter that reads citiesList directly; parseCitiesJSON sets a fresh instance after each
	 * rebuild instead of notifying an existing one.
	 */
	public class CitiesListAdapter extends BaseAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		@Override
		public int getCount() {
			return citiesList.size();
		}

		@Override
		public Object getItem(int position) {
			return citiesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyCityViewHolder holder;
			// The city is fetched before the view is recycled, so the listeners below capture this
			// position's city.
			final CityOBject city = citiesList.get(position);
			// Rows are inflated only when no recycled view is given; otherwise the holder comes
			// back from the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_city, parent, false);
				holder = new MyCityViewHolder();
				holder.delCity = (ImageButton) convertView
						.findViewById(R.id.delCityButton);
				holder.txtCity = (TextView) convertView
						.findViewById(R.id.cityTxt);
				holder.flag = (ImageView) convertView.findViewById(R.id.cityImage);
				holder.saveCity = (ImageButton) convertView
						.findViewById(R.id.saveCityButton);

				holder.blueBg = (ImageView) convertView
						.findViewById(R.id.blueBg);
				convertView.setTag(holder);
			} else
				holder = (MyCityViewHolder) convertView.getTag();
			holder.txtCity.setText(city.getCityNameCurrLang());

			// Listeners are set again on every bind, because a recycled row would otherwise act on
			// the city it showed before.
			holder.delCity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					showDeleteDialogBox("Delete city?", "Are you sure you want to delete the city?", CitySelectPrefsListView.this, city.getDblink(),city.getPicOff());
					
				}
			});

			// If the city is downloaded, its dblink is stored as "currentDB" and MainActivity
			// starts. Otherwise the user gets the download warning when online, or the Wi-Fi error
			// dialog when offline.
			holder.saveCity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					currentCityName = city.getCityName();
					
					if(isCityDownloaded(city))
					{
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("currentDB", city.getDblink());
						editor.apply();
						Intent i = new Intent(CitySelectPrefsListView.this,
								MainActivity.class);
						startActivity(i);
					}					
					else 
					{
						if (CheckConnectivity.isOnline(CitySelectPrefsListView.this)) {
							showDataWarningDialogBox("3G or WiFi?", "Big file to download so please check if you are connected to WiFi!", CitySelectPrefsListView.this, city);
						} else {
							showGreskaDialogBox("Internet?", "Turn on WiFi please.", CitySelectPrefsListView.this);
						}
					}
					
				}
			});

			
			// A tap on the row itself does the same as the save button.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					currentCityName = city.getCityName();
					if(isCityDownloaded(city))
					{
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("currentDB", city.getDblink());
						editor.apply();
						Intent i = new Intent(CitySelectPrefsListView.this,
								MainActivity.class);
						startActivity(i);
					}
					else
					{
						if (CheckConnectivity.isOnline(CitySelectPrefsListView.this)) {
							showDataWarningDialogBox("3G or WiFi?", "Big file to download so please check if you connected to WiFi!", CitySelectPrefsListView.this, city);
						} else {
							showGreskaDialogBox("Internet?", "Turn on WiFi please.", CitySelectPrefsListView.this);
						}
					}
					
				}
			});
			
			// isCityDownloaded is evaluated again for every bind, so the row state follows
			// installedDbJSON as it was at the last resume or delete.
			if (!isCityDownloaded(city))
			{					
				if (ImageLoader.getInstance() != null) {
					ImageLoader.getInstance().displayImage("drawable://"+getCity(city.getCityName(),true), holder.flag, options, animateFirstListener);
				}
				convertView.setClickable(true);
				holder.saveCity.setVisibility(View.VISIBLE);
				holder.delCity.setVisibility(View.GONE);
				holder.blueBg.setBackgroundColor(Color.BLACK);
			}
			else
			{
					
					// Downloaded: getCity(name, false) picks the resource without the bw suffix,
					// the delete button replaces the save button, and the background gets a fixed
					// color.
					if (ImageLoader.getInstance() != null) {
						ImageLoader.getInstance().displayImage("drawable://"+getCity(city.getCityName(),false), holder.flag, options, animateFirstListener);
					}
					holder.delCity.setVisibility(View.VISIBLE);
					holder.saveCity.setVisibility(View.GONE);
					holder.blueBg.setBackgroundColor(Color.parseColor("#0990BA"));

			}

			return convertView;
			
		}

	}

	/**
	 * One entry of the "cities" array; dblink is both the download path under Constants.base_url
	 * and the file name under the "age" folder.
	 */
	public class CityOBject {

		public String getPicOn() {
			return picOn;
		}

		public void setPicOn(String picOn) {
			this.picOn = picOn;
		}

		public String getPicOff() {
			return picOff;
		}

		public void setPicOff(String picOff) {
			this.picOff = picOff;
		}

		private String cityName;
		private String language;
		private String cityNameCurrLang;
		private String version;
		private String dblink;
		private boolean disable;
		private String picOn;
		private String picOff;
		
		public String getDblink() {
			return dblink;
		}

		public void setDblink(String dblink) {
			this.dblink = dblink;
		}

		public CityOBject(String cityName, String language,
				String cityNameCurrLang, String version, String dblink, boolean disable, String picOn, String picOff) {
			super();
			this.cityName = cityName;
			this.language = language;
			this.cityNameCurrLang = cityNameCurrLang;
			this.version = version;
			this.dblink = dblink;
			this.disable = disable;
			// Only the constructor adds the Constants.base_url prefix to picOn and picOff; the
			// setters store their arguments unchanged.
			this.picOn = Constants.base_url+picOn;
			this.picOff = Constants.base_url+picOff;
		}

		public boolean isDisable() {
			return disable;
		}

		public void setDisable(boolean disable) {
			this.disable = disable;
		}

		public String getCityName() {
			return cityName;
		}

		public void setCityName(String cityName) {
			this.cityName = cityName;
		}

		public String getLanguage() {
			return language;
		}

		public void setLanguage(String language) {
			this.language = language;
		}

		public String getCityNameCurrLang() {
			return cityNameCurrLang;
		}

		public void setCityNameCurrLang(String cityNameCurrLang) {
			this.cityNameCurrLang = cityNameCurrLang;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

	}

	/**
	 * Managed dialog for id 0, opened by showDialog(0) and closed by dismissDialog(0) in
	 * GetDBFromUrlTask. It is a horizontal 0 to 100 bar that the user cannot cancel.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case 0:
				// Kept in pDialog so that onProgressUpdate can set the bar's percentage.
				pDialog = new ProgressDialog(this);
				pDialog.setMessage("Downloading city data. Please wait while download is finished...");
				pDialog.setIndeterminate(false);
				pDialog.setMax(100);
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pDialog.setCancelable(false);
				pDialog.show();
				dialog = pDialog;
			break;
		}
	return dialog;
	}
	
	
	private ProgressDialog pDialog;
	/**
	 * Set by GetDBFromUrlTask on its background thread and read in its onPostExecute to choose
	 * between the success and failure paths.
	 */
	public boolean isDownloadFinished = false;
	/**
	 * Background Async Task to download file
	 * */
	private class GetDBFromUrlTask extends AsyncTask<CityOBject, String, CityOBject> {

		
		/**
	     * Before starting background thread
	     * Show Progress Bar Dialog
	     * */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Shows the progress dialog on the UI thread before the download begins.
	        showDialog(0);
	    }
	    
	    /**
	     * Downloading file in background thread
	     * */
	    @Override
	    protected CityOBject doInBackground(CityOBject... args) {
	        int count;
	        try {
	            File dir = new File(Environment.getExternalStorageDirectory().toString()
						+ "/age/");
	            File dbFile = new File(dir, args[0].getDblink());
	            // The target path is checked before any network access; a dblink that resolves
	            // outside the folder throws, which leads to the failure path.
	            if (!isInsideFolder(dir, dbFile)) {
	                throw new IOException("Invalid database name: " + args[0].getDblink());
	            }
	            // Downloads from Constants.base_url plus dblink; the connection's content length
	            // is used as the divisor for progress.
	            URL url = new URL(Constants.base_url+args[0].getDblink());
	            URLConnection conection = url.openConnection();
	            conection.connect();
	            // getting file length
	            int lenghtOfFile = conection.getContentLength();
	
	            // input stream to read file - with 8k buffer
	            InputStream input = new BufferedInputStream(url.openStream(), 8192);
	
	            // Output stream to write file
	    		if(!dir.exists())
	    		{
	    			dir.mkdirs();
	    		}
	            // The folder is created first if missing, and the file is overwritten if it
	            // already exists.
	            OutputStream output = new FileOutputStream(dbFile);
	
	            byte data[] = new byte[1024];
	
	            long total = 0;
	
	            while ((count = input.read(data)) != -1) {
	                // total is a long so that total*100 cannot overflow for large files. Example:
	                // a length of 2,000,000 bytes after 500,000 read publishes "25".
	                total += count;
	                // publishing the progress....
	                // After this onProgressUpdate will be called
	                publishProgress(""+(int)((total*100)/lenghtOfFile));
	
	                // writing data to file
	                output.write(data, 0, count);
	            }
	            // flushing output
	            output.flush();
	
	            // closing streams
	            output.close();
	            input.close();
	
	            // The flag is set only after the whole body has been written and both streams
	            // closed. Any exception clears it and logs the message.
	            isDownloadFinished = true;
	        } catch (Exception e) {
	            Log.e("Error: ", e.getMessage());
	            System.out.println("Error happened while downloading..");
	            isDownloadFinished = false;
	        }
	
	        // The city is returned on both success and failure, so onPostExecute always has its
	        // dblink and version.
	        return args[0];
	    }

	    /**
	     * Updating progress bar
	     * */
	    protected void onProgressUpdate(String... progress) {
	        // setting progress percentage
	        pDialog.setProgress(Integer.parseInt(progress[0]));
	   }

	    /**
	     * After completing background task
	     * Dismiss the progress dialog
	     * **/
	    @Override
	    protected void onPostExecute(CityOBject result) {
	        super.onPostExecute(result);
	        // dismiss the dialog after the file was downloaded
	        
	        dismissDialog(0);
	        	        
	        // On failure only a toast is shown; the list and the preferences stay unchanged.
	        if(isDownloadFinished)
	        {
	        	Toast.makeText(CitySelectPrefsListView.this, "Great, city downloaded!!", Toast.LENGTH_LONG).show();
	        	
	        	try
				{
	        		// Analytics errors are swallowed, so they cannot stop the bookkeeping below.
	        		AnalitikaUtil.sendAnalitica("dblink: "+result.getDblink(), getApplicationContext());
				}
				catch(Exception ee)
				{
				}
        	
	            String currentDbList = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString("dbListJSON", null);
	            // An existing list longer than 2 characters gets the new {dbName, dbVersion}
	            // appended to its "dbArray"; otherwise a new list holding just this entry is
	            // written.
	            if(currentDbList!=null && currentDbList.length()>2)
	            {
	            	JSONObject db = new JSONObject();
	            	try {
						db.put("dbName", result.getDblink());
						db.put("dbVersion", result.getVersion());
					} catch (JSONException e) {
						e.printStackTrace();
					}
	
	            	
	            	JSONObject dblist;
					try {
						dblist = new JSONObject(currentDbList);
		            	dblist.getJSONArray("dbArray").put(db);
		            	SharedPreferences.Editor editor = prefs.edit();
		    			editor.putString("dbListJSON",dblist.toString());
		    			editor.apply();
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
	            else//ako nema
	            {
	            	// Builds {"dbArray":[{dbName, dbVersion}]}, the same shape that
	            	// isCityDownloaded and deleteCityDBFromJSON read.
	            	JSONObject dbListObject = new JSONObject();
	            	JSONArray dbArray=new JSONArray();

	            	JSONObject db = new JSONObject();
	            	try {
						db.put("dbName", result.getDblink());
						db.put("dbVersion", result.getVersion());
						dbArray.put(db);
		            	dbListObject.put("dbArray", dbArray);
					} catch (JSONException e) {
						System.out.println("greska pera");
						e.printStackTrace();
					}

	            	SharedPreferences.Editor editor = prefs.edit();
	    			editor.putString("dbListJSON", dbListObject.toString());
	    			editor.apply();
	            }
	            
            
            
	            // installedDbJSON is not updated here; onResume rebuilds it from the stored list
	            // when this screen shows again. MainActivity gets "firstTime" set to true.
	            SharedPreferences.Editor editor = prefs.edit();
				editor.putString("currentDB", result.getDblink());
				editor.apply();
				Intent i = new Intent(CitySelectPrefsListView.this,
						MainActivity.class);
				i.putExtra("firstTime", true);
				startActivity(i);
	           
	           
		   
	        } else {
	        	
	        	Toast.makeText(CitySelectPrefsListView.this, "Download failed, please try again later!!", Toast.LENGTH_LONG).show();
	        	
	        }
	   }

	}
	
	
	
	
	
	/**
	 * Performs a blocking GET, so it must run off the UI thread, as GetCitiesJSONTask does; its
	 * results reach the rest of the class only through responseCode and the "citiesJSON"
	 * preference.
	 */
	private void getCitiesJSON(String urlToSendRequest) {
		String urlWithParam = urlToSendRequest;

		Log.i("URL", urlWithParam);
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpResponse httpResponse;

		
				HttpGet httpGet = new HttpGet(urlWithParam);
				httpResponse = httpClient.execute(httpGet);
			

			// The status code is stored before the body is read, so the caller still sees it when
			// there is no body.
			responseCode = httpResponse.getStatusLine().getStatusCode();
			String message = httpResponse.getStatusLine().getReasonPhrase();
			System.out.println("Response Code :" + responseCode);
			System.out.println("Response Message :" + message);
			HttpEntity ent = httpResponse.getEntity();
			// Only a 200 answer replaces the kept list; an error body would leave nothing to parse.
			if (ent != null && responseCode == HttpStatus.SC_OK) {
				InputStream instream = ent.getContent();
				String response = convertStreamToString(instream);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("citiesJSON", response);
				editor.apply();
				
				instream.close();
			}

		} catch (Exception ex) {
			// Any failure, such as no connection or a read error, sets -1, which can never equal
			// 200, so the caller falls back to the kept list.
			responseCode = -1;
			Log.i("JSON parsing error!!", "---------------------");
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the whole stream as text and closes it in finally; a read error returns what was read
	 * so far.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, the last included, ends with "\n", so "a" becomes "a\n"; JSON
				// parsing ignores the trailing newline.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Rebuilds citiesList and the adapter from JSON text. With checkResponseCode true and a last
	 * response other than 200, it changes nothing.
	 */
	public void parseCitiesJSON(String json,boolean checkResponseCode) {
		if (responseCode != HttpStatus.SC_OK && checkResponseCode) {
			System.out.println("LOG IN ERROR!!");
		} else {

			JSONObject citiesJSON = null;
			try {
				citiesJSON = new JSONObject(json);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// The list is cleared before the parse result is checked, so text that cannot be
			// parsed empties the backing list without setting a new adapter.
			citiesList.clear();
			if (citiesJSON != null) {
				try {

					// Each city object must have all eight keys; a missing or mistyped one throws,
					// which stops the loop and skips setAdapter.
					JSONArray cities = citiesJSON.getJSONArray("cities");
			
							
					for (int i = 0; i < cities.length(); i++) {
						
						CityOBject lo = new CityOBject(cities.getJSONObject(i)
								.getString("cityName"),cities.getJSONObject(i)
								.getString("language"),cities.getJSONObject(i)
								.getString("CityNameCurrLang"),cities.getJSONObject(i)
										.getString("version"),cities.getJSONObject(i)
												.getString("dbLink"),cities.getJSONObject(i)
												.getBoolean("disable"),cities.getJSONObject(i)
														.getString("picOn"),cities.getJSONObject(i)
																.getString("picOff"));

						// Cities are built for every entry but kept only when "language" equals
						// selectedLang exactly.
						if(selectedLang.equals(cities.getJSONObject(i).getString("language")))
						{
							citiesList.add(lo);
						}

					}

					// A new adapter makes the ListView show the rebuilt list, including after a
					// delete.
					myCitiesList.setAdapter(new CitiesListAdapter());

				 
				} catch (JSONException e) {
					e.printStackTrace();

				}
			}
		}

		

	}
	
	/**
	 * Maps an English city name to a drawable id. When bw is true it returns the resource with the
	 * bw suffix, otherwise the one without it. Example: "Rome, Vatican City" with bw false gives
	 * R.drawable.rim_vatikan.
	 */
	public int getCity(String cName ,boolean bw)
	{
		// This starting value is always overwritten, because every branch, including the final
		// else, assigns.
		int city = R.drawable.budimpestabw;
		
		 // Matches are exact and case-sensitive; a name like "amsterdam" falls through to the
		 // final else.
		 if(cName.equals("Amsterdam"))
			{
			 
				city = R.drawable.amsterdambw;
				if(!bw)
				{
					city = R.drawable.amsterdam;
				}
				
			}
			else if(cName.equals("Antalya"))
			{
				city = R.drawable.antalijabw;
				
				if(!bw)
				{
					city = R.drawable.antalija;
				}
			}
			else if(cName.equals("Athens"))
			{
				city = R.drawable.atinabw;
				
				if(!bw)
				{
					city = R.drawable.atina;
				}
			}
			else if(cName.equals("Barcelona"))
			{
				city = R.drawable.barselonabw;
				
				if(!bw)
				{
					city = R.drawable.barselona;
				}
			}
			else if(cName.equals("Vienna"))
			{
				 city = R.drawable.becbw;
				
				if(!bw)
				{
					city = R.drawable.bec;
				}
			}
			else if(cName.equals("Belgrade"))
			{
				city = R.drawable.beogradbw;
				
				if(!bw)
				{
					city = R.drawable.beograd;
				}
			}
			else if(cName.equals("Berlin"))
			{
				city = R.drawable.berlinbw;
				if(!bw)
				{
					city = R.drawable.berlin;
				}
			}
			else if(cName.equals("Brussels"))
			{
				city = R.drawable.briselbw;
				if(!bw)
				{
					city = R.drawable.brisel;
				}
			}
			else if(cName.equals("Budapest"))
			{
				city = R.drawable.budimpestabw;
				if(!bw)
				{
					city = R.drawable.budimpesta;
				}
			}
			else if(cName.equals("Zurich"))
			{
				city = R.drawable.cirihbw;
				if(!bw)
				{
					city = R.drawable.cirih;
				}
			}
			else if(cName.equals("Dublin"))
			{
				city = R.drawable.dablinbw;
				if(!bw)
				{
					city = R.drawable.dablin;
				}
			}
			else if(cName.equals("Dubrovnik"))
			{
				city = R.drawable.dubrovnikbw;
				if(!bw)
				{
					city = R.drawable.dubrovnik;
				}
			}
			else if(cName.equals("Florence"))
			{
				city = R.drawable.firencabw;
				if(!bw)
				{
					city = R.drawable.firenca;
				}
			}
			else if(cName.equals("Frankfurt"))
			{
				city = R.drawable.frankfurtbw;
				if(!bw)
				{
					city = R.drawable.frankfurt;
				}
			}
			else if(cName.equals("Istanbul"))
			{
				city = R.drawable.istanbulbw;
				if(!bw)
				{
					city = R.drawable.istanbul;
				}
			}
			else if(cName.equals("Cannes"))
			{
				city = R.drawable.kanbw;
				if(!bw)
				{
					city = R.drawable.kan;
				}
			}
			else if(cName.equals("Copenhagen"))
			{
				city = R.drawable.kopenhagenbw;
				if(!bw)
				{
					city = R.drawable.kopenhagen;
				}
			}
			else if(cName.equals("Krakow"))
			{
				city = R.drawable.krakovbw;
				if(!bw)
				{
					city = R.drawable.krakov;
				}
			}
			else if(cName.equals("Lisbon"))
			{
				city = R.drawable.lisabonbw;
				if(!bw)
				{
					city = R.drawable.lisabon;
				}
			}
			else if(cName.equals("London"))
			{
				city = R.drawable.londonbw;
				if(!bw)
				{
					city = R.drawable.london;
				}
			}
			else if(cName.equals("Madrid"))
			{
				city = R.drawable.madridbw;
				if(!bw)
				{
					city = R.drawable.madrid;
				}
			}
			else if(cName.equals("Manchester"))
			{
				city = R.drawable.mancesterbw;
				if(!bw)
				{
					city = R.drawable.mancester;
				}
			}
			else if(cName.equals("Marseilles"))
			{
				city = R.drawable.marsejbw;
				if(!bw)
				{
					city = R.drawable.marsej;
				}
			}
			else if(cName.equals("Milan"))
			{
				city = R.drawable.milanobw;
				if(!bw)
				{
					city = R.drawable.milano;
				}
			}
			else if(cName.equals("Munich"))
			{
				city = R.drawable.minhenbw;
				if(!bw)
				{
					city = R.drawable.minhen;
				}
			}
			else if(cName.equals("Monaco"))
			{
				city = R.drawable.monakobw;
				if(!bw)
				{
					city = R.drawable.monako;
				}
			}
			else if(cName.equals("Moscow"))
			{
				city = R.drawable.moskvabw;
				if(!bw)
				{
					city = R.drawable.moskva;
				}
			}
			else if(cName.equals("Nice"))
			{
				city = R.drawable.nicabw;
				if(!bw)
				{
					city = R.drawable.nica;
				}
			}
			else if(cName.equals("Novi Sad"))
			{
				city = R.drawable.novi_sadbw;
				if(!bw)
				{
					city = R.drawable.novi_sad;
				}
			}
			else if(cName.equals("Paris"))
			{
				city = R.drawable.parizbw;
				if(!bw)
				{
					city = R.drawable.pariz;
				}
			}
			else if(cName.equals("Port"))
			{
				city = R.drawable.portobw;
				if(!bw)
				{
					city = R.drawable.porto;
				}
			}
			else if(cName.equals("Prague"))
			{
				city = R.drawable.pragbw;
				if(!bw)
				{
					city = R.drawable.prag;
				}
			}
			else if(cName.equals("Rome, Vatican City"))
			{
				city = R.drawable.rim_vatikanbw;
				if(!bw)
				{
					city = R.drawable.rim_vatikan;
				}
			}
			else if(cName.equals("Saint Petersburg"))
			{
				city = R.drawable.sankt_petersburgbw;
				if(!bw)
				{
					city = R.drawable.sankt_petersburg;
				}
			}
			else if(cName.equals("Valencia"))
			{
				city = R.drawable.valensijabw;
				if(!bw)
				{
					city = R.drawable.valensija;
				}
			}
			else
			{
				// Any name not listed above, including a new city, gets the venecija resources.
				city = R.drawable.venecijabw;
				if(!bw)
				{
					city = R.drawable.venecija;
				}
			}
			
	
		
		return city;		
		
	}
	/**
	 * Fades a row image in the first time its URI finishes loading in the process; later loads of
	 * the same URI, such as recycled rows scrolled back, show without the fade.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so all adapter instances share it and loader callbacks can add
		 * to it safely; it keeps each distinct URI it sees.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A null bitmap, meaning a failed load, is neither animated nor recorded, so a
				// later successful load still fades in.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The fade lasts 500 ms and the URI is recorded right after it starts, so the
					// image animates only once.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
