/* Stand-in for Google Play services location (not served here): MapActivity only declares a field. */
package com.google.android.gms.location;

public class LocationClient {
}
