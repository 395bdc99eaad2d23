/*
 * Holds one picked image as a MediaStore id, a rotation and a path, and converts between that and
 * other forms. The factories either resolve a media id through MediaStore or turn a URI string
 * into a usable path, copying content URIs into a local images folder. Both factories log failures
 * and return null. The line-separated encoded form lets images be stored as plain strings and read
 * back into a reused instance with parse.
 */
package ru.dalvalia.android.blendcollage.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Images.Media;

import app.collage.assets.FileUtils;
import app.collage.assets.Logger;
import app.collage.assets.MediaQueries;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GalleryImage
{
	/**
	 * Zero means no MediaStore id is known, and callers then fall back to path.
	 */
	public long id;
	/**
	 * -1 marks an unknown rotation. Otherwise it holds the value from MediaStore's orientation
	 * column or from ImageItem.readExifRotation.
	 */
	public int orientation;
	public String path;

	public GalleryImage()
	{
		super();
		id = 0;
		orientation = -1;
		path = null;
	}

	public static GalleryImage fromMediaId (Activity a, long id)
	{
		GalleryImage result;
		Cursor c;
		int dataIdx;
		int rotIdx;
		String [] filter;
		String query;
		Uri uri;

		result = null;
		// An id of 0 or a null activity returns null without running a query.
		if ((id != 0) && (a != null))
			try
		{
			filter = new String [] {
				Media._ID,
				Media.DATA,
				Media.ORIENTATION
			};
			// The selection is built by concatenating the numeric id, so it matches a single row,
			// such as "_ID = 42".
			query = Media._ID + " = " + id;
			uri = Media.EXTERNAL_CONTENT_URI;

			// From Honeycomb on, the query goes through MediaQueries against its files URI. Older
			// releases use the activity's managed query on the external images table.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				c = MediaQueries.queryMedia(a, MediaQueries.getFilesUri(), filter, query, null, null);
			else
				c = a.managedQuery(uri, filter, query, null, null);
			if ((c != null) && c.moveToFirst())
			{
				dataIdx = c.getColumnIndex(Media.DATA);
				rotIdx = c.getColumnIndex(Media.ORIENTATION);

				result = new GalleryImage();
				result.id = id;
				result.orientation = c.getInt(rotIdx);
				result.path = "file://" + c.getString(dataIdx);
			}
			// The cursor is closed whether or not a row was found.
			if (c != null)
				c.close();
		}
		catch (Throwable e)
		{
			Logger.logException(e);
		}
		return result;
	}

	// Non-file URIs are copied into a local image file
	public static GalleryImage fromPath (Activity a, String path)
	{
		GalleryImage result;
		Uri uri;
		InputStream inp;
		OutputStream out;
		byte [] buff;
		int avail;
		File file;
		String imPath;

		result = null;
		// Strings of four characters or fewer are rejected before parsing.
		if ((path != null) && (path.length() > 4))
		{
			uri = Uri.parse(path);
			if (uri != null)
			{
				result = new GalleryImage();
				result.id = 0;
				if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
					result.path = Uri.decode(path);
				else
					try
				{
					inp = a.getContentResolver().openInputStream(uri);
					if (inp != null)
						try
					{
						imPath = FileUtils.getOrCreateDir(a, "images");
						if (imPath != null)
						{
							avail = 1;
							// The name is the current time in milliseconds. On a clash, later
							// names add 1, 2, and so on to a freshly read clock until an unused
							// file is found.
							file = new File(imPath, Long.toString(System.currentTimeMillis()) + ".jpg");
							while(file.exists())
							{
								file = new File(imPath, Long.toString(System.currentTimeMillis() + avail) + ".jpg");
								avail += 1;
							}
							out = new FileOutputStream(file);
							try
							{
								buff = new byte [2048];
								while (true)
								{
									// avail is reused here as the byte count of each read, and -1
									// marks the end of the stream.
									avail = inp.read(buff);
									if (avail == -1)
										break;
									out.write(buff, 0, avail);
								}
								// The path is set only after the whole stream is copied, so a
								// failed copy leaves it null.
								result.path = file.getPath();
							}
							finally
							{
								out.close();
							}
						}
					}
					finally
					{
						inp.close();
					}
				}
				catch (Throwable e)
				{
					Logger.logException(e);
				}
				// A failed copy, an exception or a missing images folder leaves path null, and the
				// method then returns null instead of a half-filled image.
				if (result.path == null)
					result = null;
			}
		}
		return result;
	}

	public static void reset (GalleryImage dst)
	{
		dst.id = 0L;
		dst.orientation = -1;
		dst.path = null;
	}

	/**
	 * Lines beyond the third are ignored, and missing lines keep the reset defaults. For example,
	 * "0\n-1\n" splits into two items because split drops trailing empty strings, so path stays
	 * null. A parse error keeps the fields already set.
	 */
	public static void parse (GalleryImage dst, String src)
	{
		String [] arr;
		int i;

		reset(dst);
		if (src != null)
		{
			arr = src.split("\n");
			if (arr != null)
				try
				{
					for (i = 0; i < arr.length; i ++)
						switch (i)
					{
						case 0:
							dst.id = Long.parseLong(arr[0]);
							break;
						case 1:
							dst.orientation = Integer.parseInt(arr[1]);
							break;
						case 2:
							dst.path = arr[2];
							break;
					}
				}
				catch (Throwable e)
				{
					Logger.logException(e);
				}
		}
	}

	public static void copy (GalleryImage dst, GalleryImage src)
	{
		dst.id = src.id;
		dst.orientation = src.orientation;
		dst.path = src.path;
	}

	// Encoded form: id, orientation and path separated by line breaks
	public static String toEncoded (GalleryImage img)
	{
		StringBuilder sb;

		sb = new StringBuilder();
		sb.append(img.id);
		sb.append('\n');
		sb.append(img.orientation);
		sb.append('\n');
		// A null path leaves the third line empty, which parse reads back as null.
		if (img.path != null)
			sb.append(img.path);
		return sb.toString();
	}
}
