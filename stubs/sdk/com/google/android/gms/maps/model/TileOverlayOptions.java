/* Stand-in for Google Play services maps (not served by any registry here): a plain value class. */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
	private TileProvider tileProvider;
	private float zIndex;
	private boolean visible = true;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
		return this;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public TileOverlayOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public TileProvider getTileProvider() {
		return tileProvider;
	}
}
