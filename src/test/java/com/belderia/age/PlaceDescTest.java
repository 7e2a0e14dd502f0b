/*
 * Robolectric tests of the two place screens, PlaceDesc and CityDescActivity: the title and
 * description shown, the ViewPager's picture pages, and the sound controls. These are read through
 * each activity's mediaPlayer field, with ShadowMediaPlayer states showing when a player was
 * released.
 */
package com.belderia.age;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlaceDescTest extends AppTestBase {

	/**
	 * Counts pages through the pager's adapter, so it needs an adapter already set.
	 */
	private static int pages(Activity a) {
		return ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter().getCount();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs what the click posted before the caller asserts.
		idle();
	}

	/** CityDescActivity for the place id of the chosen city, after its posted task has run. */
	private CityDescActivity openCityDesc(int id) {
		Intent i = new Intent(app, CityDescActivity.class).putExtra("id", id);
		CityDescActivity a = Robolectric.buildActivity(CityDescActivity.class, i).setup().get();
		idle();
		return a;
	}

	@Test
	public void placeDescShowsThePlaceAndItsButtonsWorkThroughOnClick() throws Exception {
		chooseCity("novisad.sqlite");
		Intent i = new Intent(app, PlaceDesc.class).putExtra("id", 4);
		// Only create() runs first, so text and pages are checked before start and resume begin
		// the sound.
		ActivityController<PlaceDesc> c = Robolectric.buildActivity(PlaceDesc.class, i).create();
		PlaceDesc a = c.get();
		assertEquals("Petrovaradin Fortress", MainActivityTest.text(a.getWindow().getDecorView(), R.id.title));
		assertTrue(MainActivityTest.text(a.getWindow().getDecorView(), R.id.desc).startsWith("A fortress"));
		// its two pictures and the arena
		assertEquals(3, pages(a));
		c.start().resume();
		idle();
		assertTrue(a.mediaPlayer.isPlaying());
		click(a, R.id.forward);
		// Forward seeks 5000 ms from 0, and rewind takes it 5000 back to 0.
		assertEquals(5000, a.mediaPlayer.getCurrentPosition());
		click(a, R.id.rewind);
		assertEquals(0, a.mediaPlayer.getCurrentPosition());
		click(a, R.id.forward);
		click(a, R.id.bttnPlayStop);
		// play while playing goes back to the start
		assertEquals(0, a.mediaPlayer.getCurrentPosition());
		assertEquals(R.drawable.play_48,
				shadowOf(((ImageButton) a.findViewById(R.id.bttnPlayStop)).getDrawable()).getCreatedFromResId());
		click(a, R.id.bttnPause);
		assertFalse(a.mediaPlayer.isPlaying());
		click(a, R.id.bttnPlayStop);
		assertTrue(a.mediaPlayer.isPlaying());
		// a resume plays again with a new player and frees the old one
		MediaPlayer first = a.mediaPlayer;
		c.pause().resume();
		idle();
		// END is the state of a released player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(a.mediaPlayer.isPlaying());
		c.pause().stop();
		// Pause and stop release the current player too.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(a.mediaPlayer).getState());
	}

	@Test
	public void aPlaceWithNoAltitudeOpensWithoutATitle() throws Exception {
		// noAltitude changes place 4 of the chosen database before either screen opens.
		noAltitude(chooseCity("novisad.sqlite"), 4);
		PlaceDesc p = Robolectric.buildActivity(PlaceDesc.class, new Intent(app, PlaceDesc.class).putExtra("id", 4))
				.setup().get();
		CityDescActivity a = openCityDesc(4);
		// Without its altitude the place still opens with an empty title and its sound playing, in
		// both screens.
		assertEquals("", MainActivityTest.text(p.getWindow().getDecorView(), R.id.title));
		assertTrue(p.mediaPlayer.isPlaying());
		assertEquals("", MainActivityTest.text(a.getWindow().getDecorView(), R.id.title));
		assertTrue(a.mediaPlayer.isPlaying());
	}

	@Test
	public void cityDescActivityShowsThePlaceAndPlaysItsSound() throws Exception {
		chooseCity("novisad.sqlite");
		CityDescActivity a = openCityDesc(2);
		assertEquals("Liberty Square", MainActivityTest.text(a.getWindow().getDecorView(), R.id.title));
		assertEquals(2, pages(a));
		assertTrue(a.mediaPlayer.isPlaying());
		// The player may already have moved, so forward and rewind are checked relative to this
		// position: at + 5000, then back to at.
		int at = a.mediaPlayer.getCurrentPosition();
		click(a, R.id.forward);
		assertEquals(at + 5000, a.mediaPlayer.getCurrentPosition());
		click(a, R.id.rewind);
		assertEquals(at, a.mediaPlayer.getCurrentPosition());
		click(a, R.id.bttnPause);
		assertFalse(a.mediaPlayer.isPlaying());
	}

	@Test
	public void cityDescActivityShowsAPlaceWithNoSound() throws Exception {
		chooseCity("novisad.sqlite");
		CityDescActivity a = openCityDesc(3);
		assertEquals("Danube Park", MainActivityTest.text(a.getWindow().getDecorView(), R.id.title));
		assertEquals(1, pages(a));
		// mediaPlayer is not null even for a place without sound; it is just not playing.
		assertFalse(a.mediaPlayer.isPlaying());
	}
}
