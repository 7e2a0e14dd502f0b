/* Stand-in for Google Play services maps (not served by any registry here): a plain value class. */
package com.google.android.gms.maps.model;

/** A marker on the map, made from its options by GoogleMap.addMarker. */
public final class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public String getTitle() {
		return options.getTitle();
	}

	public LatLng getPosition() {
		return options.getPosition();
	}
}
