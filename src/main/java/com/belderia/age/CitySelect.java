/*
 * Shows the cities a user can pick for the chosen language and manages a downloaded database for
 * each city. At start-up it fetches the cities JSON over HTTP and saves it to external storage. It
 * falls back to that saved copy when offline or when the fetch fails. Each parsed city becomes a
 * row. Tapping a row either opens a database that is already installed in MainActivity or
 * downloads it with a progress dialog. The row's delete button removes the file and its entry.
 * Installed databases are kept in shared preferences as {"dbArray":[{"dbName","dbVersion"}]}, and
 * the chosen one is kept under "currentDB".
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network work runs in two AsyncTasks, while rows are added on the UI thread through mHandler. The
 * background fetch and the UI callbacks share state through the fields responseCode and
 * isDownloadFinished.
 */
public class CitySelect extends Activity {

	// URL address where cities.json file lies
	public static final String CITIES_URL = "http://apps.citytalk.example/age/cities.json";
	// Name of shared preferences file
	public static final String PREFERENCES_NAME = "cityprefs";
	// String represents selected language for cities
	String selectedLang;
	/**
	 * Opened in onCreate on PREFERENCES_NAME and holds two keys: "dbListJSON" (the installed list)
	 * and "currentDB" (the database MainActivity should open).
	 */
	SharedPreferences prefs;
	// Display image options
	DisplayImageOptions options;
	// Container for the UI cities buttons
	LinearLayout container;
	// List of City objects
	private ArrayList<CityOBject> citiesList = new ArrayList<CitySelect.CityOBject>();
	// Progress dialog for download DB tasks
	private ProgressDialog pDialog;
	// Handler for UI thread
	private Handler mHandler = new Handler();
	// Cities JSON object
	JSONObject citiesJSON = null;
	// JSON object that represents installed databases
	JSONObject installedDbJSON = null;
	// City name holding variable - helps for the dialog when city is added city name is shown in the progressdialog
	private String currentCityName = "";
	// Return code of the HTTP response
	private int responseCode;
	
	/**
	 * Loads a drawable and sets its bounds to its intrinsic size
	 * @param cont Context
	 * @param resource resource of icon being
	 * @return Drawable with bounds set
	 */
	public static Drawable getMyMarker(Context cont, int resource){
		// The bounds are set to the drawable's intrinsic width and height, so the caller gets it
		// at its natural size without setting bounds itself.
		Drawable mark = cont.getResources().getDrawable(resource);
		mark.setBounds(0, 0, mark.getIntrinsicWidth(), mark.getIntrinsicHeight());
		return mark;
	}
	
	/**
	 * Resolves a city database name to its file inside the age folder, where MainActivity reads it
	 * @param name Name of the database
	 * @return File of the database
	 * @throws IOException if the name points outside the age folder
	 */
	private static File cityDbFile(String name) throws IOException {
		// Database files live directly under the "age" folder of external storage, and the
		// download and delete paths both resolve names through here.
		File base = new File(Environment.getExternalStorageDirectory().toString() + "/age/");
		File target = new File(base, name);
		// Comparing canonical paths resolves any "..", so a name such as "../other.db" lands
		// outside base and is rejected. Adding the separator keeps a sibling folder like "age2"
		// from passing the prefix test.
		if (!target.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid database name: " + name);
		}
		return target;
	}

