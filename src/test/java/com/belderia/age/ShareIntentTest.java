/*
 * Tests ShareIntent, given a file path in the path extra. Only create() is run, so its work is
 * done there, and in both outcomes the activity finishes.
 */
package com.belderia.age;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ShareIntentTest extends AppTestBase {

	private ShareIntent share(File image) {
		Intent i = new Intent(app, ShareIntent.class).putExtra("path", image.getPath());
		return Robolectric.buildActivity(ShareIntent.class, i).create().get();
	}

	@Test
	public void anExistingImageIsOfferedToTheChooser() throws Exception {
		File image = new File(age, "picture.png");
		// An empty file is enough for the chooser to be offered.
		image.createNewFile();
		ShareIntent a = share(image);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream extra is Uri.parse of the bare path, with no file scheme.
		assertEquals(Uri.parse(image.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(a.isFinishing());
	}

	@Test
	public void aMissingImageSaysSo() {
		ShareIntent a = share(new File(age, "missing.png"));
		assertEquals("Slika ne postoji.", ShadowToast.getTextOfLatestToast());
		// For a missing file no activity is started, only the toast.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());
	}
}
