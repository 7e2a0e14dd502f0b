/*
 * Reads a "path" extra, parses it as a Uri and, when the file at its path exists, opens a chooser
 * to send it as a PNG image; otherwise it shows a long toast. In both cases the activity finishes
 * right away.
 */
package com.belderia.age;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

public class ShareIntent extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_intent);

		String path = getIntent().getExtras().getString("path");
		Uri uri2 = Uri.parse(path);
		System.out.println("uri: " + uri2);

		File imgFile = new File(uri2.getPath());
		if (imgFile.exists()) {
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_STREAM, uri2);
			share.setType("image/png");
			startActivity(Intent.createChooser(share, "Podeli sliku"));
			finish();
		} else {
			Toast.makeText(getApplicationContext(), "Slika ne postoji.",
					Toast.LENGTH_LONG).show();
			finish();
		}

	}

}
