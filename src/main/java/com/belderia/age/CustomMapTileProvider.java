/*
 * Supplies Google Maps tiles from an MBTiles-style SQLite file on external storage. getTile flips
 * the row index from Google's top-down numbering to the bottom-up row stored in the database.
 * getTileImage then opens the database named at construction, reads the blob for that column, row
 * and zoom, and closes the database again on every call. When no row matches, a bundled
 * placeholder is PNG-encoded and returned. When anything throws, the bitmap decoded in the
 * constructor is encoded instead. readTileImage and getTileFile read loose PNG files from a
 * zoom/x/y folder tree under external storage.
 */
package com.belderia.age;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CustomMapTileProvider implements TileProvider {
	private static final int BUFFER_SIZE = 16 * 1024;
	private static final int TILE_WIDTH = 256;
	private static final int TILE_HEIGHT = 256;

	private AssetManager mAssets;
	private SQLiteDatabase db;
	private String currentDb;
	Bitmap tileEmpty;
	private Context ctx;
 
	public CustomMapTileProvider(String currentDb, Context c){
		this.currentDb = currentDb;
		this.ctx = c;
		// Decoded once and reused by every failing getTileImage call.
		tileEmpty = BitmapFactory.decodeResource(this.ctx.getResources(), R.drawable.tile);
	}
	@Override
	public Tile getTile(int x, int y, int zoom) {
		y = fixYCoordinate(y, zoom);
		byte[] image = getTileImage(x, y, zoom);
		// Null tells the map that no tile exists. getTileImage usually returns placeholder bytes
		// instead, so this is rare.
		return image == null ? null : new Tile(TILE_WIDTH, TILE_HEIGHT, image);
	}

	// flips the y axis between Google and TMS tile numbering
	private int fixYCoordinate(int y, int zoom) {
		// There are 2^zoom tiles per axis. At zoom 3, size is 8, so Google row 0 becomes row 7 and
		// row 7 becomes row 0.
		int size = 1 << zoom; 
		return size - 1 - y;
	}
	private byte[] readTileImage(int x, int y, int zoom) {
		byte[] toReturn = null;
		FileInputStream iStream = null;
		ByteArrayOutputStream bStream = null;
		try {
			// A missing file raises FileNotFoundException, an IOException, so the method returns
			// null rather than throwing.
			iStream = new FileInputStream(getTileFile(x, y, zoom));
			bStream = new ByteArrayOutputStream();
			byte[] data = new byte[BUFFER_SIZE];
			int nRead;
			// Copies the file in 16 KB chunks until read reports end of stream with -1.
			while ((nRead = iStream.read(data, 0, data.length)) != -1) {
				bStream.write(data, 0, nRead);
			}
			bStream.flush();
			toReturn = bStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		finally {
			if (iStream != null){
				try{
					iStream.close();
				}catch(Exception e){}
			}
			if (bStream != null){
				try{
					bStream.close();
				}catch(Exception e){}
			}				
		}
		return toReturn;
	}
	private File getTileFile(int x, int y, int zoom) {
		File sd = Environment.getExternalStorageDirectory();
		// For zoom 12, x 2050 and y 1300, this gives /Apeiara/12/2050/1300.png under the external
		// storage root.
		String tile = "/Apeiara/" + zoom + "/" + x + "/" + y + ".png";
		File file = new File(sd, tile);
		return file;
	}
	public byte [] getTileImage(int x, int y, int zoom)
	{
	    byte [] tileImage = null;
	    Cursor c = null;
	    SQLiteDatabase db = null;
	    try
	    {
	        // The database is opened per call and closed in finally, so no handle outlives a
	        // single tile request.
	        db = SQLiteDatabase.openDatabase
	                (Environment.getExternalStorageDirectory().toString()+"/age/"+currentDb,
	                null, SQLiteDatabase.OPEN_READWRITE);
	        // The WHERE clause is built by concatenating the three ints. Only the first matching
	        // row is read.
	        c = db.query("tiles", new String[] {"tile_data"},
	                "tile_column = "+x+" and tile_row = "+y+" and zoom_level = "+zoom,
	                null, null, null, null); 
	        if (c != null && c.moveToFirst()){
	            tileImage = c.getBlob(0);
	        }		          
			else{
				// Missing tiles get a different placeholder, tile2, decoded anew on each call. The
				// quality value 10 has no effect because PNG is lossless.
				Bitmap tileEmpty = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.tile2);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				tileEmpty.compress(Bitmap.CompressFormat.PNG, 10, stream);
				tileImage = stream.toByteArray();
			}
	    }
	    catch(Exception e){
	    	// Any failure falls back to the tile image decoded in the constructor, written to a stream
	    	// of this call's own, since map threads ask for tiles at the same time.
	    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    	tileEmpty.compress(Bitmap.CompressFormat.PNG, 10, stream);
			tileImage = stream.toByteArray();
	    }
	    finally{
	    	// Runs on success and failure alike, closing the cursor before the database it came
	    	// from.
	    	close(c, db);
	    }
	    return tileImage;
	}
	private static void close(Cursor c, SQLiteDatabase db) {
	    if (c != null) c.close();
	    if (db != null)
	        db.close();
	}
}
