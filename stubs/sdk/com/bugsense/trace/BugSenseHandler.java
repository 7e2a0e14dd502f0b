/* Stand-in for BugSense crash reporting (a remote service, not served here): logs, sends nothing. */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static final String TAG = "BugSense";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started for " + context.getClass().getSimpleName());
	}

	public static void closeSession(Context context) {
		Log.i(TAG, "session closed for " + context.getClass().getSimpleName());
	}
}
