package com.belderia.age;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import host.ContentServer;

/** The host's part of each run: the content server stand-in, external storage, media info. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Context app;
	protected File age;

	@Before
	public void host() throws IOException {
		ContentServer.serve(ContentServer.CONTENT);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource ds) -> new ShadowMediaPlayer.MediaInfo(20000, 0));
		app = RuntimeEnvironment.getApplication();
		age = new File(Environment.getExternalStorageDirectory(), "age");
		age.mkdirs();
	}

	/** The app as its user starts it: the launcher first, which sets up the image loader. */
	protected void startApp() {
		Robolectric.buildActivity(LanguageSelectPrefs.class).setup();
		idle();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("cityprefs", Context.MODE_PRIVATE);
	}

	/** A downloaded city: the served database under /age/ as name, chosen as "currentDB". */
	protected File chooseCity(String name) throws IOException {
		File db = new File(age, name);
		Files.copy(new File(ContentServer.CONTENT, "age/novisad.sqlite").toPath(), db.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		prefs().edit().putString("currentDB", name).commit();
		return db;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static Class<?> nextStarted(Activity a) {
		android.content.Intent i = shadowOf(a).getNextStartedActivity();
		return i == null || i.getComponent() == null ? null : classOf(i);
	}

	private static Class<?> classOf(android.content.Intent i) {
		try {
			return Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
