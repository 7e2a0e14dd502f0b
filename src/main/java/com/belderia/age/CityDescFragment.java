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
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

public class CityDescFragment extends Fragment {
	public static final String PREFERENCES_NAME = "cityprefs";
	ViewPager viewPager;
	TextView title;
	TextView desc;
	private ArrayList<Bitmap> images = new ArrayList<Bitmap>();
	private CirclePageIndicator mIndicator;
	private byte[] soundData;
	private int poiInfoId;
	private ImageButton imgPlay;
	private ImageButton imgPause;
	private ImageButton imgRewind;
	private ImageButton imgForward;
	private boolean isPaused = false;
	private String currentDbName;
	MediaPlayer mediaPlayer;
	SharedPreferences prefs;
	File tempMp3;
	private Handler mHandler = new Handler();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.place_desc_blue, container, false);
		// Get info from shared prefs
		prefs = getActivity().getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// Get current DB name from shared prefs

		currentDbName = prefs.getString("currentDB", null);
		// Get current poi ID - reference to dabase where images are stored
		poiInfoId = prefs.getInt("currentPoiInfoId", 1);

		// Arguments take priority over the stored "currentPoiInfoId"; either source falls back to
		// 1 when the key is absent.
		if (getArguments() != null) {
			poiInfoId = getArguments().getInt("poi", 1);
		}
		viewPager = (ViewPager) v.findViewById(R.id.view_pager);

		// Make reference on circle indicator view
		mIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
		mIndicator.setFillColor(Color.parseColor("#E79C00"));

		ImagePagerAdapter adapter = new ImagePagerAdapter(images);
		viewPager.setAdapter(adapter);
		PageIndicator mIndicator = (CirclePageIndicator) v
				.findViewById(R.id.indicator);
		mIndicator.setViewPager(viewPager);

		// Get the rest of the info
		// Get all images store for current poi and display them in viewpager
		mHandler.post(new Runnable() {

			// This runs after onCreateView has returned, so the pager first shows the empty list
			// and is filled here.
			public void run() {
				// Clearing first keeps a second run from appending duplicate bitmaps to the shared
				// list.
				images.clear();

				// Get poi images
				getPlaceImages(poiInfoId);
				// A new adapter is set so the pager rebuilds its pages from the refilled list, and
				// the indicator is rebound to match.
				ImagePagerAdapter adapter = new ImagePagerAdapter(images);
				viewPager.setAdapter(adapter);
				PageIndicator mIndicator = (CirclePageIndicator) v
						.findViewById(R.id.indicator);
				mIndicator.setViewPager(viewPager);
				// Get the audio data

				// A view made again gets a new player, so the one of the previous view is freed.
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
				mediaPlayer = new MediaPlayer();

				// The player is created before the lookup, so the buttons have an instance even
				// when no audio row exists.
				getSoundFromDb(poiInfoId);
				// soundData stays null when the query throws, so no temp file is written and
				// nothing plays.
				if (soundData != null) {
					createTmpMp3File(soundData);
				}
			}
		});
		// Get place info

		PlaceNode node = getPlaceInfoFromDB(poiInfoId);

		imgPlay = (ImageButton) v.findViewById(R.id.bttnPlayStop);
		imgPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				playSound();
			}
		});

		imgPause = (ImageButton) v.findViewById(R.id.bttnPause);
		imgPause.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				pauseSound();

			}
		});
		// Rewind
		imgRewind = (ImageButton) v.findViewById(R.id.rewind);
		imgRewind.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				rewind();

			}
		});
		// Play forward

		imgForward = (ImageButton) v.findViewById(R.id.forward);
		imgForward.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				playForward();

			}
		});

		title = (TextView) v.findViewById(R.id.title);
		// node is null when the row cannot be read; the title and description then stay empty.
		title.setText(node == null ? null : node.getTitle());
		desc = (TextView) v.findViewById(R.id.desc);
		desc.setText(node == null ? null : node.getDesc());

		return v;
	}

	/**
	 * No arguments are set, so the poi id comes from shared preferences.
	 */
	public static CityDescFragment newInstance() {
		CityDescFragment f = new CityDescFragment();

		return f;
	}

	// Get story audio data from database

	public void getSoundFromDb(int poi_id) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			// Each query opens the file <external storage>/age/<currentDbName> and closes it again
			// in finally.
			db = SQLiteDatabase.openDatabase(Environment
					.getExternalStorageDirectory().toString() + "/age/"
					+ currentDbName, null, SQLiteDatabase.OPEN_READWRITE);
			// Audio and images share the "resources" table: type 1 rows hold audio, type 0 rows
			// hold images. Only the first audio row is read.
			c = db.query("resources", new String[] { "data" }, "poi_id =" + poi_id +" and type = 1" , null, null, null, null);
			// Move cursor to first
			c.moveToFirst();

			// Get soud data
			soundData = c.getBlob(0);

		} catch (Exception e) {
			System.out.println("greska " + e);
		} finally {
			close(c, db);
		}

	}

	// Get place info from Sqlite database
	public PlaceNode getPlaceInfoFromDB(int poi_id) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = SQLiteDatabase.openDatabase(Environment
					.getExternalStorageDirectory().toString() + "/age/" + currentDbName, null,
					SQLiteDatabase.OPEN_READWRITE);
			c = db.query("poi", new String[] {"latitude", "longitude", "name", "desc", "altitude" },
					"_id =" + poi_id, null, null, null, null);
			// Move cursor to first
			c.moveToFirst();
			// Create place srting from db
			String dbTitle = c.getString(2);
			String dbDesc = c.getString(3);
			String dbLatitude = c.getString(0);
			String dbLongitude = c.getString(1);
			String dbAlt = c.getString(4);
			// Coordinates may be stored with a decimal comma; "45,25" becomes "45.25" so
			// Float.parseFloat accepts it.
			dbLatitude = dbLatitude.replace(",", ".");
			dbLongitude = dbLongitude.replace(",", ".");
			dbAlt = dbAlt.replace(",", ".");
			// CReate PlaceNode object
			PlaceNode resPlace = new PlaceNode(poi_id, dbTitle, null, dbDesc,
					Float.parseFloat(dbLatitude), Float.parseFloat(dbLongitude),Float.parseFloat(dbAlt) );
			return resPlace;

		} catch (Exception e) {
			System.out.println("greska " + e);
		} finally {
			close(c, db);
		}

		// Reached only when opening, reading or parsing fails.
		return null;

	}

	public void getPlaceImages(int poi_id) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = SQLiteDatabase.openDatabase(Environment
					.getExternalStorageDirectory().toString() + "/age/"
					+ currentDbName, null, SQLiteDatabase.OPEN_READWRITE);
			c = db.query("resources", new String[] { "_id", "data" }, "poi_id =" + poi_id +" and type = 0", null, null, null, null);
			// Move through cursor
			while (c.moveToNext()) {
				// Get id
				int id = c.getInt(0);

				// Get image
				byte[] bitmapdata = c.getBlob(1);
				// Pages follow the order of the query result; a blob that cannot be decoded yields
				// a null bitmap, which is still added.
				Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0,
						bitmapdata.length);
				// Add it to images list

				images.add(bitmap);

				System.out.println("id " + id);

			}

		} catch (Exception e) {
			System.out.println("greska " + e);
		} finally {
			close(c, db);
		}

	}

	/**
	 * Either argument may be null when opening or querying threw before it was assigned.
	 */
	private static void close(Cursor cursor, SQLiteDatabase database) {
		if (cursor != null) {
			cursor.close();
		}
		if (database != null) {
			database.close();
		}
	}

	// ///////////////PLAYER PART CODE
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop is called only while playing; release frees the player in either case. It is null
		// when the fragment goes before its posted runnable ran.
		if (mediaPlayer == null) {
			return;
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.release();
	}

	// Custom image view pager adapter
	private class ImagePagerAdapter extends PagerAdapter {
		private ArrayList<Bitmap> mBitmapImages = new ArrayList<Bitmap>();

		public ImagePagerAdapter(ArrayList<Bitmap> mBitmapImages) {
			this.mBitmapImages = mBitmapImages;
		}

		@Override
		public int getCount() {
			return mBitmapImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The object is the ImageView returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Context context = getActivity();
			ImageView imageView = new ImageView(context);
			int padding = context.getResources().getDimensionPixelSize(
					R.dimen.padding_medium);

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setBackgroundColor(Color.BLACK);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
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

	// Create tmp *.mp3 and get blob data into it
	private void createTmpMp3File(byte[] mp3SoundByteArray) {

		try {
			// create temp file that will hold byte array
			tempMp3 = File
					.createTempFile("tempmp3", "mp3", getActivity().getCacheDir());
			// The file lives in the cache directory and is marked for removal when the VM exits.
			tempMp3.deleteOnExit();

			FileOutputStream fos = new FileOutputStream(tempMp3);
			fos.write(mp3SoundByteArray);
			fos.close();
			// The player keeps its own copy of the descriptor, so the stream is closed and the
			// file removed once setDataSource returns.
			FileInputStream fis = new FileInputStream(tempMp3);
			mediaPlayer.setDataSource(fis.getFD());
			fis.close();
			tempMp3.delete();

			// Preparing synchronously makes the player ready before the automatic start below.
			mediaPlayer.prepare();

			playSound();

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	// Play sound

	public void playSound() {
		if (!mediaPlayer.isPlaying()) {

			mediaPlayer.start();

		}
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	// Player code
	// Player pause

	public void pauseSound() {
		if (mediaPlayer.isPlaying()) {
			isPaused = true;

			mediaPlayer.pause();

		}
	}

	// Play + X second
	public void playForward() {
		// Seeking only happens while playing, so a paused player ignores forward and rewind.
		// Example: 12000 ms becomes 17000 ms.
		if (mediaPlayer.isPlaying()) {
			int pos = mediaPlayer.getCurrentPosition();
			pos += 5000;
			mediaPlayer.seekTo(pos);
		}
	}

	// Play - X second
	public void rewind() {

		if (mediaPlayer.isPlaying()) {
			if (mediaPlayer.isPlaying()) {
				int pos = mediaPlayer.getCurrentPosition();
				pos -= 5000;
				// Positions below zero are clamped; rewinding from 3000 ms goes to 0 rather than
				// -2000.
				if (pos > 0) {
					mediaPlayer.seekTo(pos);
				} else {
					mediaPlayer.seekTo(0);
				}
			}

		}
	}
}
