package com.belderia.age;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AboutCityFragment extends Fragment {

	/**
	 * Filled by readAboutPlaces and read by both the adapter and the click handler through the
	 * same position, so a list position is an index into this list.
	 */
	ArrayList<PlaceNode> places = new ArrayList<PlaceNode>();
	private ListView myList;
	private DisplayImageOptions options;
	/**
	 * Same preference file name as CityDescActivity, so both screens read the same "currentDB"
	 * entry.
	 */
	public static final String PREFERENCES_NAME = "cityprefs";
	private SharedPreferences prefs;
	/**
	 * File name under the "age" folder on external storage. When the "currentDB" preference is
	 * unset this is null, and the path ends in the text "null".
	 */
	private String currentDbName;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		prefs = this.getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		currentDbName =  prefs.getString("currentDB", null);
		// A view made again reads the rows again, so the previous ones go first.
		places.clear();
		readAboutPlaces();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getActivity()).imageDownloader(
				new SqliteImageDownloader(getActivity())).build();
		// The loader is a singleton whose init does nothing once a configuration is set. destroy
		// clears the old one so that this view's downloader, bound to the current activity, takes
		// effect.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);

		// With memory and disk caching off, every row image is read from the database again each
		// time it is shown. ImageScaleType.EXACTLY scales the bitmap to the view size, and RGB_565
		// stores each pixel in 2 bytes.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.transp_stub)
				.showImageOnLoading(R.drawable.transp_bg)
				.showImageForEmptyUri(R.drawable.transp_bg)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false)
				.cacheOnDisk(false).build();

		View res = inflater.inflate(R.layout.about_city, container, false);
		myList = (ListView) res.findViewById(R.id.aboutCityList);
		myList.setAdapter(new MyListAdapter());
		// The "id" extra is the place number (the poi _id), not the list position.
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				Intent placeDesc = new Intent(getActivity(), PlaceDesc.class);
				placeDesc.putExtra("id", places.get(position).getNumber());
				startActivity(placeDesc);
			}
		});

		return res;
	}

	public class SqliteImageDownloader extends BaseImageDownloader {

		public SqliteImageDownloader(Context context) {
			super(context);
		}

		private static final String SCHEME_DB = "db";
		private static final String DB_URI_PREFIX = SCHEME_DB + "://";

		@Override
		protected InputStream getStreamFromOtherSource(String imageUri,
				Object extra) throws IOException {
			InputStream stream;
			if (imageUri.startsWith(DB_URI_PREFIX)) {
				String path = imageUri.substring(DB_URI_PREFIX.length());
				byte[] imageData = getFirstPlaceImageBytes(path);
				if (imageData == null) {
					throw new IOException("No image for poi " + path);
				}
				stream = new ByteArrayInputStream(imageData);
			} else {
				stream = super.getStreamFromOtherSource(imageUri, extra);
			}
			return stream;
		}
	}

	/**
	 * Returns the data blob of the first resources row with this poi_id and type 0, the same type
	 * CityDescActivity decodes as gallery images. Returns null when there is no row, because
	 * getBlob on an empty cursor throws and the catch swallows it, or when any other step fails.
	 * poi_id goes into the where clause as written. The database is opened and closed on each
	 * call.
	 */
	public byte[] getFirstPlaceImageBytes(String poi_id) {
		SQLiteDatabase database = null;
		Cursor queryCursor = null;
		byte[] bitmapdata = null;
		try {
			database = SQLiteDatabase.openDatabase(Environment
					.getExternalStorageDirectory().toString() + "/age/" + currentDbName,
					null, SQLiteDatabase.OPEN_READWRITE);

			queryCursor = database.query("resources", new String[] { "_id",
					"data" }, "poi_id =" + poi_id + " and type = 0", null,
					null, null, null);
			queryCursor.moveToFirst();

			int id = queryCursor.getInt(0);

			bitmapdata = queryCursor.getBlob(1);

		} catch (Exception e) {
			System.out.println("greska " + e);

		} finally {
			// Runs in finally, so the cursor and database are released whether the query succeeded
			// or threw.
			close(queryCursor, database);
		}

		return bitmapdata;
	}

	/**
	 * Each null check covers an open or query that threw before its variable was assigned.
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
	 * Appends one PlaceNode for each poi row whose lead column is not null, using its _id and name
	 * with 0.0f as the third argument. Rows with a null lead are skipped. An exception stops the
	 * read, and rows added before it stay in the list.
	 */
	public void readAboutPlaces() {
		SQLiteDatabase database = null;
		Cursor c = null;
		String sqlitePath = "";
		try {
			sqlitePath = Environment.getExternalStorageDirectory().toString()
					+ "/age/" + currentDbName;
			database = SQLiteDatabase.openDatabase(sqlitePath, null,
					SQLiteDatabase.OPEN_READWRITE);

			c = database.query("poi", new String[] { "name", "desc",
					"_id", "latitude", "longitude", "lead" }, null, null,
					null, null, null);

			// The cursor starts before the first row, so moveToNext visits every row and the loop
			// does not run on an empty table.
			while (c.moveToNext()) {
				String name = c.getString(0);
				String desc = c.getString(1);
				int id = c.getInt(2);
				String lat = c.getString(3);
				String lon = c.getString(4);
				String lead = c.getString(5);

				// Decimal commas become dots, for example "44,8" becomes "44.8". A null latitude
				// or longitude throws here, and the catch then ends the whole read.
				lat = lat.replace(",", ".");
				lon = lon.replace(",", ".");

				if (lead != null) {
					places.add(new PlaceNode(id, name, 0.0f));
				}

				System.out.println("name:" + name);
				System.out.println("desc:" + desc);
				System.out.println("_id:" + id);

			}

		} catch (Exception e) {
			System.out.println("greska " + e.toString());
		} finally {
			close(c, database);
		}
	}

	private class MyListAdapter extends BaseAdapter {

		private ImageLoadingListener animateFirstListener = new MainActivity.AnimateFirstDisplayListener();

		public int getCount() {
			return places.size();
		}

		public Object getItem(int position) {
			return places.get(position);
		}

		public long getItemId(int position) {
			return places.get(position).getNumber();
		}

		/**
		 * Recycles convertView, keeping its ViewHolder in the view tag, so findViewById runs only
		 * for newly inflated list_row views.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			MainActivity.ViewHolder vholder = null;

			if (v == null) {
				v = getActivity().getLayoutInflater().inflate(
						R.layout.list_row, null);
				vholder = new MainActivity.ViewHolder();
				vholder.title = (TextView) v.findViewById(R.id.title);
				vholder.icon = (ImageView) v.findViewById(R.id.event_image);
				vholder.dist = (TextView) v.findViewById(R.id.dist);
				v.setTag(vholder);

			} else {
				vholder = (MainActivity.ViewHolder) v.getTag();
			}


			vholder.title.setText(places.get(position).getTitle());
			// Emptied on every bind; otherwise a recycled row would keep whatever text it had
			// before.
			vholder.dist.setText("");

			System.out.println("blaki "+places.get(position).getNumber());
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
					"db://" + places.get(position).getNumber(), vholder.icon,
					options, animateFirstListener);

			return v;
		}
	}

}
