/*
 * Drives the city screen that adds one child view per city to R.id.container, opened for "eng"
 * through openCities. The cases cover a download, the offline and server-error fallbacks, and
 * opening and deleting a downloaded city. The opened activity is kept in a so a case can check
 * which screen it started next. NOVI_SAD_DOWNLOADED and NOVI_SAD_TWICE are the "dbListJSON"
 * records that these cases and the other city screens' cases start from or expect.
 */
package com.belderia.age;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.ContentServer;

public class CitySelectPrefsTest extends AppTestBase {
	/**
	 * A single record, the file name and its version string, in the form a finished download
	 * writes.
	 */
	static final String NOVI_SAD_DOWNLOADED = "{\"dbArray\":[{\"dbName\":\"novisad.sqlite\",\"dbVersion\":\"1\"}]}";
	/** Novi Sad downloaded, with the record of an older download of it after it. */
	static final String NOVI_SAD_TWICE = NOVI_SAD_DOWNLOADED.replace("}]",
			"},{\"dbName\":\"novisad.sqlite\",\"dbVersion\":\"0\"}]");

	private CitySelectPrefs a;

	private LinearLayout open() {
		a = openCities(CitySelectPrefs.class, "eng");
		return a.findViewById(R.id.container);
	}

	private static String name(View city) {
		return ((TextView) city.findViewById(R.id.cityTxt)).getText().toString();
	}

	@Test
	public void listsTheServedCitiesAndDownloadsOne() {
		LinearLayout cities = open();
		// Children follow the served order, Novi Sad at 0 and Belgrade at 1.
		assertEquals(2, cities.getChildCount());
		assertEquals("Belgrade", name(cities.getChildAt(1)));
		View novi = cities.getChildAt(0);
		assertEquals(View.VISIBLE, novi.findViewById(R.id.saveCityButton).getVisibility());
		novi.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("3G or WiFi?", shadowOf(ask).getTitle().toString());
		// The negative button of the connection question starts the download; idle() waits for it
		// before the file and records are checked.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(new File(age, "novisad.sqlite").exists());
		assertEquals(NOVI_SAD_DOWNLOADED, prefs().getString("dbListJSON", null));
		assertEquals("novisad.sqlite", prefs().getString("currentDB", null));
		assertEquals(MainActivity.class, nextStarted(a));
	}

	@Test
	public void offlineTheKeptListShowsAndADownloadAsksForInternet() throws Exception {
		open();
		// The first open() stores the list, and cutting the network only after it makes the second
		// open read the kept copy.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LinearLayout cities = open();
		assertEquals(2, cities.getChildCount());
		// back on this screen from another one, which Android tells it through onResume
		a.onResume();
		idle();
		assertEquals(2, cities.getChildCount());
		cities.getChildAt(1).findViewById(R.id.saveCityButton).performClick();
		assertEquals("Internet?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aServerErrorShowsTheKeptListOrNone() throws Exception {
		ContentServer.serve(emptyServer.getRoot());
		// With the server failing and nothing kept, the screen lists no cities at all.
		assertEquals(0, open().getChildCount());
		ContentServer.serve(ContentServer.CONTENT);
		open();
		String kept = prefs().getString("citiesJSON", null);
		ContentServer.serve(emptyServer.getRoot());
		// After one good visit a failing server leaves the kept list unchanged, and that list is
		// what shows.
		assertEquals(2, open().getChildCount());
		assertEquals(kept, prefs().getString("citiesJSON", null));
	}

	@Test
	public void aDownloadedCityOpensAndDeletes() throws Exception {
		File db = chooseCity("novisad.sqlite");
		// an older download of it is recorded too
		prefs().edit().putString("currentDB", "other").putString("dbListJSON", NOVI_SAD_TWICE).commit();
		open(); // the visit that downloaded it kept the list
		LinearLayout cities = open();
		View novi = cities.getChildAt(0);
		assertEquals(View.VISIBLE, novi.findViewById(R.id.delCityButton).getVisibility());
		novi.performClick();
		assertEquals("novisad.sqlite", prefs().getString("currentDB", null));
		assertEquals(MainActivity.class, nextStarted(a));
		// Confirming delete removes the file and both records, and the same first child flips to
		// save with delete hidden.
		deleteCity(novi);
		assertFalse(db.exists());
		assertEquals("{\"dbArray\":[]}", prefs().getString("dbListJSON", null));
		assertEquals(View.VISIBLE, cities.getChildAt(0).findViewById(R.id.saveCityButton).getVisibility());
		assertEquals(View.GONE, cities.getChildAt(0).findViewById(R.id.delCityButton).getVisibility());
	}

	@Test
	public void aCityTheServerLacksFailsAndOneNotThereCannotBeDeleted() {
		LinearLayout cities = open();
		cities.getChildAt(1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Download failed, please try again later!!", ShadowToast.getTextOfLatestToast());
		// Belgrade never downloaded, so confirming its delete only shows a toast.
		deleteCity(cities.getChildAt(1));
		assertEquals("City is not downloaded!", ShadowToast.getTextOfLatestToast());
	}
}
