/*
 * Static helpers for network state and a simple alert. isOnline returns true only when
 * ConnectivityManager reports an active network that is connected or connecting.
 * showGreskaDialogBox shows a title, a message and an "Ok" button with the launcher icon, loaded
 * through getMyMarker, and prints any exception instead of throwing it.
 */
package com.belderia.age;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckConnectivity {

	public static boolean isOnline(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public static void showGreskaDialogBox(String titleMsg, String errMsg,
			Context c) {
		try {
			AlertDialog.Builder myBuilder = new AlertDialog.Builder(c);

			Drawable img = getMyMarker(c, R.drawable.ic_launcher);
			myBuilder
					.setIcon(img)
					.setTitle(titleMsg)
					.setMessage(errMsg + "\n")

					.setNegativeButton("Ok", null).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the bounds to the drawable's intrinsic size so it has a size where no layout gives it
	 * one.
	 */
	public static Drawable getMyMarker(Context cont, int resource) {

		Drawable mark = cont.getResources().getDrawable(
				resource);

		mark.setBounds(0, 0, mark.getIntrinsicWidth(),
				mark.getIntrinsicHeight());

		return mark;
	}
}
