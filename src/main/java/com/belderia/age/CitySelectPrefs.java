/*
 * Lists the cities of a JSON catalogue and lets the user open, download or delete each city's
 * database file. The catalogue is fetched over HTTP when online and cached in shared preferences
 * under "citiesJSON", or rebuilt from that cache when offline. Only cities whose language equals
 * the "lang" intent extra get a row. A row for a downloaded city stores its database name as
 * "currentDB" and opens MainActivity; otherwise GetDBFromUrlTask saves the file under an "age"
 * folder on external storage and records its name and version in "dbListJSON". onCreate must set
 * container, options and selectedLang, and onResume must load prefs and installedDbJSON, before
 * rows are built or clicked.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the catalogue, the installed list and the fetch status as fields shared by the UI thread,
 * the click handlers and the two background tasks.
 */
public class CitySelectPrefs extends Activity {

	public static final String CITIES_URL = "http://apps.citymaps.example/age/cities.json";
	/**
	 * Gets every parsed city, whatever its language, and is appended to on each parse.
	 */
	private ArrayList<CityOBject> citiesList = new ArrayList<CityOBject>();

	/**
	 * Created with the activity on the main thread, so Runnables posted to it run on the UI thread
	 * even when posted from a background task.
	 */
	private Handler mHandler = new Handler();
	private ProgressDialog pDialog;
	/**
	 * Set by getCitiesJSON to the HTTP status, or to -1 when the request throws; read by
	 * parseCitiesJSON and GetCitiesJSONTask.onPostExecute. Starts at 0.
	 */
	private int responseCode;
	JSONObject citiesJSON = null;
	public static final String PREFERENCES_NAME = "cityprefs";
	SharedPreferences prefs;
	/**
	 * Parsed "dbListJSON", shaped as {"dbArray":[{"dbName":...,"dbVersion":...}]}; stays null
	 * until onResume finds a stored list.
	 */
	JSONObject installedDbJSON = null;
	private String currentCitiesList;
	private String currentDbList;
	private String currentCityName = "";
	public boolean isDownloadFinished = false;
	String selectedLang;
	private boolean isOffline = false;
	DisplayImageOptions options;

	LinearLayout container;

	/**
	 * One catalogue entry; dblink serves both as the download path relative to Constants.base_url
	 * and as the file name under the "age" folder.
	 */
	public class CityOBject {

		private String cityName;
		private String language;
		private String cityNameCurrLang;
		private String version;
		private String dblink;
		private boolean disable;
		private String picOn;
		private String picOff;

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

		public String getDblink() {
			return dblink;
		}

		public void setDblink(String dblink) {
			this.dblink = dblink;
		}

