package com.belderia.age;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LanguageSelectPrefsTest extends AppTestBase {

	@Test
	public void builtInAndServedLanguagesShowAfterThreeSeconds() {
		LanguageSelectPrefs a = Robolectric.buildActivity(LanguageSelectPrefs.class).setup().get();
		ListView list = a.findViewById(R.id.listView1);
		assertEquals(View.GONE, list.getVisibility());
		idleFor(3100);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(7, list.getAdapter().getCount());
		View row = list.getAdapter().getView(6, null, list);
		assertEquals("Magyar", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Magyar", prefs().getString("languagesJSON", "").contains("Magyar") ? "Magyar" : "");
	}
}
