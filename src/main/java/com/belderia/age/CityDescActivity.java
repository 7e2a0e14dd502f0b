/*
 * Shows one place: its name and description, a paged gallery of its images and a player for its
 * sound, all read from the city database named by the "currentDB" preference. onCreate takes the
 * place id from the "id" extra, reads the poi row at once, and posts a task. That task decodes the
 * type 0 resource blobs into the pager and writes the type 1 blob to a temporary file for a
 * MediaPlayer that starts at once. The play, pause, rewind and forward buttons act on that shared
 * player, and onDestroy releases it. Each database read opens and closes the file itself and turns
 * a failure into an empty result.
 */
package com.belderia.age;

import android.app.Activity;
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
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CityDescActivity extends Activity {

	/**
	 * The pager adapter keeps this same list rather than a copy. The posted task clears it,
	 * refills it and then sets a new adapter, so the pager and the data stay in step.
	 */
	private ArrayList<Bitmap> images = new ArrayList<Bitmap>();
	MediaPlayer mediaPlayer;
	/**
	 * Set only by getSoundFromDb, and stays null when the place has no type 1 resource row.
	 */
	private byte[] soundData;
	private Handler mHandler = new Handler();
	private int poiInfoId;
	TextView title, desc;
	File tempMp3;
	private ViewPager viewPager;
	private int poi_id;
	private boolean isPaused = false;

	private ImageButton imgPlay;
	private ImageButton imgPause;
	private ImageButton imgRewind;
	private ImageButton imgForward;

	public static final String PREFERENCES_NAME = "cityprefs";
	private SharedPreferences  prefs;
	private String currentDbName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.place_desc_blue2);

		prefs = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		currentDbName =  prefs.getString("currentDB", null);      
		poiInfoId = prefs.getInt("currentPoiInfoId", 1);
		// The intent extra replaces the stored value; without an "id" extra the place with _id 1
		// is shown.
		poiInfoId = this.getIntent().getIntExtra("id", 1);

		viewPager = (ViewPager) findViewById(R.id.view_pager);

		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setFillColor(Color.parseColor("#E79C00"));
		// The pager gets an adapter over the still-empty list here because the indicator's
		// setViewPager needs the pager to have an adapter. The posted task later replaces it.
		ImagePagerAdapter adapter = new ImagePagerAdapter(images);
		viewPager.setAdapter(adapter);

		// Bind the indicator to the view pager
		PageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(viewPager);

		// Runs on the main thread after onCreate returns. mediaPlayer is only created inside this
		// task, so the button handlers rely on it having run.
		mHandler.post(new Runnable() {
			public void run() {
				images.clear();
				getPlaceImages(poiInfoId);
				ImagePagerAdapter adapter = new ImagePagerAdapter(images);
				viewPager.setAdapter(adapter);

				// Bind the indicator to the view pager
				PageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
				mIndicator.setViewPager(viewPager);

				mediaPlayer = new MediaPlayer();
				getSoundFromDb(poiInfoId);
				// getSoundFromDb must run first, because it sets the soundData that is written
				// here; a place with no sound row leaves it null, and nothing plays.
				if (soundData != null)
					createTmpMp3File(soundData);
			}
		});

		// Read synchronously in onCreate, before the posted task loads the images and sound.
		PlaceNode place = getPlaceInfoFromDB(poiInfoId);

		imgPlay = (ImageButton) findViewById(R.id.bttnPlayStop);
		imgPlay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				playSound();
			}
		});
		
		imgPause = (ImageButton) findViewById(R.id.bttnPause);
		imgPause.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				pauseSound();
			}
		});
		
		imgRewind = (ImageButton) findViewById(R.id.rewind);
		imgRewind.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				rewind();
			}
		});
		
		imgForward = (ImageButton) findViewById(R.id.forward);
		imgForward.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				playForward();
			}
		});
		
		title = (TextView) findViewById(R.id.title);
		// place is null when the row cannot be read; the title and description then stay empty.
		title.setText(place == null ? null : place.getTitle());

		desc = (TextView) findViewById(R.id.desc);
		desc.setText(place == null ? null : place.getDesc());
	}

	public static CityDescActivity newInstance() {
		return new CityDescActivity();
	}

	/**
	 * Stores the blob of the first type 1 resource row for this poi in soundData. With no row,
	 * getBlob throws on the empty cursor, the catch takes it, and soundData keeps its previous
	 * value.
	 */
	public void getSoundFromDb(int poi_id) {

		SQLiteDatabase database = null;
		Cursor queryCursor = null;

		try {
			database = SQLiteDatabase.openDatabase(Environment
					.getExternalStorageDirectory().toString() + "/age/" + currentDbName,
					null, SQLiteDatabase.OPEN_READWRITE);

			queryCursor = database.query("resources", new String[] { "data" },
					"poi_id =" + poi_id + " and type = 1", null, null, null,
					null);
			queryCursor.moveToFirst();
			soundData = queryCursor.getBlob(0);

		} catch (Exception e) {
			System.out.println("greska " + e);
		} finally {
			close(queryCursor, database);
		}

	}

	/**
	 * Commas in latitude, longitude and altitude become dots before Float.parseFloat, so "45,25"
	 * gives 45.25f. A missing row, a null column or an unparsable number goes to the catch, and
	 * the method returns null.
	 */
	public PlaceNode getPlaceInfoFromDB(int poi_id) {

		SQLiteDatabase database = null;
		Cursor queryCursor = null;

		try {
			database = SQLiteDatabase.openDatabase(Environment
					.getExternalStorageDirectory().toString() + "/age/" + currentDbName,
					null, SQLiteDatabase.OPEN_READWRITE);

			queryCursor = database.query("poi", new String[] { "latitude",
					"longitude", "name", "desc", "altitude" }, "_id =" + poi_id,
					null, null, null, null);
			queryCursor.moveToFirst();

			String title = queryCursor.getString(2);
			String description = queryCursor.getString(3);
			String latit = queryCursor.getString(0);
			String longit = queryCursor.getString(1);
			String altitude = queryCursor.getString(4);

			latit = latit.replace(",", ".");
			longit = longit.replace(",", ".");
			altitude = altitude.replace(",", ".");

			return (new PlaceNode(poi_id, title, null, description,
					Float.parseFloat(latit), Float.parseFloat(longit),
					Float.parseFloat(altitude)));

		} catch (Exception e) {
			System.out.println("greska " + e);
		} finally {
			close(queryCursor, database);
		}

		return null;
	}

	/**
	 * Appends one bitmap per type 0 row, in cursor order. decodeByteArray returns null for bytes
	 * it cannot decode, and that null is added, so that page shows no image. A null blob throws on
	 * length, which ends the loop and keeps the images added before it.
	 */
	public void getPlaceImages(int poi_id) {

		SQLiteDatabase database = null;
		Cursor queryCursor = null;

		try {
			database = SQLiteDatabase.openDatabase(Environment
					.getExternalStorageDirectory().toString() + "/age/" + currentDbName,
					null, SQLiteDatabase.OPEN_READWRITE);

			queryCursor = database.query("resources", new String[] { "_id",
					"data" }, "poi_id =" + poi_id + " and type = 0", null,
					null, null, null);

			while (queryCursor.moveToNext()) {

				int id = queryCursor.getInt(0);
				byte[] bitmapdata = queryCursor.getBlob(1);
				Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0,
						bitmapdata.length);

				images.add(bitmap);

				System.out.println("id " + id);

			}

		} catch (Exception e) {
			System.out.println("greska " + e);
		} finally {
			close(queryCursor, database);
		}

	}

	private static void close(Cursor cursor, SQLiteDatabase database) {
		if (cursor != null) {
			cursor.close();
		}
		if (database != null) {
			database.close();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// null when the screen goes before its posted task ran
		if (mediaPlayer == null) {
			return;
		}
		// stop is called only while the player is playing; release frees the player in either
		// case.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.release();
	}
	
	private CirclePageIndicator mIndicator;

	/**
	 * Builds one full-size, centre-cropped ImageView on black for each bitmap. instantiateItem
	 * returns the view itself as the page key, so isViewFromObject compares by identity.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private ArrayList<Bitmap> mBitmapImages = new ArrayList<Bitmap>();

		public ImagePagerAdapter(ArrayList<Bitmap> bitmapImages) {
			mBitmapImages = bitmapImages;
		}

		@Override
		public int getCount() {
			return mBitmapImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Context context = getApplicationContext();
			ImageView imageView = new ImageView(context);
			int padding = context.getResources().getDimensionPixelSize(
					R.dimen.padding_medium);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setBackgroundColor(Color.BLACK);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			imageView.setImageBitmap(mBitmapImages.get(position));
			((ViewPager) container).addView(imageView, 0);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}

	}

	/**
	 * MediaPlayer is given a file descriptor rather than the bytes, so the blob is first written
	 * to a temporary file in the cache directory. prepare runs synchronously on the main thread.
	 * An IOException at any step is printed and leaves the player unprepared.
	 */
	private void createTmpMp3File(byte[] mp3SoundByteArray) {
		try {
			tempMp3 = File.createTempFile("tempmp3", "mp3", getCacheDir());
			tempMp3.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(tempMp3);
			fos.write(mp3SoundByteArray);
			fos.close();
			FileInputStream fis = new FileInputStream(tempMp3);
			mediaPlayer.setDataSource(fis.getFD());
			fis.close();
			tempMp3.delete(); // the player keeps its own copy of the descriptor
			mediaPlayer.prepare();

			playSound(); // starts playback right away

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Acts only when the player is not playing. After a pause, start continues from the paused
	 * position.
	 */
	public void playSound() {
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
	}

	/**
	 * Does nothing unless the player is playing.
	 */
	public void pauseSound() {
		if (mediaPlayer.isPlaying()) {
			isPaused = true;
			mediaPlayer.pause();
		}
	}

	/**
	 * Skips 5000 ms ahead, for example from 12000 to 17000, but only while the player is playing,
	 * so it has no effect when paused.
	 */
	public void playForward() {
		if (mediaPlayer.isPlaying()) {
			int pos = mediaPlayer.getCurrentPosition() + 5000;
			mediaPlayer.seekTo(pos);
		}
	}

	/**
	 * Goes back 5000 ms and clamps at the start, so 12000 becomes 7000 and 3000 becomes 0. It acts
	 * only while the player is playing.
	 */
	public void rewind() {
		if (mediaPlayer.isPlaying()) {
			if (mediaPlayer.isPlaying()) {
				int pos = mediaPlayer.getCurrentPosition() - 5000;
				if (pos > 0)
					mediaPlayer.seekTo(pos);
				else
					mediaPlayer.seekTo(0);
			}
		}
	}
}