		/**
		 * The two picture paths are prefixed with Constants.base_url here only; setPicOn and
		 * setPicOff store their argument unchanged.
		 */
		public CityOBject(String cityName, String language,
				String cityNameCurrLang, String version, String dblink,
				boolean disable, String picOn, String picOff) {
			super();
			this.cityName = cityName;
			this.language = language;
			this.cityNameCurrLang = cityNameCurrLang;
			this.version = version;
			this.dblink = dblink;
			this.disable = disable;
			this.picOn = Constants.base_url + picOn;
			this.picOff = Constants.base_url + picOff;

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
	 * Returns a Drawable with its bounds set to its intrinsic size.
	 * 
	 * @param resource
	 *            - Resource ID for the image
	 */
	public static Drawable getMyMarker(Context cont, int resource) {
		Drawable mark = cont.getResources().getDrawable(resource);
		mark.setBounds(0, 0, mark.getIntrinsicWidth(), mark.getIntrinsicHeight());
		return mark;
	}

	/**
	 * Resolves a name under <external storage>/age/ and throws if its canonical path leaves that
	 * folder, e.g. "../x" fails. The separator is appended to the base so a sibling folder such as
	 * "age2" does not pass the prefix test.
	 */
	private static File ageFile(String name) throws IOException {
		File base = new File(Environment.getExternalStorageDirectory()
				.toString() + "/age/");
		File file = new File(base, name);
		String basePath = base.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * On Delete, drops the city from the installed list, deletes the database file and its
	 * "-journal" file, then rebuilds every row from the cached catalogue.
	 */
	public void showDeleteDialogBox(String title, String message, Context c, final String path, final RelativeLayout city, String imgUri) {
		try {
			AlertDialog.Builder myBuilder = new AlertDialog.Builder(c);
			Drawable img = getMyMarker(c, R.drawable.delete);

			myBuilder
					.setIcon(img)
					.setTitle(title)
					.setMessage(message + "\n")
					.setNegativeButton("Cancel", null)
					.setPositiveButton("Delete",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									File db;
									File db2;
									try {
										// Both names go through ageFile, so a rejected name
										// returns before anything is deleted.
										db = ageFile(path);
										db2 = ageFile(path + "-journal");
									} catch (IOException e) {
										e.printStackTrace();
										return;
									}
									if (db.exists()) {
										// isCityDownloaded looks only at installedDbJSON, so
										// removing the record is what makes the rebuilt row show
										// the city as not downloaded.
										deleteCityDBFromJSON(path);
										db.delete();
										db2.delete();
										container.removeAllViews();
										// false skips the responseCode check, so the cached
										// catalogue is parsed even after a failed fetch.
										parseCitiesJSON(currentCitiesList, false);
									} else {
										Toast.makeText(CitySelectPrefs.this,
												"City is not downloaded!",
												Toast.LENGTH_LONG).show();
									}
								}
							}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from parseCitiesJSON, which may run on the fetch task's worker thread, so the row is
	 * built inside a Runnable posted to the UI handler.
	 */
	public void addButton(final CityOBject lo) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				final RelativeLayout city = (RelativeLayout) getLayoutInflater()
						.inflate(R.layout.list_city, null);

				city.setPadding(0, 0, 0, 0);

				final ImageButton delCity = (ImageButton) city
						.findViewById(R.id.delCityButton);

				delCity.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The dblink is passed as the path, so the file deleted is the one
						// GetDBFromUrlTask saved under the same name.
						showDeleteDialogBox("Delete city?",
								"Are you sure you want to delete the city?",
								CitySelectPrefs.this, lo.getDblink(), city,
								lo.getPicOff());
					}
				});
				 final ImageView blueBg = (ImageView)
				 city.findViewById(R.id.blueBg);

				final ImageButton saveCity = (ImageButton) city
						.findViewById(R.id.saveCityButton);

