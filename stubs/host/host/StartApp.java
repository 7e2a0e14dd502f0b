/*
 * The start: Android starts the app's launcher activity the way a phone would, here in Robolectric
 * (the app's host on this machine), with the content server stand-in up, and prints what the
 * screen shows once the language list has appeared. Run it with the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ContentServer.serve(ContentServer.CONTENT);
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		// the list shows after 3 s; the served languages arrive from a background thread
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		ListView list = (ListView) screen.findViewById(app.getResources()
				.getIdentifier("listView1", "id", app.getPackageName()));
		int label = app.getResources().getIdentifier("textView1", "id", app.getPackageName());
		System.out.println("== " + launcher.getSimpleName() + " shows " + list.getAdapter().getCount() + " languages:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("   " + ((TextView) row.findViewById(label)).getText());
		}
	}
}
