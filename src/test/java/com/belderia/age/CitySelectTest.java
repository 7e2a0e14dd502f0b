/*
 * Drives the city screen that also writes the fetched list to citytalk/cities.json on external
 * storage and downloads as soon as a city is tapped, with no connection question. The cases check
 * that file through a failing server and while offline, and check that a downloaded database is
 * what MainActivity then reads. They also open and delete a downloaded city and cover a failing
 * download.
 */
package com.belderia.age;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.ContentServer;

public class CitySelectTest extends AppTestBase {
	private CitySelect a;

	private LinearLayout open() {
		a = openCities(CitySelect.class, "eng");
		return a.findViewById(R.id.container);
	}

	@Test
	public void savesTheListAndReadsItBackOffline() throws Exception {
		assertEquals(2, open().getChildCount());
		// The saved list sits outside the age folder, directly under external storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "citytalk/cities.json");
		assertTrue(saved.exists());
		long length = saved.length();
		// a server error keeps the saved list, which shows
		ContentServer.serve(emptyServer.getRoot());
		assertEquals(2, open().getChildCount());
		// A failing server leaves the saved file the same length and still shows both cities.
		assertEquals(length, saved.length());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LinearLayout cities = open();
		assertEquals(2, cities.getChildCount());
		assertEquals("Belgrade", ((TextView) cities.getChildAt(1).findViewById(R.id.cityTxt)).getText().toString());
		// Offline, tapping a city asks for internet instead of downloading.
		cities.getChildAt(0).performClick();
		assertEquals("Internet?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aDownloadedCityLandsWhereMainActivityReadsIt() {
		open().getChildAt(0).performClick();
		idle();
		assertTrue(new File(age, "novisad.sqlite").length() > 0);
		assertEquals("novisad.sqlite", prefs().getString("currentDB", null));
		assertEquals(MainActivity.class, nextStarted(a));
		// The screen finishes itself once MainActivity is started.
		assertTrue(a.isFinishing());
		startApp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Starting the launcher and then MainActivity reads the downloaded file named by
		// "currentDB", which gives four places.
		assertEquals(4, main.places.size());
	}

	@Test
	public void aDownloadedCityOpensAndDeletes() throws Exception {
		File db = chooseCity("novisad.sqlite");
		// an older download of it is recorded too
		prefs().edit().putString("currentDB", "other").putString("dbListJSON", CitySelectPrefsTest.NOVI_SAD_TWICE).commit();
		LinearLayout cities = open();
		View novi = cities.getChildAt(0);
		novi.performClick();
		assertEquals("novisad.sqlite", prefs().getString("currentDB", null));
		assertEquals(MainActivity.class, nextStarted(a));
		deleteCity(novi);
		// This screen confirms a delete with a toast before the file and both records are checked.
		assertEquals("City deleted!", ShadowToast.getTextOfLatestToast());
		assertFalse(db.exists());
		assertEquals("{\"dbArray\":[]}", prefs().getString("dbListJSON", null));
	}

	@Test
	public void aCityTheServerLacksFailsAndOneNotThereCannotBeDeleted() {
		LinearLayout cities = open();
		// Belgrade's row is clickable even though the server lacks its database, and the failure
		// shows only once the download has run.
		assertTrue(cities.getChildAt(1).isClickable());
		cities.getChildAt(1).performClick();
		idle();
		assertEquals("Download failed, please try again later!!", ShadowToast.getTextOfLatestToast());
		// Row 0 was never downloaded in this case, so confirming its delete only shows a toast.
		deleteCity(cities.getChildAt(0));
		assertEquals("City is not dwonloaded!", ShadowToast.getTextOfLatestToast());
	}
}
