/* Stand-in for metaio's latitude, longitude, altitude value (not served here). */
package com.metaio.sdk;

public class LLACoordinate {
	private final double latitude, longitude, altitude, accuracy;

	public LLACoordinate(double latitude, double longitude, double altitude, double accuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}
}
