package com.belderia.age;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import host.ContentServer;

/** The host's part of each run: the content server stand-in, external storage, media info. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** AsyncTask work runs on a background thread, as on a device; idle() waits for it. */
	private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
	private static final AtomicInteger pending = new AtomicInteger();
	/** Served in place of the content, the server answers 404 to everything. */
	@Rule
	public TemporaryFolder emptyServer = new TemporaryFolder();
	protected Context app;
	protected File age;

	@Before
	public void host() throws IOException {
		ContentServer.serve(ContentServer.CONTENT);
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			pending.incrementAndGet();
			BACKGROUND.execute(() -> {
				try {
					r.run();
				} finally {
					pending.decrementAndGet();
				}
			});
		});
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

	/** A city screen, opened from the app's start with the chosen language. */
	protected <T extends Activity> T openCities(Class<T> screen, String lang) {
		startApp();
		T a = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("lang", lang)).setup().get();
		idle();
		return a;
	}

	/** Taps a city row's delete button and confirms. */
	protected static void deleteCity(View city) {
		city.findViewById(R.id.delCityButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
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

	/** A city whose place id has no altitude. */
	protected static void noAltitude(File db, int id) {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		d.execSQL("UPDATE poi SET altitude = NULL WHERE _id = ?", new Object[] { id });
		d.close();
	}

	/** Runs the main looper until neither it nor the background work has anything left. */
	protected static void idle() {
		do {
			while (pending.get() > 0) {
				Thread.yield();
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (pending.get() > 0);
	}

	protected static void idleFor(long millis) {
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		idle();
	}

	protected static Class<?> nextStarted(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null || i.getComponent() == null ? null : classOf(i);
	}

	private static Class<?> classOf(Intent i) {
		try {
			return Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
