/*
 * Static helpers for downloads, zip extraction, storage directories, metre/degree conversion,
 * bitmap rotation and cutting timestamps down to the day. unpackAndDeleteZip picks one of the two
 * unpackZip forms and deletes the archive only after extraction reports success. Both unpackZip
 * forms close their streams on an IOException and return false instead of throwing.
 */
package de.zalsalin.android.tacho.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;

import de.zalsalin.android.tacho.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Tools {

	/**
	 * Streams url into targetFile in 1024-byte chunks, overwriting any existing file. The
	 * connection and the file are closed on an error too.
	 */
	public static void downloadFile(URL url, File targetFile) throws Exception {
		
		int count;

		// The connection is opened before any file is created, so a failure here leaves targetFile
		// untouched.
		URLConnection conexion = url.openConnection();
		conexion.connect();

		// download the file
		try (InputStream input = new BufferedInputStream(conexion.getInputStream());
				OutputStream output = new FileOutputStream(targetFile)) {

			byte data[] = new byte[1024];

			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}

			output.flush();
		}
	}

	/**
	 * Closes c, if any, for the error paths; an error in closing is only logged.
	 */
	public static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			Log.e("AndroidTacho", e.getMessage(), e);
		}
	}

	/**
	 * Extracts every entry of path + zipname into path, keeping the entry names, and returns true
	 * only if the whole archive is read without an IOException. path must end with a separator,
	 * since names are appended to it directly.
	 */
	public static boolean unpackZip(String path, String zipname) {
		InputStream is;
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		boolean retVal = false;
		try {
			

			is = new FileInputStream(path + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;

			while ((ze = zis.getNextEntry()) != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				String filename = ze.getName();

				File outFile = new File(path + filename);
				// skip entries that would be written outside the target directory
				if (!outFile.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
					zis.closeEntry();
					continue;
				}
				// A folder entry is made as a folder, and each file's folder before the file.
				if (ze.isDirectory()) {
					outFile.mkdirs();
					zis.closeEntry();
					continue;
				}
				// Creates the parent folders so that a file listed before its folder entry can
				// still be written.
				outFile.getParentFile().mkdirs();

				fout = new FileOutputStream(outFile);

				// reading and writing
				while ((count = zis.read(buffer)) != -1) {
					baos.write(buffer, 0, count);
					byte[] bytes = baos.toByteArray();
					fout.write(bytes);
					baos.reset();
				}

				fout.close();
				zis.closeEntry();
			}

			zis.close();
			retVal = true;
		} catch (IOException e) {
			Log.e("AndroidTacho", e.getMessage(), e);
			close(fout);
			close(zis);
		}
		
		return retVal;

	}
	
	/**
	 * Writes every entry to path + targetname, reopening the file for each one. With several
	 * entries, the file ends up holding only the last.
	 */
	public static boolean unpackZip(String path, String zipname, String targetname) {
		InputStream is;
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		boolean retVal = false;
		try {
			
			is = new FileInputStream(path + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;

			while ((ze = zis.getNextEntry()) != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;

				fout = new FileOutputStream(path + targetname);

				// reading and writing
				while ((count = zis.read(buffer)) != -1) {
					baos.write(buffer, 0, count);
					byte[] bytes = baos.toByteArray();
					fout.write(bytes);
					baos.reset();
				}

				fout.close();
				zis.closeEntry();
			}

			zis.close();
			retVal = true;
		} catch (IOException e) {
			Log.e("AndroidTacho", e.getMessage(), e);
			close(fout);
			close(zis);
		}
		
		return retVal;
	}

	/**
	 * A null extractName keeps the archive's own entry names; otherwise the content goes to
	 * extractName. Returns true only if extraction succeeded and the archive was then deleted.
	 */
	public static boolean unpackAndDeleteZip(String path, String zipname, String extractName) {
		boolean retVal = false;
		try {
			boolean extractSuccess = false; 
			if (extractName == null) {
				extractSuccess = unpackZip(path, zipname);
			} else {
				extractSuccess = unpackZip(path, zipname, extractName);
			}
			if (extractSuccess) {
				File extrFile = new File(path + "/" + zipname);
				retVal = extrFile.delete();
			} 
		} catch (Exception ex) {
			Log.e("AndroidTacho", ex.getMessage(), ex);
		}
		return retVal;
	}
	
	/**
	 * Returns the app's folder on external storage and creates it if needed. It throws with a
	 * localized message when storage is not mounted writable or the folder can't be created.
	 */
	public static File getSdCardAppDir(Context context) throws Exception{
		String sdStatus = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdStatus) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdStatus)) {
			throw new Exception(context.getString(R.string.str_nosdcard));
		}
		
		File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/de.zalsalin.android.tacho/files/");
		
		if ( !appDir.exists() && !appDir.mkdirs()) {
			throw new Exception(context.getString(R.string.str_appdirerror));
		} else {
			return appDir;
		}
	}
	
	/**
	 * Falls back to the system root directory when external storage is not mounted writable, so it
	 * never returns null.
	 */
	public static File getStorageRoot(Context context) throws Exception{
		File retValue = null;
		String sdStatus = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdStatus) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdStatus)) {
			retValue = Environment.getRootDirectory();
		} else {
			retValue = Environment.getExternalStorageDirectory();
		}
		
		return retValue;
	}
	
	/**
	 * Metres per degree of longitude at latitude lati: 111111 m times cos(lati in radians). At
	 * 60°, cos is 0.5, giving about 55555.5 m.
	 */
	public static double getDecimalLongitudeDistance(double lati) {
	   	return 111111 * Math.cos(Math.PI / 2 * lati / 90);
	}
	
	/**
	 * Converts metres to degrees of longitude at lati. For example, 1000 m at 60° is 1000 /
	 * 55555.5, about 0.018°. Near the poles the divisor nears zero, so the result grows without
	 * bound.
	 */
	public static double getDecimalLongitudeForDistance(double lati, double distance) {
	   	double distLongi = getDecimalLongitudeDistance(lati);
	   	
	   	// An welcher Stelle ist diese Strecke von der Mitte des 0,0 Quadrant
	   	return distance / distLongi;
	}
	
	/**
	 * A degree of latitude is taken as 111111 m everywhere, so 1000 m is about 0.009°.
	 */
	public static double getDecimalLatitudeForDistance(double distance) {
	   	// Lattitude ist etwas "einfacher"
	   	
	   	return distance / 111111;
	}
	
	/**
	 * The result keeps the source's size, so rotated corners that leave the frame are cut off.
	 * Areas the source no longer covers stay transparent.
	 */
	public static Bitmap rotateDrawable(Bitmap bmpOriginal, float angle) {

		// Create another bitmap that will hold the rotated result.
		Bitmap bmResult = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);

		// Create a canvas to draw the rotated source bitmap into the result
		Canvas tempCanvas = new Canvas( bmResult );
		// Rotates about the bitmap's centre, using integer halves of its width and height.
		tempCanvas.rotate(angle, bmpOriginal.getWidth() / 2, bmpOriginal.getHeight() / 2);
		tempCanvas.drawBitmap( bmpOriginal, 0, 0, null );

		return bmResult;
	}	
	
	/**
	 * Returns the epoch milliseconds of local midnight on the day of orgDateInt, using the default
	 * time zone. Two timestamps on the same local day map to the same value.
	 */
	public static long getDateOnlyAsInt(long orgDateInt) {
		// Datum ohneZeit erzeugen
		Date orgDate = new Date(orgDateInt);
		int year = orgDate.getYear(); // Das Jahr seit 1900
		
		int month = orgDate.getMonth(); // Der Monat beginnt bei 0
		
		int day = orgDate.getDate(); // Der Tag		
		
		// The year since 1900, the 0-based month and the day of month are passed back unchanged,
		// so the time of day drops to 00:00:00.
		Date date = new Date(year, month, day);
		
		return date.getTime();
	}	
}