	/**
	 * path is a city's dbLink, which serves both as the file name under the age folder and as the
	 * dbName key in the installed list.
	 */
	public void showDeleteDialogBox(String title, String message,Context c, final String path) {
		try {

			AlertDialog.Builder myBuilder = new AlertDialog.Builder(c);
			Drawable img = getMyMarker(c,R.drawable.delete);
			myBuilder
					
					.setIcon(img)
					.setTitle(title)
					.setMessage(message + "\n")
					.setNegativeButton("Cancel", null)
					.setPositiveButton("Delete",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// If the name is rejected, db stays null and the user gets the same
							// "not downloaded" toast as for a missing file.
							File db = null;
							try {
								db = cityDbFile(path);
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (db != null && db.exists()) {
								// The preferences entry is removed before the file itself. Every
								// entry with this name goes, including ones left from earlier
								// versions of the same city.
								deleteCityDBFromJSON(path);
								db.delete();
								Toast.makeText(CitySelect.this, "City deleted!",Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(CitySelect.this,"City is not dwonloaded!",Toast.LENGTH_LONG).show();
							}
						}
					}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method that dynamically adds city button to a UI
	 * @param cityObj CityObject within list
	 */
	public void addButton(final CityOBject cityObj) {

		// parseResponse calls this from the AsyncTask's background thread, so inflating and adding
		// views has to be posted. mHandler was created with the activity, on the UI thread.
		mHandler.post(new Runnable() {

		
			
			@Override
			public void run() {
			
				final RelativeLayout city = (RelativeLayout) getLayoutInflater()
						.inflate(R.layout.list_city, null);
				
				city.setPadding(0, 0, 0, 2);
				
				
				final ImageButton delCity = (ImageButton) city
						.findViewById(R.id.delCityButton);
				final ImageView blueBg = (ImageView) city.findViewById(R.id.blueBg);
				
				
				delCity.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The delete button passes the city's dbLink, not its display name, so
						// deletion acts on the file named by that link.
						showDeleteDialogBox("Delete city?","Are you sure you want to delete the city?", CitySelect.this, cityObj.getDblink());
					
				}
					
				});
				
				
				final ImageButton saveCity = (ImageButton) city
						.findViewById(R.id.saveCityButton);
				
				city.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The name is stored before showDialog(0) runs in the download task,
						// because onCreateDialog reads it to build the progress message.
						currentCityName = cityObj.getCityName();
						// The city counts as downloaded only if both name and version match. After
						// a version bump the tap therefore downloads again rather than opening the
						// old file.
						if (isCityDownloaded(cityObj)) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("currentDB", cityObj.getDblink());
							editor.commit();
							Intent i = new Intent(CitySelect.this, MainActivity.class);
							startActivity(i);
							finish();
						} else {
							if (CheckConnectivity.isOnline(CitySelect.this)) {
								new GetDBFromUrlTask().execute(cityObj);
									
								}else {
								
								showGreskaDialogBox(
										"Internet?",
										"Turn on WiFi please.",
										CitySelect.this);
							}
						}
					}

				});

				// This runs after setOnClickListener, which makes a view clickable. Setting
				// clickable to false afterwards is what actually blocks taps on disabled rows.
				if (cityObj.isDisable()) {
					city.setClickable(false);
					saveCity.setVisibility(View.VISIBLE);
					blueBg.setBackgroundColor(Color.BLACK);
					
				} else {
					delCity.setVisibility(View.VISIBLE);
					
				}

