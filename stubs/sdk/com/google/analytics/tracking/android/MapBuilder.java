/* Stand-in for Google Analytics v3 (not served here): builds an event's fields. */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder b = new MapBuilder();
		b.fields.put("&t", "event");
		b.fields.put("&ec", category);
		b.fields.put("&ea", action);
		b.fields.put("&el", label);
		b.fields.put("&ev", value == null ? null : value.toString());
		return b;
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(fields);
	}
}
