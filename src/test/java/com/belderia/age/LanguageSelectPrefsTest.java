/*
 * Drives the launcher screen, whose language list stays hidden at first; start() moves time 3100
 * ms and expects the list shown. Six rows show without the server, the served list adds a seventh,
 * and the copy kept under "languagesJSON" is used when the server fails.
 */
package com.belderia.age;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.ContentServer;

public class LanguageSelectPrefsTest extends AppTestBase {
	private LanguageSelectPrefs a;

	private ListView start() {
		a = Robolectric.buildActivity(LanguageSelectPrefs.class).setup().get();
		ListView list = a.findViewById(R.id.listView1);
		assertEquals(View.GONE, list.getVisibility());
		// idleFor runs pending work, moves the main looper's clock 3100 ms, just past three
		// seconds, and then runs the work that became due.
		idleFor(3100);
		assertEquals(View.VISIBLE, list.getVisibility());
		return list;
	}

	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void builtInAndServedLanguagesShowAfterThreeSeconds() {
		ListView list = start();
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Srpski", row(list, 0));
		assertEquals("中国的", row(list, 5));
		assertEquals("Magyar", row(list, 6));
		assertTrue(prefs().getString("languagesJSON", "").contains("Magyar"));
	}

	@Test
	public void tappingARowOpensItsCities() {
		ListView list = start();
		// Position 6 is Magyar, and its row opens the ListView city screen with "hun" as the
		// "lang" extra.
		list.performItemClick(null, 6, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(CitySelectPrefsListView.class.getName(), i.getComponent().getClassName());
		assertEquals("hun", i.getStringExtra("lang"));
	}

	@Test
	public void aServerThatAnswersOtherThan200LeavesTheKeptLanguages() throws Exception {
		// The kept copy is the served file itself, read as UTF-8, so falling back to it yields the
		// same seven rows.
		prefs().edit().putString("languagesJSON", new String(Files.readAllBytes(
				new java.io.File(ContentServer.CONTENT, "languages.json").toPath()), "UTF-8")).commit();
		ContentServer.serve(emptyServer.getRoot());
		ListView list = start();
		assertEquals("JSON parsing error...try to load local JSON", ShadowToast.getTextOfLatestToast());
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Magyar", row(list, 6));
	}

	@Test
	public void withNothingKeptTheInternetDialogShows() throws Exception {
		ContentServer.serve(emptyServer.getRoot());
		ListView list = start();
		assertEquals("Internet?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// With nothing fetched and nothing kept, only the six rows that do not come from the
		// server remain.
		assertEquals(6, list.getAdapter().getCount());
	}
}