				TextView txtCity = (TextView) city.findViewById(R.id.cityTxt);
				txtCity.setText(cityObj.getCityNameCurrLang());
				ImageView flag = (ImageView) city.findViewById(R.id.cityImage);
				ImageLoader.getInstance().displayImage(cityObj.getPicUrl(),
						flag, options);
				// Rows are appended in the order the cities appear in the JSON.
				container.addView(city);
			}

		});
	}

	/**
	 * Used when a row is tapped while offline. The single "Ok" button opens the system Wi-Fi
	 * settings instead of just closing the dialog.
	 */
	public void showGreskaDialogBox(String title, String message, Context c) {
		try {

			AlertDialog.Builder myBuilder = new AlertDialog.Builder(c);
			Drawable img = CheckConnectivity.getMyMarker(c, R.drawable.greska32);
			myBuilder
					
					.setIcon(img)
					.setTitle(title)
					.setMessage(message + "\n")
					.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							startActivity(new Intent(
									android.provider.Settings.ACTION_WIFI_SETTINGS));
							
						}
					}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method which deletes city database from preferences JSON
	 * @param db Name of the database
	 */
	public void deleteCityDBFromJSON(String db) {
		
		try {
			// getJSONArray throws JSONException when "dbArray" is absent, and the catch below then
			// leaves preferences untouched.
			JSONArray installedDB = installedDbJSON.getJSONArray("dbArray");
			for (int i = 0; i < installedDB.length(); i++) {
				if (installedDB.getJSONObject(i).getString("dbName")
						.equals(db)) {
					// removeElementFromJSONArray returns a new array. It must be put back under
					// "dbArray" before saving, or the stored string would keep the old entries.
					installedDB = removeElementFromJSONArray(installedDB, i);
					// Keep the stored list in its {"dbArray": [...]} form
					installedDbJSON.put("dbArray", installedDB);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("dbListJSON", installedDbJSON.toString());
					editor.commit();
					// The next entry now stands at i, so look at i again.
					i--;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removing item from JSONArray
	 * @param jsonArray JSONArray object
	 * @param position Int number which represents positions
	 * @return Updated JSONArray
	 */
	public JSONArray removeElementFromJSONArray(JSONArray jsonArray, int position) {

		// Builds a copy that skips only the index at position. An out-of-range position returns an
		// unchanged copy.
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
	 * Check if city is downloaded, based on the city object
	 * @param city City object
	 * @return boolean value - true if downloaded, false if not
	 */
	public boolean isCityDownloaded(CityOBject city) {
		boolean downloaded = false;
		if (installedDbJSON != null) {
			try {
				JSONArray installedDB = installedDbJSON.getJSONArray("dbArray");
				for (int i = 0; i < installedDB.length(); i++) {
					// The stored dbVersion was put as a String in GetDBFromUrlTask, so equals
					// against the city's String version compares text. For example, stored "2"
					// against city "3" gives false.
					if (installedDB.getJSONObject(i).get("dbName").equals(city.getDblink())
							&& installedDB.getJSONObject(i).get("dbVersion").equals(city.getVersion())) {
						downloaded = true;
						// Returns on the first match, so duplicate entries for the same name and
						// version don't matter here.
						return downloaded;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return downloaded;
	}

	@Override                                               
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before content is added, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	

		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_select);
		
		
		// The caller must start this activity with a "lang" extra. Only cities whose "language"
		// equals it get a row.
		selectedLang = getIntent().getExtras().getString("lang");
		container = (LinearLayout) findViewById(R.id.container);
		prefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.transp_stub)
				.showImageForEmptyUri(R.drawable.transp_stub).build();
		// Check if database json is already created add it to the JSON object
		String currentDbList = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString("dbListJSON",null);
		if (currentDbList != null) {
			try {
				// installedDbJSON stays null when nothing is saved yet or the saved text fails to
				// parse. isCityDownloaded treats null as "nothing installed".
				installedDbJSON = new JSONObject(currentDbList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Check if is there internet connection
		if (CheckConnectivity.isOnline(this)) {
			// When online, the task also falls back to parseLocalJSON on a failed fetch. The local
			// copy is therefore the path used in every non-200 case.
			new GetCitiesJSONTask().execute();
		} else {
			// Unlike the network path, this runs on the UI thread. addButton still posts, so rows
			// are added after onCreate returns.
			parseLocalJSON();
		}
	}

	/**
	 * Parsing JSON that is saved on the memory card
	 */
	public void parseLocalJSON() {
		try {
			String localJson = getCitiesFromTxtFile();
			// No local copy has been saved yet
			if (localJson != null) {
				// If the file is missing, citiesJSON stays null and no rows are shown.
				citiesJSON = new JSONObject(localJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (citiesJSON != null) {
			try {
				// Each city needs every key read below. A missing key or wrong type throws, ending
				// the loop: earlier cities keep their rows and later ones are skipped.
				JSONArray cities = citiesJSON.getJSONArray("cities");
				for (int i = 0; i < cities.length(); i++) {
					CityOBject cityObj = new CityOBject(
							cities.getJSONObject(i).getString("cityName"),
							cities.getJSONObject(i).getString("language"),
							cities.getJSONObject(i).getString("CityNameCurrLang"),
							cities.getJSONObject(i).getString("version"),
							cities.getJSONObject(i).getString("dbLink"),
							cities.getJSONObject(i).getString("pic"),
							cities.getJSONObject(i).getBoolean("disable"));
					if (selectedLang.equals(cities.getJSONObject(i).getString("language"))) {
						addButton(cityObj);
					}
					// citiesList receives every city in every language, while rows are added only
					// for selectedLang.
					citiesList.add(cityObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String getCitiesFromTxtFile() {
		// Get the text file
		String path = Environment.getExternalStorageDirectory().toString()
				+ "/citytalk/";
		// The cities list is cached in the "citytalk" folder, separate from the "age" folder that
		// holds the databases.
		File file = new File(path, "cities.json");
		// Read text from file
		StringBuilder text = new StringBuilder();

		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				// Line breaks are put back after each line. JSON parsing ignores them, but the
				// text keeps its line structure.
				text.append('\n');
			}
			br.close();
		} catch (IOException e) {
			// A missing or unreadable file is reported as null rather than as an exception, and
			// callers check for null.
			return null;
		}

		return text.toString();
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			
			// pDialog is kept in a field so the download task's onProgressUpdate can update this
			// same dialog.
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Downloading " + currentCityName + " data. Please wait while download is finished...");
			pDialog.setIndeterminate(false);
			// The maximum of 100 matches the percentage that GetDBFromUrlTask publishes.
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
			
		default:
			return null;
		}
	}


	/**
	 * Runs on the GetCitiesJSONTask background thread. The status it stores in responseCode is
	 * what that task's onPostExecute checks afterwards.
	 */
	private void getCitiesJSON(String urlToSendRequest) {

				Log.i("URL", urlToSendRequest);
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(urlToSendRequest);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					responseCode = httpResponse.getStatusLine().getStatusCode();
					String message = httpResponse.getStatusLine()
							.getReasonPhrase();
					System.out.println("Response Code :" + responseCode);
					System.out.println("Response Message :" + message);
					HttpEntity ent = httpResponse.getEntity();
					// Only a 200 answer replaces the saved list; an error body would leave nothing to parse.
					if (ent != null && responseCode == HttpStatus.SC_OK) {
						
						InputStream instream = ent.getContent();
						File dir = new File(Environment
								.getExternalStorageDirectory().toString()
								+ "/citytalk/");
						if (!dir.exists()) {
							dir.mkdirs();
						}
						File file = new File(dir, "cities.json");
						BufferedInputStream bis = new BufferedInputStream(
								instream);
						// 5000 is only the starting capacity. The buffer grows as bytes are
						// appended one at a time.
						ByteArrayBuffer baf = new ByteArrayBuffer(5000);
						int current = 0;
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}

						// The body is written to disk in full before parsing. parseResponse then
						// reads it back from this file rather than from memory.
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(baf.toByteArray());
						fos.flush();
						fos.close();

						// Parses the saved JSON and adds the city buttons
						parseResponse();
						Log.i("Message :", message);
						System.out.println("Response Code: " + responseCode);

						instream.close();
					}

				} catch (Exception ex) {
					// -1 is never a valid HTTP status, so any exception, including a failed write
					// or parse, makes onPostExecute fall back to the local copy.
					responseCode = -1;
					Log.i("JSON parsing error!!", "---------------------");
					ex.printStackTrace();
				}
	}

	public void parseResponse() {
		// It reads the same cities.json written just before, with the same parsing and language
		// filtering as parseLocalJSON.
		if (responseCode == HttpStatus.SC_OK) {

			JSONObject langJSON = null;
			try {

				langJSON = new JSONObject(getCitiesFromTxtFile());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (langJSON != null) {
				try {
					JSONArray cities = langJSON.getJSONArray("cities");
					for (int i = 0; i < cities.length(); i++) {
						CityOBject cityObj = new CityOBject(cities
								.getJSONObject(i).getString("cityName"), cities
								.getJSONObject(i).getString("language"),
								cities.getJSONObject(i).getString(
										"CityNameCurrLang"),
								cities.getJSONObject(i).getString("version"),
								cities.getJSONObject(i).getString("dbLink"),
								cities.getJSONObject(i).getString("pic"),
								cities.getJSONObject(i).getBoolean("disable"));
						if (selectedLang.equals(cities.getJSONObject(i).getString("language"))) {
							addButton(cityObj);
						}
						citiesList.add(cityObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			System.out.println("LOG IN ERROR!!");
		}
	}
	/**
	 * Inner class that represents a city object
	 *
	 */
	public class CityOBject {

		/**
		 * cityName is the plain city name, and cityNameCurrLang is the text shown on the row.
		 */
		private String cityName;
		private String language;
		private String cityNameCurrLang;
		private String version;
		/**
		 * dblink is at once the database file name under the age folder, the path appended to the
		 * download host, and the dbName stored in preferences.
		 */
		private String dblink;
		private boolean disable;
		private String picUrl;

		public String getPicUrl() {
			return picUrl;
		}

		public void setPicUrl(String picUrl) {
			this.picUrl = picUrl;
		}

		public String getDblink() {
			return dblink;
		}

		public void setDblink(String dblink) {
			this.dblink = dblink;
		}

		public CityOBject(String cityName, String language,
				String cityNameCurrLang, String version, String dblink,
				String picture, boolean disable) {

			this.cityName = cityName;
			this.language = language;
			this.cityNameCurrLang = cityNameCurrLang;
			this.version = version;
			this.dblink = dblink;
			this.disable = disable;
			// The stored URL is Constants.base_url with the JSON's "pic" value appended directly,
			// so it must carry any needed separator.
			this.picUrl = Constants.base_url + picture;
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

	private class GetCitiesJSONTask extends AsyncTask<String, Void, Void> {

		/**
		 * Created with the task on the UI thread, so it can be shown in onPreExecute and dismissed
		 * in onPostExecute.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				CitySelect.this);

		// can use UI thread here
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
			// can use UI thread here
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			this.dialog.cancel();
			// The fetch has already added rows on success. Any other code, including -1 from an
			// exception, shows a toast and builds rows from the saved file.
			if (responseCode == HttpStatus.SC_OK) {
				System.out.println("JSON OK");
			} else {
				Toast.makeText(CitySelect.this, "JSON parsing error..reading the local JSON.", Toast.LENGTH_LONG).show();
				parseLocalJSON();
			}
		}

	}

	/**
	 * Written by GetDBFromUrlTask on its background thread and read in onPostExecute to choose
	 * between the failure and success branches.
	 */
	public boolean isDownloadFinished = false;
	
	private class GetDBFromUrlTask extends AsyncTask<CityOBject, String, CityOBject> {

		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			// The dialog for id 0 is built by onCreateDialog, using currentCityName set when the
			// row was tapped.
			showDialog(0);
		}

		@Override
		protected CityOBject doInBackground(CityOBject... args) {
			int count;
			try {
				// The name is checked before any network access. A rejected name throws straight
				// into the catch, and nothing is downloaded.
				File dbFile = cityDbFile(args[0].getDblink());
				// Creates the age folder on first download so that FileOutputStream can open the
				// file.
				dbFile.getParentFile().mkdirs();
				// The file is fetched from the host with dblink appended, the same name used for
				// the local file.
				URL url = new URL("http://files.citytalk.example/" +  args[0].getDblink());
				URLConnection conection = url.openConnection();
				conection.connect();
				// this will be useful so that we can show a typical 0-100%
				// progress bar
				int lenghtOfFile = conection.getContentLength();

				// download the file
				InputStream input = new BufferedInputStream(url.openStream(),8192);
				// An existing file of the same name, such as an older version, is overwritten.
				OutputStream output = new FileOutputStream(dbFile);
				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					// total is a long, so total*100 does not overflow on large files. For example,
					// 524288 bytes read of 2097152 publishes "25".
					total += count;
					// publishing the progress....
					publishProgress(""+(int)((total*100)/lenghtOfFile));
					
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
				isDownloadFinished = true;
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
				System.out.println("Error happened while downloading..");
				isDownloadFinished = false;
			}

			// The city is returned even on failure. onPostExecute decides what to do from
			// isDownloadFinished, not from the result.
			return args[0];
		}

		/**
		 * While downloading updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(CityOBject result) {
			super.onPostExecute(result);
			// Removed, not only dismissed, so the next download's dialog names its own city.
			removeDialog(0);
			
			if (!isDownloadFinished) {
				Toast.makeText(CitySelect.this, "Download failed, please try again later!!", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(CitySelect.this,	"Great, city downloaded!!", Toast.LENGTH_LONG).show();
				// The list is read fresh from preferences rather than from installedDbJSON, which
				// was loaded in onCreate and is not updated here.
				String currentDbList = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString("dbListJSON", null);
				
				// Check if database json is already created add it to the JSON object
				if (currentDbList != null) {
					JSONObject db = new JSONObject();
					try {
						db.put("dbName", result.getDblink());
						db.put("dbVersion", result.getVersion());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						JSONObject dblist = new JSONObject(currentDbList);
						// The new entry is appended without removing older ones of the same name.
						// deleteCityDBFromJSON later removes all entries with that name.
						dblist.getJSONArray("dbArray").put(db);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("dbListJSON", dblist.toString());
						editor.commit();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// This is the first install, so the stored {"dbArray":[...]} structure is
					// created with this single entry.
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
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("dbListJSON", dbListObject.toString());
					editor.commit();
				}
				// Update shared preference of selected database
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("currentDB", result.getDblink());
				editor.commit();
				Intent i = new Intent(CitySelect.this, MainActivity.class);
				// The "firstTime" extra tells MainActivity that this database has just been
				// downloaded, unlike the plain intent used when an installed city is tapped.
				i.putExtra("firstTime", true);
				startActivity(i);
				finish();
			}
		}
		
	}
}
