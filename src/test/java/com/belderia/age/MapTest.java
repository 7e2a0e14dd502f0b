package com.belderia.age;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapTest extends AppTestBase {
	private MainActivity main;

	private GoogleMap openMap(String city) throws Exception {
		startApp();
		chooseCity(city);
		return mapWith(5);
	}

	/** MainActivity's map of the chosen city, with that many markers. */
	private GoogleMap mapWith(int markers) {
		// Built after the city is chosen and kept in main, so tests can later ask which fragment
		// is in front.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		main.findViewById(R.id.button_map).performClick();
		idle();
		// Throws ClassCastException unless the map fragment is in front.
		GoogleMap map = ((MyMapFragment) MainActivityTest.front(main)).getMap();
		assertEquals(markers, map.getMarkers().size());
		return map;
	}

	/**
	 * getActiveNetworkInfo() then returns null, the no-network case.
	 */
	private void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	@Test
	public void theMapFitsItsMarkersAndAnInfoWindowOpensThePlace() throws Exception {
		GoogleMap map = openMap("city.sqlite");
		CameraPosition camera = map.getCameraPosition();
		// the centre of the places' bounds
		assertEquals((45.2028 + 45.2553) / 2, camera.target.latitude, 1e-4);
		assertEquals((19.8449 + 19.9336) / 2, camera.target.longitude, 1e-4);
		assertEquals(0, map.getTileOverlays().size());
		// Markers keep the order the app added them, so index 2 is the third place.
		Marker danube = map.getMarkers().get(2);
		assertEquals("Danube Park", danube.getTitle());
		map.performInfoWindowClick(danube);
		idle();
		CityDescFragment f = (CityDescFragment) MainActivityTest.front(main);
		assertEquals("Danube Park", MainActivityTest.text(f.getView(), R.id.title));
		assertEquals(true, main.isCityDescFront());
	}

	@Test
	public void aNoviSadMapCentresOnNoviSadAndOfflineDrawsTheDatabaseTiles() throws Exception {
		// Set before openMap so the map is built offline.
		offline();
		GoogleMap map = openMap("novisad.sqlite");
		assertEquals(45.254392, map.getCameraPosition().target.latitude, 1e-6);
		assertEquals(19.853866, map.getCameraPosition().target.longitude, 1e-6);
		// offline tiles exist only for zoom 12 to 16
		assertEquals(14, map.getCameraPosition().zoom, 0);
		assertEquals(1, map.getTileOverlays().size());
		Tile tile = map.getTileOverlays().get(0).getTileProvider().getTile(9095, 5877, 14);
		assertEquals(0xFF2E7D32, pixel(tile));
	}

	@Test
	public void aCityWithNoPlacesShowsAnEmptyMap() throws Exception {
		startApp();
		// Deleting every poi row leaves the city with no places; the test passes only if the map
		// still opens, with zero markers.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(chooseCity("city.sqlite").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		db.delete("poi", null, null);
		db.close();
		mapWith(0);
	}

	static int pixel(Tile tile) {
		// Returns the ARGB int of pixel (0, 0); undecodable bytes give a null bitmap and a
		// NullPointerException.
		Bitmap b = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
		return b.getPixel(0, 0);
	}

	@Test
	public void tilesComeFromTheDatabaseOrThePlaceholders() throws Exception {
		chooseCity("novisad.sqlite");
		TileProvider p = new CustomMapTileProvider("novisad.sqlite", app);
		// the tiles table numbers rows bottom-up: y 5877 at zoom 14 is row 10506
		assertEquals(0xFF2E7D32, pixel(p.getTile(9095, 5877, 14)));
		// Asking for y 10506 reads row 16383 - 10506 = 5877, which gives a colour other than the
		// stored tile's.
		assertEquals(0xFFF5E6C8, pixel(p.getTile(9095, 10506, 14)));
		assertEquals(0xFF9E9E9E, pixel(new CustomMapTileProvider("missing.sqlite", app).getTile(9095, 5877, 14)));
	}

	@Test
	public void mapActivityMarksEveryPlaceOfDbSqlite() throws Exception {
		chooseCity("db.sqlite");
		MapActivity a = Robolectric.buildActivity(MapActivity.class).setup().get();
		idle();
		GoogleMap map = ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(5, map.getMarkers().size());
		map.performInfoWindowClick(map.getMarkers().get(3));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PlaceDesc.class.getName(), i.getComponent().getClassName());
		// The fourth marker (index 3) opens place id 4; -1 would mean there was no id extra.
		assertEquals(4, i.getIntExtra("id", -1));
	}
}
