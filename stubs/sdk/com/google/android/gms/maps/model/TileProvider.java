/* Stand-in for Google Play services maps (not served by any registry here): a plain value class. */
package com.google.android.gms.maps.model;

public interface TileProvider {
	Tile getTile(int x, int y, int zoom);
}
