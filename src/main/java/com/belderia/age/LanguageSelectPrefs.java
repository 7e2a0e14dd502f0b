/*
 * A full-screen start screen that lists languages and opens CitySelectPrefsListView with the short
 * code of the chosen language. onCreate fills languageList with six built-in entries and shows
 * them through LangListAdapter after a three-second delay. When a network is available, onCreate
 * also starts GetLanguagesJSONTask. That task downloads a JSON list, stores the raw text in shared
 * preferences under "languagesJSON" and appends the parsed entries to the same list. If the
 * request does not end with status 200, the copy saved by an earlier run is parsed instead. If no
 * usable copy exists, a dialog offering Wi-Fi settings appears. Downloaded languages always follow
 * the built-in ones, because every load appends to one shared list.
 */
package com.belderia.age;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageSelectPrefs extends Activity {
	private int screenWidthPix;
	private DisplayMetrics metrics;
	/**
	 * Shared by the adapter, the click listener and the parser. List positions index straight into
	 * it, and downloaded entries are appended after the six built-ins.
	 */
	private ArrayList<LanguageOBject> languageList = new ArrayList<LanguageOBject>();
	/**
	 * Also the file in which the downloaded language JSON is cached.
	 */
	public static final String PREFERENCES_NAME = "cityprefs";
	SharedPreferences prefs;
	private ListView langListView;
	private RelativeLayout container;
	/**
	 * After onCreate, height holds the height of one row rather than the screen height.
	 */
	private int height, width;
	private Handler mHandler = new Handler();
	private String langJSON;
	public static final String LANG_URL = "http://www.langs.example/languages.json";
	/**
	 * Written on the task's worker thread and read in onPostExecute. It is set to -1 when the
	 * request or parsing throws.
	 */
	private int responseCode;
	DisplayImageOptions options;
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A connection still being set up also counts as online here.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	public int getImagePic(String lang){
		int img = 0;
		// Matches on the English name. The built-in German entry is named "Germany", so that is
		// the string tested. Any other name, including "Chinese" and any downloaded name, gets the
		// china drawable.
		if (lang.equals("Serbian")) img = R.drawable.serbia;
		else if (lang.equals("English")) img = R.drawable.uk;
		else if (lang.equals("Russian")) img = R.drawable.russia;
		else if (lang.equals("French")) img = R.drawable.france;
		else if (lang.equals("Germany")) img = R.drawable.germany;
		else img = R.drawable.china;
		return img;
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Ends the crash-reporting session started in onCreate.
		BugSenseHandler.closeSession(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		// Images are cached on disk in the app cache directory without a size limit, and only one
		// size of each image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
        .diskCache(new UnlimitedDiscCache(getCacheDir()))
        .denyCacheImageMultipleSizesInMemory()
        .build();
		ImageLoader.getInstance().init(config);
		// RGB_565 stores two bytes per pixel instead of the four used by ARGB_8888.
		options = new DisplayImageOptions.Builder()
		 	.showImageOnLoading(R.drawable.transp_bg) // resource or drawable
			.showImageForEmptyUri(R.drawable.transp_bg) // resource or drawable
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
		ImageLoader.getInstance().init(config);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		setContentView(R.layout.lang_select1);
		container = (RelativeLayout) findViewById(R.id.rel_cont);
		prefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Read before the download task starts, so this keeps the copy from an earlier run even
		// after getLanguagesJSON overwrites the preference. It is null on first launch.
		langJSON = prefs.getString("languagesJSON", null);
		System.out.println("Language prefs: " + langJSON);
		metrics = getResources().getDisplayMetrics();
		screenWidthPix = metrics.widthPixels;
		languageList.add(new LanguageOBject("Serbian", "Srpski", "srp","",true));
		languageList.add(new LanguageOBject("English", "English", "eng","",true));
		languageList.add(new LanguageOBject("Russian", "Русский", "rus","",true));
		languageList.add(new LanguageOBject("French", "Français", "fre","",true));
		languageList.add(new LanguageOBject("Germany", "Deutsch", "ger","",true));
		languageList.add(new LanguageOBject("Chinese", "中国的", "chi","",true));


		// Splits the screen height among the six built-ins: 1920 px gives 320 px per row.
		// Downloaded rows reuse this height, so a longer list runs past the screen and scrolls.
		height = height / languageList.size();
		langListView = (ListView) findViewById(R.id.listView1);
		langListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				Intent citySelect = new Intent(
						LanguageSelectPrefs.this,
						CitySelectPrefsListView.class);
				// The position indexes languageList, so the extra is the short code of the tapped
				// row, such as "eng".
				citySelect.putExtra("lang", languageList.get(position)
						.getShorty());
				startActivity(citySelect);
			}
		});
		// The list gets its adapter and is made visible 3000 ms later, whatever the download does.
		new Handler().postDelayed(new Runnable() {
			
				@Override
				public void run() {
					langListView.setAdapter(new LangListAdapter());
					langListView.setVisibility(View.VISIBLE);				
				}
			}, 3000);
		// When offline, neither a download nor a parse of the cached JSON happens, so only the
		// built-in entries appear.
		if (isOnline()) {
			new GetLanguagesJSONTask().execute();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	public class LangListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return languageList.size();
		}

		@Override
		public Object getItem(int pos) {
			return languageList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Every id is 0, and the click listener relies on position instead.
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup vG) {
			// A fresh row is inflated on each call, ignoring the recycled view, and its height is
			// forced to the per-row height.
			v = getLayoutInflater().inflate(R.layout.language_row,  vG,false);
			v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
			ImageView img = (ImageView) v.findViewById(R.id.imageView1);
			img.setImageResource(getImagePic(languageList.get(pos).getLanguage()));
			TextView txt = (TextView) v.findViewById(R.id.textView1);
			txt.setText(languageList.get(pos).getLangOrigName());
			return v;
		}
		
	}
	private class GetLanguagesJSONTask extends AsyncTask<String, Void, Void> {
		/**
		 * Shown on the UI thread in onPreExecute and dismissed in onPostExecute, so it covers the
		 * whole download.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				LanguageSelectPrefs.this);
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Loading, please wait...");
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {

			// Runs on the worker thread and fills responseCode, the cached preference and
			// languageList.
			getLanguagesJSON(LANG_URL);
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog.isShowing())
				dialog.dismiss();
			dialog.cancel();
			// With status 200, getLanguagesJSON has already appended the downloaded entries, so
			// only a fresh adapter is needed. Any other code, including -1 from an exception,
			// takes the fallback below.
			if (responseCode == HttpStatus.SC_OK) {
				System.out.println("JSON OK");
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						container.setBackgroundColor(Color.parseColor("#244254"));
						langListView.setAdapter(new LangListAdapter());
						langListView.setVisibility(View.VISIBLE);
					}
				}, 3000);
			} else {
				Toast.makeText(
						LanguageSelectPrefs.this,
						"JSON parsing error...try to load local JSON",
						Toast.LENGTH_LONG).show();
				// Passes onlineLoad as false, so the parser schedules the list refresh itself.
				parseLanguagesJSON(langJSON,false);
			}
		}

	}
	private void getLanguagesJSON(String urlToSendRequest) {
		Log.i("URL", urlToSendRequest);
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urlToSendRequest);
			HttpResponse httpResponse;
			httpResponse = httpClient.execute(httpGet);
			// Recorded before the body is read, so an exception later in this method still
			// replaces it with -1.
			responseCode = httpResponse.getStatusLine().getStatusCode();
			String message = httpResponse.getStatusLine().getReasonPhrase();
			System.out.println("Response Code :" + responseCode);
			System.out.println("Response Message :" + message);
			HttpEntity ent = httpResponse.getEntity();
			if (ent != null) {
				InputStream instream = ent.getContent();
				String response = convertStreamToString(instream);
				System.out.println("Lang response: " + response);
				System.out.println("Response Code: " + responseCode);
				// The body is cached before it is parsed, whatever the status code.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("languagesJSON", response);
				editor.apply();
				parseLanguagesJSON(response,true);
				instream.close();
			}
		} catch (Exception ex) {
			responseCode = -1;
			Log.i("JSON parsing error!!", "---------------------");
			ex.printStackTrace();
		}
	}
	/**
	 * Null or malformed input leads to the Wi-Fi dialog. Each array element needs the keys
	 * language, langOrigName, shorty, iconRel and a boolean disable. A missing key throws a
	 * JSONException that is caught, and entries added before the bad element stay in the list.
	 */
	public void parseLanguagesJSON(String jsonInput, boolean onlineLoad){
		JSONObject jLang = null;
		if (jsonInput != null) {
			try {
				jLang = new JSONObject(jsonInput);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			jLang = null;
		}
		if (jLang != null) {
			try {
				JSONArray langs = jLang.getJSONArray("languages");
				for (int i = 0; i < langs.length(); i++) {
					LanguageOBject lo = new LanguageOBject(langs.getJSONObject(i).getString("language"),
							langs.getJSONObject(i).getString("langOrigName"),langs.getJSONObject(i).getString("shorty"),
							langs.getJSONObject(i).getString("iconRel"), langs.getJSONObject(i).getBoolean("disable")
							);
					languageList.add(lo);
				}
				buttonsAdded = true;
				// On an online load, onPostExecute does the refresh, so only the cached-copy path
				// posts one here.
				if (!onlineLoad){
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							container.setBackgroundColor(Color.parseColor("#244254"));
							langListView.setAdapter(new LangListAdapter());
							langListView.setVisibility(View.VISIBLE);
						}
					}, 3000);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
			showGreskaDialogBox("Internet?", "Turn on WiFi please and try again.", LanguageSelectPrefs.this);
	}
	public void showGreskaDialogBox(String title, String poruka, Context c){
		try{
		AlertDialog.Builder myBuilder = new AlertDialog.Builder(c);
		Drawable img = CheckConnectivity.getMyMarker(c, R.drawable.greska32);
		myBuilder.setIcon(img)
		.setTitle(title)
	    .setMessage(poruka+"\n")
	    .setNegativeButton("Ok", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The Ok button sends the user to the system Wi-Fi settings screen.
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));			
			}
		}).show();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, the last included, ends with "\n" whatever line ending it had
				// before.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed here in every case, so callers get it back already closed.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public class LanguageOBject {
		/**
		 * relUrl is kept relative and is only joined to the base URL when read.
		 */
		private String language, langOrigName,shorty, relUrl;
		private boolean disable;
		/**
		 * The built-in entries pass true for disable and an empty relUrl.
		 */
		public LanguageOBject(String language, String langOrigName, String shorty,String relUrl, boolean disable){
			this.language = language;
			this.langOrigName = langOrigName;
			this.shorty = shorty;
			this.relUrl = relUrl;
			this.disable = disable;
		}
		public boolean isDisable() {
			return disable;
		}
		public void setDisable(boolean disable) {
			this.disable = disable;
		}
		public String getLanguage() {
			return language;
		}
		public void setLanguage(String language) {
			this.language = language;
		}
		public String getLangOrigName() {
			return langOrigName;
		}
		public void setLangOrigName(String langOrigName) {
			this.langOrigName = langOrigName;
		}
		public String getShorty() {
			return shorty;
		}
		public void setShorty(String eng) {
			this.shorty = eng;
		}
		public String getRelUrl() {
			// Puts Constants.base_url first. An empty relUrl, as in the built-ins, yields the base
			// URL alone.
			return Constants.base_url+relUrl;
		}
		public void setRelUrl(String relUrl) {
			this.relUrl = relUrl;
		}
		
	}
	boolean buttonsAdded = false;
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// The scale is densityDpi divided by 160. At 320 dpi, 10 dp gives 20 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// The inverse of convertDpToPixel. At 480 dpi, 30 px gives 10 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

}
