/*
 * Drives the ListView city screen through AppTestBase. Each case opens the screen for a language
 * with openCities, which starts the launcher first and idles until background work is done. Rows
 * are read by asking the list's adapter for a view at a position. The cases cover the served list
 * and its copy kept under "citiesJSON", the offline and server-error fallbacks, a download that
 * fills the age folder, "dbListJSON" and "currentDB", and deleting a downloaded city.
 */
package com.belderia.age;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import host.ContentServer;

public class CitySelectPrefsListViewTest extends AppTestBase {

	private CitySelectPrefsListView open(String lang) {
		return openCities(CitySelectPrefsListView.class, lang);
	}

	/**
	 * Passing null as the view to reuse makes each call ask the adapter for a fresh row, which is
	 * why cases call row() again after a change instead of keeping an earlier one.
	 */
	private View row(CitySelectPrefsListView a, int position) {
		ListView list = a.findViewById(R.id.cities_list);
		return list.getAdapter().getView(position, null, list);
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.cityTxt)).getText().toString();
	}

	/**
	 * Clearing the active network info makes the app see no connection; it only matters for
	 * screens opened or buttons tapped after the call.
	 */
	private void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	@Test
	public void listsTheServedCitiesOfTheLanguage() {
		CitySelectPrefsListView a = open("eng");
		ListAdapter adapter = ((ListView) a.findViewById(R.id.cities_list)).getAdapter();
		// Two cities are served for "eng", and row 0, Novi Sad, is not yet downloaded, so it
		// offers save and hides delete.
		assertEquals(2, adapter.getCount());
		View novi = row(a, 0);
		assertEquals("Novi Sad", name(novi));
		assertEquals(View.VISIBLE, novi.findViewById(R.id.saveCityButton).getVisibility());
		assertEquals(View.GONE, novi.findViewById(R.id.delCityButton).getVisibility());
		// The fetched list is kept in the preferences as "citiesJSON"; the offline and
		// server-error cases read that copy back.
		assertTrue(prefs().getString("citiesJSON", "").contains("Belgrade"));
	}

	@Test
	public void offlineReadsTheKeptListOrTheBundledOne() {
		offline();
		// With no connection and nothing kept under "citiesJSON", a Serbian first row still shows,
		// so the screen has a list of its own to fall back on.
		assertEquals("Нови Сад", name(row(open("srp"), 0)));
		// Once a list is kept, an offline opening shows that list instead, and its single "srp"
		// city "Kept" becomes row 0.
		prefs().edit().putString("citiesJSON",
				"{\"cities\":[{\"cityName\":\"Kept\",\"language\":\"srp\",\"CityNameCurrLang\":\"Kept\","
						+ "\"version\":\"1\",\"dbLink\":\"k.sqlite\",\"disable\":false,\"picOn\":\"a\",\"picOff\":\"b\"}]}")
				.commit();
		assertEquals("Kept", name(row(open("srp"), 0)));
	}

	@Test
	public void aServerErrorLeavesTheKeptList() throws Exception {
		open("eng");
		String kept = prefs().getString("citiesJSON", null);
		// From here on every request to the server fails. The second opening therefore shows the
		// parse-error toast, leaves the kept JSON unchanged and still lists Novi Sad first.
		ContentServer.serve(emptyServer.getRoot());
		CitySelectPrefsListView a = open("eng");
		assertEquals("JSON parsing error..reading the local JSON.", ShadowToast.getTextOfLatestToast());
		assertEquals(kept, prefs().getString("citiesJSON", null));
		assertEquals("Novi Sad", name(row(a, 0)));
	}

	@Test
	public void downloadRecordsTheCityAndOpensIt() throws Exception {
		CitySelectPrefsListView a = open("eng");
		// Tapping a city that is not downloaded asks which connection to use, and the negative
		// button goes on to download. idle() then waits for the background work to end.
		row(a, 0).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("3G or WiFi?", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(new File(age, "novisad.sqlite").length() > 0);
		// The new record pairs the file name with version "1", "currentDB" names the same file,
		// and MainActivity is the next screen started.
		assertEquals("{\"dbArray\":[{\"dbName\":\"novisad.sqlite\",\"dbVersion\":\"1\"}]}",
				prefs().getString("dbListJSON", null));
		assertEquals("novisad.sqlite", prefs().getString("currentDB", null));
		assertEquals(MainActivity.class, nextStarted(a));
		// The tracker's log line may arrive after idle() returns, so the case polls up to 50 times
		// at 100 ms, about five seconds, before asserting it.
		for (int i = 0; i < 50 && !logged("dblink: novisad.sqlite"); i++) {
			Thread.sleep(100);
		}
		assertTrue(logged("dblink: novisad.sqlite"));
	}

	private static boolean logged(String text) {
		// Only entries logged under the "EasyTracker" tag are searched, for one whose message
		// contains the text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aCityTheServerLacksFailsToDownload() {
		CitySelectPrefsListView a = open("eng");
		// The server has no database for row 1, so its download fails with a toast, leaves no
		// beograd.sqlite behind and starts no screen.
		row(a, 1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Download failed, please try again later!!", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(age, "beograd.sqlite").exists());
		assertNull(nextStarted(a));
	}

	@Test
	public void offlineDownloadAsksForInternet() {
		CitySelectPrefsListView a = open("eng");
		offline();
		// Going offline after the list is shown turns a tap on save into the internet question,
		// and no download starts.
		row(a, 0).findViewById(R.id.saveCityButton).performClick();
		assertEquals("Internet?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(nextStarted(a));
	}

	@Test
	public void aDownloadedCityShowsInColourAndOpens() throws Exception {
		chooseCity("novisad.sqlite");
		// chooseCity already set "currentDB". Overwriting it with "other" shows that tapping the
		// downloaded row, and not the setup, sets it back.
		prefs().edit().putString("currentDB", "other")
				.putString("dbListJSON", "{\"dbArray\":[{\"dbName\":\"novisad.sqlite\",\"dbVersion\":\"1\"}]}").commit();
		CitySelectPrefsListView a = open("eng");
		View novi = row(a, 0);
		assertEquals(View.VISIBLE, novi.findViewById(R.id.delCityButton).getVisibility());
		novi.performClick();
		assertEquals("novisad.sqlite", prefs().getString("currentDB", null));
		assertEquals(MainActivity.class, nextStarted(a));
	}

	@Test
	public void deleteRemovesTheFileAndItsRecord() throws Exception {
		File db = chooseCity("novisad.sqlite");
		File journal = new File(age, "novisad.sqlite-journal");
		// The empty journal file next to the database checks that delete removes it as well.
		journal.createNewFile();
		// an older download of it is recorded too
		prefs().edit().putString("dbListJSON", CitySelectPrefsTest.NOVI_SAD_TWICE).commit();
		CitySelectPrefsListView a = open("eng");
		deleteCity(row(a, 0));
		assertFalse(db.exists());
		assertFalse(journal.exists());
		// Both records name novisad.sqlite, so the empty "dbArray" shows that delete drops every
		// record of that file, not only the first.
		assertEquals("{\"dbArray\":[]}", prefs().getString("dbListJSON", null));
		assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.saveCityButton).getVisibility());
	}

	@Test
	public void deletingACityThatIsNotThereSaysSo() {
		CitySelectPrefsListView a = open("eng");
		// Row 1 was never downloaded, so confirming its delete only shows a toast.
		deleteCity(row(a, 1));
		assertEquals("City is not downloaded!", ShadowToast.getTextOfLatestToast());
	}
}
