/* Stand-in for Google Play services maps (not served by any registry here). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	/** The region around the camera's target, 360 / 2^zoom degrees on each side. */
	public VisibleRegion getVisibleRegion() {
		double half = 180 / Math.pow(2, camera.zoom);
		LatLng t = camera.target;
		return new VisibleRegion(new LatLngBounds(new LatLng(t.latitude - half, t.longitude - half),
				new LatLng(t.latitude + half, t.longitude + half)));
	}
}
