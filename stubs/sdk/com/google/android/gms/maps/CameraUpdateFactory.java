/* Stand-in for Google Play services maps (not served by any registry here). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current) {
				return new CameraPosition(target, zoom);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current) {
				return new CameraPosition(current.target, zoom);
			}
		};
	}

	/**
	 * Centres on the bounds at the largest whole zoom whose view (360 / 2^zoom degrees wide) still
	 * holds them. The stand-in has no view size, so the padding in pixels is not applied.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current) {
				double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
						bounds.northeast.longitude - bounds.southwest.longitude);
				float zoom = (float) Math.floor(Math.log(360 / Math.max(span, 1e-6)) / Math.log(2));
				return new CameraPosition(bounds.getCenter(), Math.min(zoom, 21));
			}
		};
	}
}
