package com.belderia.age;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.metaio.sdk.ARViewActivity;
import com.metaio.sdk.IGeometry;
import com.metaio.sdk.LLACoordinate;
import com.metaio.tools.io.AssetsManager;

import java.io.File;

/**
 * Location-based AR view of the chosen city: every poi row of the "currentDB" database stands at
 * its latitude, longitude and altitude, shown with the poi.png asset that MainActivity extracts.
 */
public class TutorialLocationBasedAR extends ARViewActivity {
	public static final String PREFERENCES_NAME = "cityprefs";

	@Override
	protected void loadContents() {
		metaioSDK.setTrackingConfiguration("GPS");
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		String currentDbName = prefs.getString("currentDB", null);
		String image = AssetsManager.getAssetPath(getApplicationContext(), "poi.png");
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory().toString()
					+ "/age/" + currentDbName, null, SQLiteDatabase.OPEN_READONLY);
			c = db.query("poi", new String[] { "name", "latitude", "longitude", "altitude" },
					null, null, null, null, null);
			while (c.moveToNext()) {
				// coordinates may be stored with a decimal comma
				double lat = Double.parseDouble(c.getString(1).replace(",", "."));
				double lon = Double.parseDouble(c.getString(2).replace(",", "."));
				double alt = Double.parseDouble(c.getString(3).replace(",", "."));
				IGeometry geometry = metaioSDK.createGeometryFromImage(image == null ? null : new File(image));
				if (geometry != null) {
					geometry.setName(c.getString(0));
					geometry.setTranslationLLA(new LLACoordinate(lat, lon, alt, 0));
				}
			}
		} catch (Exception e) {
			System.out.println("greska " + e);
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
}
