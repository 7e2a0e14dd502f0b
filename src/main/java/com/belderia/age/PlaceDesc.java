/*
 * Shows one place: its title and description, a swipeable set of pictures with a dot indicator,
 * and an audio clip that starts playing on its own. Each database read opens the SQLite file named
 * by the "currentDB" preference under the age folder on external storage, queries by the place id
 * from the intent, and closes cursor and database in a finally block. onCreate fills the text and
 * the pager; onResume, through a posted task, reloads the pictures, builds a fresh player, writes
 * the clip bytes to a cache file and plays it. The button handlers need that player to exist.
 */
package com.belderia.age;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PlaceDesc extends SherlockActivity {
	SharedPreferences prefs;
	/**
	 * File name of the active database inside the age folder; null when the preference was never
	 * set.
	 */
	private String currentDbName;
	public static final String PREFERENCES_NAME = "cityprefs";
	/**
	 * Id of the place shown, from the intent extra "id", or 1 when the extra is absent.
	 */
	private int poi_id;
	private byte[] soundData;
	private boolean isPaused = false;

	private boolean isStopped = false;

	private boolean isPlaying = false;
	MediaPlayer mediaPlayer;
	File tempMp3;
	TextView title, desc;
	private ImageButton imgPlay;
	/**
	 * Bitmaps shown by the pager; the adapter holds this same list, so clearing or adding here
	 * changes what it shows.
	 */
	private ArrayList<Bitmap> images = new ArrayList<Bitmap>();
	private ViewPager viewPager;
	private CirclePageIndicator mIndicator;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_desc_blue2);
		prefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		currentDbName = prefs.getString("currentDB", null);

		poi_id = getIntent().getIntExtra("id", 1);
		getPlaceImages(poi_id);
		// node is null when the row is missing or a number fails to parse; the title and
		// description then stay empty.
		PlaceNode node = getPlaceInfoFromDB(poi_id);

		imgPlay = (ImageButton) findViewById(R.id.bttnPlayStop);
		title = (TextView) findViewById(R.id.title);
		title.setText(node == null ? null : node.getTitle());
		desc = (TextView) findViewById(R.id.desc);
		desc.setText(node == null ? null : node.getDesc());

		// The bundled arena picture goes after the database pictures; onResume later clears the
		// list and reloads only the database pictures, so it is replaced once the posted task
		// runs.
		images.add(BitmapFactory.decodeResource(getResources(),
				R.drawable.arena));
		// Images adapter
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		ImagePagerAdapter adapter = new ImagePagerAdapter(images);
		viewPager.setAdapter(adapter);
		// Indicator
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(viewPager);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted rather than run inline, so the reload runs on the main thread after onResume has
		// returned.
		mHandler.post(new Runnable() {
			public void run() {
				// Cleared first so pictures are not doubled on each resume.
				images.clear();
				getPlaceImages(poi_id);
				// Images adapter
				ImagePagerAdapter adapter = new ImagePagerAdapter(images);
				viewPager.setAdapter(adapter);
				// Indicator
				mIndicator.setViewPager(viewPager);
				
				// Each resume makes a new player, so the previous one is freed first.
				if (mediaPlayer != null)
					mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
				// Stores its result in soundData, which createTmpMp3File then hands to this new
				// player.
				getSoundFromDb(poi_id);
				if (soundData != null)
					createTmpMp3File(soundData);

				
			}
		});

	}

	/**
	 * Reads the first type 1 resource of the place into soundData. With no row, moveToFirst fails,
	 * getBlob throws, the exception is printed and soundData keeps its previous value.
	 */
	public void getSoundFromDb(int poi_id) {
		Cursor c = null;
		SQLiteDatabase sqliteDataBase = null;
		try {
			sqliteDataBase = SQLiteDatabase.openDatabase(Environment
					.getExternalStorageDirectory().toString() + "/age/"
					+ currentDbName, null, SQLiteDatabase.OPEN_READWRITE);
			c = sqliteDataBase.query("resources", new String[] { "data" },
					"poi_id =" + poi_id + " and type = 1", null, null, null,
					null);
			c.moveToFirst();
			soundData = c.getBlob(0);
		} catch (Exception e) {
			System.out.println("greska " + e);
		} finally {
			close(c, sqliteDataBase);
		}

	}

	/**
	 * Builds a PlaceNode from the poi row with this _id, turning the text columns for coordinates
	 * and altitude into floats.
	 */
	public PlaceNode getPlaceInfoFromDB(int poi_id) {
		Cursor c = null;
		SQLiteDatabase sqliteDataBase = null;
		try {
			sqliteDataBase = SQLiteDatabase.openDatabase(Environment
					.getExternalStorageDirectory().toString() + "/age/"
					+ currentDbName, null, SQLiteDatabase.OPEN_READWRITE);
			c = sqliteDataBase
					.query("poi", new String[] { "latitude", "longitude",
							"name", "desc", "altitude" }, "_id =" + poi_id,
							null, null, null, null);
			c.moveToFirst();

			// Indexes follow the projection: 0 latitude, 1 longitude, 2 name, 3 desc, 4 altitude.
			String temp_name = c.getString(2);
			String temp_opis = c.getString(3);
			String temp_lat = c.getString(0);
			String temp_lon = c.getString(1);
			String temp_height = c.getString(4);

			// ovo je zarad toga posto je tako npa dobijam koordinate nekom
			// meni nepoznatom lokalizacijom
			temp_lat = temp_lat.replace(",", ".");
			// Commas become dots so Float.parseFloat accepts the text, e.g. "44,8125" becomes
			// 44.8125.
			temp_lon = temp_lon.replace(",", ".");
			temp_height = temp_height.replace(",", ".");

			// The return runs from inside the try, and finally still closes cursor and database
			// before the node reaches the caller.
			return new PlaceNode(poi_id, temp_name, null, temp_opis,
					Float.parseFloat(temp_lat), Float.parseFloat(temp_lon),
					Float.parseFloat(temp_height));
		} catch (Exception e) {
			System.out.println("greska " + e);
		} finally {
			close(c, sqliteDataBase);
		}
		return null;
	}

	/**
	 * Appends each type 0 resource of the place to images, decoding each blob in query order. The
	 * cursor starts before the first row, so moveToNext visits every row and none when there are
	 * no rows; an exception stops the loop but keeps bitmaps already added.
	 */
	public void getPlaceImages(int poi_id) {
		Cursor c = null;
		SQLiteDatabase sqliteDataBase = null;
		try {
			sqliteDataBase = SQLiteDatabase.openDatabase(Environment
					.getExternalStorageDirectory().toString() + "/age/"
					+ currentDbName, null, SQLiteDatabase.OPEN_READWRITE);
			c = sqliteDataBase.query("resources", new String[] { "_id", "data" },
					"poi_id =" + poi_id + " and type = 0", null, null, null,
					null);
			Bitmap bitmap = null;
			while (c.moveToNext()) {

				int id = c.getInt(0);
				byte[] bitmapdata = c.getBlob(1);
				// decodeByteArray returns null for bytes it cannot decode, and that null is still
				// added to the list.
				bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0,
						bitmapdata.length);
				images.add(bitmap);
				System.out.println("id " + id);

			}
		} catch (Exception e) {
			System.out.println("greska " + e);
		} finally {
			close(c, sqliteDataBase);
		}
	}

	/**
	 * Closes whichever of the two was opened; either may be null when openDatabase or query threw
	 * first.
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
	protected void onStop() {
		super.onStop();
		// null when the screen stops before its posted task ran
		if (mediaPlayer == null)
			return;
		// The field still refers to the released player afterwards; onResume replaces it.
		mediaPlayer.stop();
		mediaPlayer.release();
	}

	/**
	 * Writes the clip to a cache file, gives its descriptor to the player, prepares synchronously
	 * and starts playback. The player must be new and idle, since setDataSource is called once per
	 * player; only IOException is caught.
	 */
	private void createTmpMp3File(byte[] mp3SoundByteArray) {
		try {
			// create temp file that will hold byte array
			tempMp3 = File.createTempFile("tempmp3", "mp3", getCacheDir());
			tempMp3.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(tempMp3);
			fos.write(mp3SoundByteArray);
			fos.close();

			FileInputStream fis = new FileInputStream(tempMp3);
			mediaPlayer.setDataSource(fis.getFD());

			fis.close();
			tempMp3.delete(); // the player keeps its own copy of the descriptor
			// prepare blocks until the data is ready; starting before it would fail.
			mediaPlayer.prepare();
			playSound(null);

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts when stopped or paused; when already playing, jumps back to the start, keeps playing
	 * and sets the button image to play_48.
	 */
	public void playSound(View v) {
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		} else {
			mediaPlayer.seekTo(0);

			imgPlay.setImageResource(R.drawable.play_48);

		}

	}

	public void pauseSound(View v) {
		if (mediaPlayer.isPlaying()) {
			isPaused = true;
			mediaPlayer.pause();
		}
	}

	public void playForward(View v) {
		if (mediaPlayer.isPlaying()) {
			// Moves five seconds ahead, e.g. 12000 ms becomes 17000 ms.
			int pos = mediaPlayer.getCurrentPosition() + 5000;
			mediaPlayer.seekTo(pos);

		}
	}

	public void rewind(View v) {
		if (mediaPlayer.isPlaying()) {
			if (mediaPlayer.isPlaying()) {
				// Moves five seconds back, clamped at zero: at 3000 ms the result is -2000, so it
				// seeks to 0.
				int pos = mediaPlayer.getCurrentPosition() - 5000;
				if (pos > 0) {
					mediaPlayer.seekTo(pos);

				} else {
					mediaPlayer.seekTo(0);

				}

			}
		}

	}

	/**
	 * Makes one full-size, center-cropped ImageView on black for each bitmap and removes it when
	 * the pager drops that page.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private ArrayList<Bitmap> mBitmapImages = new ArrayList<Bitmap>();

		public ImagePagerAdapter(ArrayList<Bitmap> images) {
			// Keeps the caller's list itself, not a copy, so changes to that list change getCount.
			mBitmapImages = images;
		}

		@Override
		public int getCount() {
			return mBitmapImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Context context = PlaceDesc.this;
			ImageView imageView = new ImageView(PlaceDesc.this);
			context.getResources().getDimensionPixelSize(
					R.dimen.padding_medium);
			imageView.setScaleType(ScaleType.CENTER_CROP);
			imageView.setBackgroundColor(Color.BLACK);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT,
					Gravity.CENTER));
			imageView.setImageBitmap(mBitmapImages.get(position));
			((ViewPager) container).addView(imageView, 0);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}
	}

}
