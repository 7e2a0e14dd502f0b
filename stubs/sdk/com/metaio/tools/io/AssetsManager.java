/* Stand-in for the metaio AR SDK's asset tool (not served here): copies the app's assets for real. */
package com.metaio.tools.io;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsManager {

	/** Copies every asset into the app's files folder, keeping its path; existing files stay unless overwrite. */
	public static void extractAllAssets(Context context, boolean overwrite) throws IOException {
		extract(context.getAssets(), "", context.getFilesDir(), overwrite);
	}

	/** The extracted copy of an asset, or null when it has not been extracted. */
	public static String getAssetPath(Context context, String name) {
		File f = new File(context.getFilesDir(), name);
		return f.exists() ? f.getAbsolutePath() : null;
	}

	private static void extract(AssetManager assets, String path, File dir, boolean overwrite)
			throws IOException {
		for (String name : assets.list(path)) {
			String child = path.length() == 0 ? name : path + "/" + name;
			File target = new File(dir, child);
			InputStream in;
			try {
				in = assets.open(child);
			} catch (FileNotFoundException e) {
				extract(assets, child, dir, overwrite); // a folder
				continue;
			}
			try {
				if (target.exists() && !overwrite) {
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
	}
}
