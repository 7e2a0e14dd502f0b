/* Stand-in for the metaio AR engine (not served here): keeps its tracking and geometries. */
package com.metaio.sdk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MetaioSDK {
	private String trackingConfiguration;
	private final List<IGeometry> geometries = new ArrayList<IGeometry>();

	/** "GPS" tracks the device's location and compass; true when the configuration is known. */
	public boolean setTrackingConfiguration(String configuration) {
		trackingConfiguration = configuration;
		return "GPS".equals(configuration);
	}

	public String getTrackingConfiguration() {
		return trackingConfiguration;
	}

	/** A billboard of the image; null when the image file is missing. */
	public IGeometry createGeometryFromImage(File image) {
		if (image == null || !image.isFile()) {
			return null;
		}
		IGeometry g = new IGeometry(image);
		geometries.add(g);
		return g;
	}

	public List<IGeometry> getGeometries() {
		return geometries;
	}
}