				saveCity.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A city counts as downloaded only when both name and version match a
						// stored record, so a newer catalogue version leads to a fresh download.
						currentCityName = lo.getCityName();
						if (isCityDownloaded(lo)) {
							SharedPreferences.Editor spe = prefs.edit();
							spe.putString("currentDB", lo.getDblink());
							spe.apply();
							Intent i = new Intent(CitySelectPrefs.this,
									MainActivity.class);
							startActivity(i);
						} else {
							// When online, the user confirms through the data warning before the
							// download starts; when offline, the dialog leads to WiFi settings.
							if (CheckConnectivity
									.isOnline(CitySelectPrefs.this)) {
								showDataWarningDialogBox("3G or WiFi?",
										"Big file to download so please check if you connected to WiFi!",
										CitySelectPrefs.this, lo);
							} else {
								showGreskaDialogBox("Internet?",
										"Turn on WiFi please.",
										CitySelectPrefs.this);
							}
						}
					}
				});

				// Tapping anywhere on the row does the same as the save button.
				city.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						currentCityName = lo.getCityName();

						if (isCityDownloaded(lo)) {
							SharedPreferences.Editor spe = prefs.edit();
							spe.putString("currentDB", lo.getDblink());
							spe.apply();
							Intent i = new Intent(CitySelectPrefs.this,
									MainActivity.class);
							startActivity(i);
						} else {
							if (CheckConnectivity
									.isOnline(CitySelectPrefs.this)) {
								showDataWarningDialogBox("3G or WiFi?",
										"Big file to download so please check if you connected to WiFi!",
										CitySelectPrefs.this, lo);
							} else {
								showGreskaDialogBox("Internet?",
										"Turn on WiFi please.",
										CitySelectPrefs.this);
							}
						}

					}
				});

				final TextView txtCity = (TextView) city
						.findViewById(R.id.cityTxt);
				txtCity.setText(lo.getCityNameCurrLang());

				final ImageView flag = (ImageView) city
						.findViewById(R.id.cityImage);

				// Not downloaded: picOff image, clickable row and visible save button. Downloaded:
				// picOn image, visible delete button and blue background.
				if (!isCityDownloaded(lo)) {
					if (ImageLoader.getInstance() != null) {
						ImageLoader.getInstance().displayImage(lo.getPicOff(),
								flag, options);
					}
					city.setClickable(true);
					saveCity.setVisibility(View.VISIBLE);
				} else {
					if (ImageLoader.getInstance() != null) {
						ImageLoader.getInstance().displayImage(lo.getPicOn(),
								flag, options);
					}
					delCity.setVisibility(View.VISIBLE);
					blueBg.setBackgroundColor(Color.parseColor("#0990BA"));
				}

				container.addView(city);

			}
		});

	}

	/**
	 * The Ok button opens the system WiFi settings screen.
	 */
	public void showGreskaDialogBox(String title, String message, Context c) {
		try {
			AlertDialog.Builder myBuilder = new AlertDialog.Builder(c);
			Drawable img = CheckConnectivity.getMyMarker(c, R.drawable.greska32);

			myBuilder
					.setIcon(img)
					.setTitle(title)
					.setMessage(message + "\n")
					.setNegativeButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									Intent intent = new Intent(
											android.provider.Settings.ACTION_WIFI_SETTINGS);
									startActivity(intent);

								}
							}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The button labelled "Cancel" sits in the positive slot and only closes the dialog; the one
	 * labelled "Ok" sits in the negative slot and starts GetDBFromUrlTask for the city.
	 */
	public void showDataWarningDialogBox(String title, String message, Context c,
			final CityOBject city) {
		try {
			AlertDialog.Builder myBuilder = new AlertDialog.Builder(c);
			Drawable img = CheckConnectivity.getMyMarker(c, R.drawable.greska32);

			myBuilder
					.setIcon(img)
					.setTitle(title)
					.setMessage(message + "\n")
					.setPositiveButton("Cancel", null)
					.setNegativeButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									new GetDBFromUrlTask().execute(city);
								}
							}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every record whose dbName equals db, saving the rebuilt list to preferences and
	 * installedDbJSON after each removal. Example: names [a,b,a] with db "a": i=0 gives [b,a] and
	 * i goes back to 0; b is kept; i=1 gives [b].
	 */
	public void deleteCityDBFromJSON(String db) {

		try {
			JSONArray installedDB = installedDbJSON.getJSONArray("dbArray"); // array
			for (int i = 0; i < installedDB.length(); i++) {
				if (installedDB.getJSONObject(i).getString("dbName").equals(db)) {
					installedDB = removeElementFromJSONArray(installedDB, i);
					JSONObject dbl = new JSONObject();
					dbl.put("dbArray", installedDB);
					SharedPreferences.Editor spe = prefs.edit();
					spe.putString("dbListJSON", dbl.toString());
					spe.apply();
					installedDbJSON = dbl;
					i--; // the next entry now stands at i
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies every element except the one at position into a new array, e.g. position 1 of [x,y,z]
	 * gives [x,z]; an out-of-range position gives a full copy.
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

			return list;
		}
		return list;
	}

	/**
	 * Compares with equals on the raw JSON values, so the stored dbVersion string must equal the
	 * catalogue version string exactly; returns false when no list is loaded or the JSON is
	 * malformed.
	 */
	public boolean isCityDownloaded(CityOBject city) {
		boolean add = false;

		if (installedDbJSON != null) {
			try {
				JSONArray installedDB = installedDbJSON.getJSONArray("dbArray");

				for (int j = 0; j < installedDB.length(); j++) {

					if (installedDB.getJSONObject(j).get("dbName")
							.equals(city.getDblink())
							&& installedDB.getJSONObject(j).get("dbVersion")
									.equals(city.getVersion())) {
						add = true;
						break;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return add;
	}

	@Override
	protected void onStop() {
		super.onStop();
		BugSenseHandler.closeSession(this);
	}

	/**
	 * Reloads the cached lists each time the activity returns, so downloads and deletions made
	 * since the last visit show up in the rebuilt rows.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		prefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		currentDbList = prefs.getString("dbListJSON", null);
		currentCitiesList = prefs.getString("citiesJSON", null);

		try {
			// A stored value of two characters or fewer, such as "{}", is not parsed and leaves
			// installedDbJSON as it was.
			if (currentDbList != null && currentDbList.length() > 2) {
				installedDbJSON = new JSONObject(currentDbList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		currentDbList = prefs.getString("dbListJSON", null);
		currentCitiesList = prefs.getString("citiesJSON", null);

		// Both branches clear the rows first so that parsing does not append to rows from an
		// earlier visit.
		if (CheckConnectivity.isOnline(CitySelectPrefs.this)) {
			container.removeAllViews();
			isOffline = false;
			new GetCitiesJSONTask().execute();
		} else {
			container.removeAllViews();
			isOffline = true;
			parseCitiesJSON(currentCitiesList, false);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features have to be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		setContentView(R.layout.city_select);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				CitySelectPrefs.this)
				.diskCache(new UnlimitedDiscCache(getCacheDir()))
				.denyCacheImageMultipleSizesInMemory().build();
		// Any earlier loader setup is dropped and the loader is started again with a disk cache in
		// the app cache folder.
		if (ImageLoader.getInstance() != null) {
			ImageLoader.getInstance().destroy();
		}
		if (ImageLoader.getInstance() != null) {
			ImageLoader.getInstance().init(config);
		}

		// Shows a transparent placeholder while loading and for empty URIs; RGB_565 uses two bytes
		// per pixel instead of four.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.transp_bg)
				.showImageForEmptyUri(R.drawable.transp_bg)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		// Each catalogue entry's "language" is compared with this value to decide whether it gets
		// a row.
		selectedLang = getIntent().getExtras().getString("lang");

		container = (LinearLayout) findViewById(R.id.container);

	}

	/**
	 * Id 0 is the download progress dialog, shown through showDialog(0) and closed by
	 * dismissDialog(0). It is kept in pDialog so onProgressUpdate can set its 0-100 value, and it
	 * cannot be cancelled while the file downloads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Downloading city data. Please wait while download is finished...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
			dialog = pDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Runs on the fetch task's worker thread; the status goes into responseCode, and any exception
	 * sets it to -1 so onPostExecute falls back to the cache.
	 */
	private void getCitiesJSON(String urlToSendRequest) {
		InputStream instream = null;
		Log.i("URL", urlToSendRequest);

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urlToSendRequest);
			HttpResponse httpResponse = httpClient.execute(httpGet);

			responseCode = httpResponse.getStatusLine().getStatusCode();
			String message = httpResponse.getStatusLine().getReasonPhrase();

			System.out.println("Response Code :" + responseCode);
			System.out.println("Response Message :" + message);

			HttpEntity ent = httpResponse.getEntity();

			// Only a 200 answer replaces the kept list; an error body would leave nothing to parse.
			if (ent != null && responseCode == HttpStatus.SC_OK) {
				instream = ent.getContent();
				String response = convertStreamToString(instream);

				SharedPreferences.Editor spe = prefs.edit();
				spe.putString("citiesJSON", response);
				spe.apply();

				// The body is cached before parsing, so the next offline visit sees this
				// catalogue; true is fine here because the status is already 200.
				parseCitiesJSON(response, true);

				instream.close();
			}

		} catch (Exception ex) {
			responseCode = -1;
			Log.i("JSON parsing error!!", "---------------------");
			ex.printStackTrace();
		}
	}

	/**
	 * Reads line by line and appends "\n" to each, so the text always ends with a newline; an
	 * IOException keeps what was read so far, and the stream is closed either way.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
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
	 * Shows a spinner, fetches on a worker thread, and on a status other than 200 shows a toast
	 * and rebuilds the rows from the cached catalogue.
	 */
	private class GetCitiesJSONTask extends AsyncTask<String, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(
				CitySelectPrefs.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Loading, please wait...");
			this.dialog.show();
		}

		@Override
		protected Void doInBackground(String... args) {
			getCitiesJSON(CITIES_URL);
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog.cancel();

			if (responseCode == HttpStatus.SC_OK) {
				System.out.println("JSON OK");
			} else {
				Toast.makeText(CitySelectPrefs.this,
						"JSON parsing error..reading the local JSON.",
						Toast.LENGTH_LONG).show();
				// currentCitiesList is the value loaded in onResume, since a failed fetch does not
				// write the cache.
				parseCitiesJSON(currentCitiesList, false);
			}
		}
	}

	/**
	 * With canShowError true and a status other than 200, only a log line is written. Each entry
	 * needs all eight keys; a missing one throws, ends the loop and keeps the rows already added.
	 */
	public void parseCitiesJSON(String json, boolean canShowError) {
		if (responseCode != HttpStatus.SC_OK && canShowError) {
			System.out.println("LOG IN ERROR!!");
		} else {
			JSONObject citiesJSON = null;
			try {
				// Nothing is kept before the first successful fetch.
				if (json != null) {
					citiesJSON = new JSONObject(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (citiesJSON != null) {
				try {
					JSONArray cities = citiesJSON.getJSONArray("cities");

					for (int i = 0; i < cities.length(); i++) {

						CityOBject lo = new CityOBject(cities.getJSONObject(i)
								.getString("cityName"), cities.getJSONObject(i)
								.getString("language"), cities.getJSONObject(i)
								.getString("CityNameCurrLang"), cities
								.getJSONObject(i).getString("version"), cities
								.getJSONObject(i).getString("dbLink"), cities
								.getJSONObject(i).getBoolean("disable"), cities
								.getJSONObject(i).getString("picOn"), cities
								.getJSONObject(i).getString("picOff"));

						// Only cities in the selected language get a row, though all are kept in
						// citiesList.
						if (selectedLang
								.equals(cities.getJSONObject(i).getString(
										"language"))) {
							addButton(lo);
						}

						citiesList.add(lo);

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Downloads one city's database file with a progress dialog, then records it as installed,
	 * makes it current and opens MainActivity.
	 */
	private class GetDBFromUrlTask extends
			AsyncTask<CityOBject, String, CityOBject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(0);
		}

		@Override
		protected CityOBject doInBackground(CityOBject... city) {
			int count;
			try {
				// The target is checked first, so a name that leaves the "age" folder fails before
				// any network traffic.
				File target = ageFile(city[0].getDblink());
				URL url = new URL(Constants.base_url + city[0].getDblink());
				// This connection is used only to read the content length; url.openStream opens a
				// second connection for the body.
				URLConnection conection = url.openConnection();
				conection.connect();
				// this will be useful so that you can show a tipical 0-100%
				// progress bar
				int lenghtOfFile = conection.getContentLength();

				// download the file
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);

				// Output stream
				File dir = new File(Environment.getExternalStorageDirectory()
						.toString() + "/age/");
				if (!dir.exists()) {
					dir.mkdirs();
				}

				OutputStream output = new FileOutputStream(target);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();
				// Set on the worker thread and read in onPostExecute to choose the success or
				// failure path.
				isDownloadFinished = true;
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
				System.out.println("Error happened while downloading..");
				isDownloadFinished = false;
			}
			return city[0];
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// pDialog exists because onPreExecute called showDialog(0), which built it in
			// onCreateDialog.
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(final CityOBject result) {
			super.onPostExecute(result);
			dismissDialog(0);
			if (!isDownloadFinished) {
				Toast.makeText(CitySelectPrefs.this,
						"Download failed, please try again later!!",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(CitySelectPrefs.this,
						"Great, city downloaded!!",
						Toast.LENGTH_LONG).show();

				try {
					// Failures while sending analytics are ignored so they cannot block recording
					// the download.
					AnalitikaUtil.sendAnalitica("dblink: " + result.getDblink(), getApplicationContext());
				} catch (Exception e) {
				}

				// Read straight from preferences; installedDbJSON is not updated here and gets
				// reloaded by onResume when the user comes back.
				String currentDbList = getApplicationContext()
						.getSharedPreferences(PREFERENCES_NAME,
								Context.MODE_PRIVATE)
						.getString("dbListJSON", null);

				if (currentDbList != null && currentDbList.length() > 2) {
					JSONObject db = new JSONObject();
					try {
						db.put("dbName", result.getDblink());
						db.put("dbVersion", result.getVersion());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						JSONObject dblist = new JSONObject(currentDbList);
						// The new record is appended, so an older version of the same dbName stays
						// in the list; isCityDownloaded still matches on name and version
						// together.
						dblist.getJSONArray("dbArray").put(db);
						SharedPreferences.Editor spe = prefs.edit();
						spe.putString("dbListJSON", dblist.toString());
						spe.apply();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// No usable stored list, so a new one is started with this record as its only
					// entry.
					JSONObject dbListObject = new JSONObject();
					JSONArray dbArray = new JSONArray();
					JSONObject db = new JSONObject();
					try {
						db.put("dbName", result.getDblink());
						db.put("dbVersion", result.getVersion());
						dbArray.put(db);
						dbListObject.put("dbArray", dbArray);
					} catch (JSONException e) {
						System.out.println("greska blaki");
						e.printStackTrace();
					}
					SharedPreferences.Editor spe = prefs.edit();
					spe.putString("dbListJSON", dbListObject.toString());
					spe.apply();
				}
				// The new file becomes the current database, and MainActivity is told through
				// "firstTime" that it was just downloaded.
				SharedPreferences.Editor spe = prefs.edit();
				spe.putString("currentDB", result.getDblink());
				spe.apply();
				Intent i = new Intent(CitySelectPrefs.this, MainActivity.class);
				i.putExtra("firstTime", true);
				startActivity(i);
			}
		}
	}
}
