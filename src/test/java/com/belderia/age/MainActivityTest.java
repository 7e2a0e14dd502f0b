/*
 * Drives the city's main screen over the downloaded Novi Sad database. The @Before step starts the
 * launcher, copies the database in with chooseCity, grants fine location and sets a GPS fix at
 * 45.2553, 19.8449, and the places are ordered by their distance from that fix. Each open() builds
 * MainActivity and idles until background work ends. Cases then tap buttons or rows and read the
 * fragment in R.id.fragment_container through front(). The cases cover the place list, the
 * settings alert, the description's audio player, the info list, the AR screen, and switching
 * between list and map.
 */
package com.belderia.age;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	@Before
	public void city() throws Exception {
		startApp();
		chooseCity("novisad.sqlite");
		// The permission is granted before GPSTracker reads the last known fix set below.
		shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.2553);
		here.setLongitude(19.8449);
		// GPSTracker asks the GPS provider first and the network provider only when GPS has no
		// fix, so this fix is the one it uses.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	private MainActivity open() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return a;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int image(MainActivity a, int id) {
		// Gives the resource id the button's drawable was made from, which tells a selected icon
		// from a plain one.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * null means the container holds no fragment, which is what the list state looks like.
	 */
	static Fragment front(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void listsThePlacesNearestFirst() throws Exception {
		MainActivity a = open();
		ListView list = (ListView) a.findViewById(R.id.events_list);
		String[] names = { "Liberty Square", "Danube Park", "Petrovaradin Fortress", "Sremski Karlovci" };
		// Each label is a distance range, and the four places fall one per range, nearest first.
		String[] buckets = { "<100m", "<1km", "<5km", ">5km" };
		assertEquals(4, list.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], text(row, R.id.title));
			assertEquals(buckets[i], text(row, R.id.dist));
		}
		assertEquals(1, prefs().getInt("currentPoiInfoId", -1));
		assertNotNull(BitmapFactory.decodeStream(
				a.new SqliteImageDownloader(a).getStream("db://2", null)));
		// the assets are extracted behind "Loading...", which closes when they are
		assertTrue(new File(a.getFilesDir(), "poi.png").exists());
		// Keeps the last shown ProgressDialog whose message is "Loading..."; the check below fails
		// if none was shown, and the dialog must be closed by now.
		ProgressDialog loading = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && "Loading...".equals(shadowOf((ProgressDialog) d).getMessage())) {
				loading = (ProgressDialog) d;
			}
		}
		assertFalse(loading.isShowing());
	}

	@Test
	public void withNoLocationTheSettingsAlertShows() {
		// Turning location off leaves no enabled provider, so canGetLocation() is false and
		// GPSTracker's settings alert shows.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		open();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS settings", shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf((android.app.Application) app).getNextStartedActivity();
		// The alert's Settings button must start the location source settings screen.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
	}

	/** Takes the fragment's view down and makes it again, as the fragment manager does. */
	private static void remake(MainActivity a, Fragment f) {
		// executePendingTransactions makes the detach take effect before the attach is committed,
		// so the view really is torn down and built again.
		a.getSupportFragmentManager().beginTransaction().detach(f).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		a.getSupportFragmentManager().beginTransaction().attach(f).commit();
		idle();
	}

	@Test
	public void tappingAPlaceShowsItsDescriptionAndPlaysItsSound() {
		MainActivity a = open();
		// A row picture that the image loader's threads deliver late fades in over frames that move
		// the clock the player's position follows; stopping the loader cancels such deliveries.
		ImageLoader.getInstance().stop();
		ListView list = (ListView) a.findViewById(R.id.events_list);
		// Position 2 is Petrovaradin Fortress, the third nearest place.
		list.performItemClick(null, 2, 0);
		idle();
		CityDescFragment f = (CityDescFragment) front(a);
		View v = f.getView();
		assertEquals("Petrovaradin Fortress", text(v, R.id.title));
		assertTrue(text(v, R.id.desc).startsWith("A fortress"));
		// The pager shows two pictures of the place.
		assertEquals(2, ((ViewPager) v.findViewById(R.id.view_pager)).getAdapter().getCount());
		assertTrue(f.mediaPlayer.isPlaying());
		v.findViewById(R.id.forward).performClick();
		idle();
		// AppTestBase gives every media source a duration of 20000 ms, so forward can move the
		// position from 0 to 5000 ms, and two rewinds bring it back to 0.
		assertEquals(5000, f.mediaPlayer.getCurrentPosition());
		v.findViewById(R.id.rewind).performClick();
		idle();
		v.findViewById(R.id.rewind).performClick();
		idle();
		assertEquals(0, f.mediaPlayer.getCurrentPosition());
		v.findViewById(R.id.bttnPause).performClick();
		idle();
		assertFalse(f.mediaPlayer.isPlaying());
		v.findViewById(R.id.bttnPlayStop).performClick();
		idle();
		assertTrue(f.mediaPlayer.isPlaying());
		// The first player is kept so the case can check that rebuilding the view ends it and that
		// a new player is already playing.
		MediaPlayer first = f.mediaPlayer;
		remake(a, f);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(f.mediaPlayer.isPlaying());
		// from a place, Info opens the city's page
		a.findViewById(R.id.button_info).performClick();
		idle();
		assertTrue(front(a) instanceof AboutCityFragment);
	}

	@Test
	public void aPlaceWithNoAltitudeOpensWithoutATitle() {
		// The place with id 4 loses its altitude. Position 2 still opens a description, now with
		// an empty title, and its audio still plays.
		noAltitude(new File(age, "novisad.sqlite"), 4);
		MainActivity a = open();
		((ListView) a.findViewById(R.id.events_list)).performItemClick(null, 2, 0);
		idle();
		CityDescFragment f = (CityDescFragment) front(a);
		assertEquals("", text(f.getView(), R.id.title));
		assertTrue(f.mediaPlayer.isPlaying());
	}

	@Test
	public void infoListsTheLeadRowsAndOpensPlaceDesc() {
		MainActivity a = open();
		a.findViewById(R.id.button_info).performClick();
		idle();
		ListView list = front(a).getView().findViewById(R.id.aboutCityList);
		// The info list holds a single row, Novi Sad, and still holds it after the view is
		// rebuilt. Tapping it opens PlaceDesc with id 1 while the info button stays selected.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Novi Sad", text(list.getAdapter().getView(0, null, list), R.id.title));
		remake(a, front(a));
		list = front(a).getView().findViewById(R.id.aboutCityList);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PlaceDesc.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("id", -1));
		assertEquals(R.drawable.info_sel, image(a, R.id.button_info));
	}

	@Test
	public void arShowsEveryPlaceWhereItIs() {
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
		// Both hardware features are present, so the AR button starts TutorialLocationBasedAR
		// instead of showing a toast.
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.sensor.accelerometer", true);
		MainActivity a = open();
		a.findViewById(R.id.button_ar).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(TutorialLocationBasedAR.class.getName(), i.getComponent().getClassName());
		TutorialLocationBasedAR ar = Robolectric.buildActivity(TutorialLocationBasedAR.class, i).setup().get();
		java.util.List<com.metaio.sdk.IGeometry> g = ar.getMetaioSDK().getGeometries();
		assertEquals("GPS", ar.getMetaioSDK().getTrackingConfiguration());
		// One geometry is made per poi row, five in all, while the list shows four places. Index 2
		// carries Danube Park's stored coordinates, parsed to 45.2542, 19.8506 and altitude 78.
		assertEquals(5, g.size());
		assertEquals("Danube Park", g.get(2).getName());
		assertEquals(45.2542, g.get(2).getTranslationLLA().getLatitude(), 1e-9);
		assertEquals(19.8506, g.get(2).getTranslationLLA().getLongitude(), 1e-9);
		assertEquals(78, g.get(2).getTranslationLLA().getAltitude(), 1e-9);
	}

	@Test
	public void withoutAnAccelerometerArSaysSo() {
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
		// Without an accelerometer the AR button only shows a toast and starts nothing.
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.sensor.accelerometer", false);
		MainActivity a = open();
		a.findViewById(R.id.button_ar).performClick();
		assertEquals("Your phone does not have accelerometer so AR can't work properly.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void listAndBackReturnToTheListAndRepaintTheButtons() {
		MainActivity a = open();
		a.findViewById(R.id.button_info).performClick();
		idle();
		a.findViewById(R.id.button_list).performClick();
		idle();
		// List empties the container, selects the list icon and puts the info icon back to plain.
		assertEquals(null, front(a));
		assertEquals(R.drawable.list_sel, image(a, R.id.button_list));
		assertEquals(R.drawable.info, image(a, R.id.button_info));
		a.findViewById(R.id.button_map).performClick();
		idle();
		assertEquals(R.drawable.map_sel, image(a, R.id.button_map));
		// Back from the map returns to the list, puts the map icon back to plain and selects the
		// list icon again.
		a.onBackPressed();
		idle();
		assertEquals(null, front(a));
		assertEquals(R.drawable.map, image(a, R.id.button_map));
		assertEquals(R.drawable.list_sel, image(a, R.id.button_list));
	}

	/**
	 * Wraps a RoboMenuItem whose only set field is its title in ActionBarSherlock's
	 * MenuItemWrapper, so the screen can only go by the item's title.
	 */
	private static com.actionbarsherlock.view.MenuItem titled(String title) {
		org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem();
		item.setTitle(title);
		return new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(item);
	}

	@Test
	public void menuItemsSwitchMapAndListByTitle() {
		MainActivity a = open();
		a.onMenuItemSelected(0, titled("Map"));
		idle();
		assertTrue(front(a) instanceof MyMapFragment);
		// isMapFront follows the switch: true once the map fragment is in front, false after List
		// empties the container.
		assertTrue(a.isMapFront());
		a.onMenuItemSelected(0, titled("List"));
		idle();
		assertEquals(null, front(a));
		assertFalse(a.isMapFront());
	}
}
