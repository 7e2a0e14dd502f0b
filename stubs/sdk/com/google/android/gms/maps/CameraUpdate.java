/* Stand-in for Google Play services maps (not served by any registry here). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A change of the camera, made by CameraUpdateFactory and applied by GoogleMap. */
public abstract class CameraUpdate {
	abstract CameraPosition apply(CameraPosition current);
}
