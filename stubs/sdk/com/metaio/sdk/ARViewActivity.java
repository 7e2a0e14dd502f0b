/*
 * Stand-in for the metaio AR SDK's AR view (not served here; the AR engine, camera and sensors are
 * not rebuilt). It holds an engine that keeps the tracking and geometries it is given, and asks
 * the activity for its contents once, when the view first starts, as the engine does once its
 * surface is ready.
 */
package com.metaio.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class ARViewActivity extends Activity {
	protected MetaioSDK metaioSDK;
	private boolean contentsLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metaioSDK = new MetaioSDK();
		setContentView(new FrameLayout(this));
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!contentsLoaded) {
			contentsLoaded = true;
			loadContents();
		}
	}

	/** Adds the tracking configuration and the geometries of the scene. */
	protected abstract void loadContents();

	public MetaioSDK getMetaioSDK() {
		return metaioSDK;
	}
}
