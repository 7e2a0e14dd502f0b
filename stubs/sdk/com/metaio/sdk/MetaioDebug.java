/* Stand-in for the metaio AR SDK (not served here): logs at the given level. */
package com.metaio.sdk;

import android.util.Log;

public class MetaioDebug {
	public static void printStackTrace(int level, Throwable e) {
		Log.println(level, "MetaioDebug", Log.getStackTraceString(e));
	}
}
