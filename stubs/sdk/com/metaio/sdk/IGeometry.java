/* Stand-in for a metaio AR geometry (not served here). */
package com.metaio.sdk;

import java.io.File;

public class IGeometry {
	private final File image;
	private String name;
	private LLACoordinate translationLLA;

	IGeometry(File image) {
		this.image = image;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Places the geometry at a point on earth. */
	public void setTranslationLLA(LLACoordinate coordinate) {
		translationLLA = coordinate;
	}

	public LLACoordinate getTranslationLLA() {
		return translationLLA;
	}
}
