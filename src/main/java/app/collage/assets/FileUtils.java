/*
 * Finds or creates folders on device storage, copies files, opens URLs and shows toasts.
 * getOrCreateDir works under the app's own external files folder, falling back to its internal
 * files folder. getOrCreateSubDir builds on findStorageDir, which can probe a fixed list of mount
 * points for a writable card before using primary external storage, and retries itself with that
 * probe turned on when the first pass finds nothing. Failures are caught, passed to
 * Logger.logException and reported as a null path or false. readDisplaySize fills the static
 * display fields, which stay 0 until it is called.
 */
package app.collage.assets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	/**
	 * Display size in pixels, shared statically by all callers; both read 0 until readDisplaySize
	 * has run with an Activity.
	 */
	public static int displayWidth;
	public static int displayHeight;

	/**
	 * Returns the absolute path of subDirPath inside the app's external files folder, or inside
	 * the internal files folder when the external one is unavailable, or null on failure. mkdir
	 * creates one level only, so a nested subDirPath such as a/b works only if a already exists.
	 */
	public static String getOrCreateDir(Context context, String subDirPath) {
		String folderPath = null;
		try {
			File dirLevel0 = context.getExternalFilesDir(null);
			if (dirLevel0 == null) dirLevel0 = context.getFilesDir();
			if (null != dirLevel0) {
				// 1 создадим папку, если ее еще нет
				if (!dirLevel0.exists()) dirLevel0.mkdir();
				// 2 создадим вложенную папку (если ее еще нет ...)
				File dirLevel1 = new File(dirLevel0, subDirPath);
				if (!dirLevel1.exists()) dirLevel1.mkdir();
				// Existence is checked again instead of trusting mkdir's return value, so an
				// already present folder counts as success and a failed mkdir leaves folderPath
				// null.
				if (dirLevel1.exists()) folderPath = dirLevel1.toString();
			}
		} catch (Throwable error) {
			Logger.logException(error);
		}

		return folderPath;
	}

	/**
	 * If the storage folder is found but the subfolder cannot be created, the storage folder path
	 * itself is returned, not null. Null comes back only when no storage folder is found or an
	 * exception occurs.
	 */
	public static String getOrCreateSubDir(String storageDir, String subDirPath) {
		String folderPath = findStorageDir(storageDir, true);
		if (null != folderPath) {
			try {
				// создадим вложенную папку
				File image_folder = new File(folderPath + File.separator + subDirPath + File.separator);
				if (!image_folder.exists()) image_folder.mkdir();
				if (image_folder.exists()) folderPath = image_folder.toString();
			} catch (Throwable error) {
				Logger.logException(error);
				folderPath = null;
			}
		}

		return folderPath;
	}

	/**
	 * A true isSkipInternalStorage skips the mount-point probe and goes straight to primary
	 * external storage. If that gives null, the method calls itself once with false. That inner
	 * call cannot recurse again, because the retry requires the flag to be true.
	 */
	public static String findStorageDir(String subDirPath, boolean isSkipInternalStorage) {
		String folderPath = null, externalStoragePath = null;

		try {
			if (!isSkipInternalStorage) try {
				String[] searchPaths = new String[]{"/storage/sdcard1/",
						"/mnt/external_sd/",
						"/storage/extSdCard/",
						"/mnt/extsd/",
						"/mnt/tflash/",
						"/mnt/sdcard/external_sd/",
						"/mnt/sdcard/extSdCard/", "/mnt/sdcard/extsd/", "/mnt/sdcard/tflash/", "/mnt/sdcard0/",
						"/mnt/sdcard/", "/mnt/emmc/"};

				for (String sp : searchPaths) {
					File f = new File(sp);
					// A candidate must exist, be a directory, list its contents (null means
					// unreadable) and be writable. The first match in list order wins.
					if (f.exists() && f.isDirectory() && (null != f.list()) && f.canWrite()) {
						externalStoragePath = f.toString();
						break;
					}
				}
			} catch (Throwable error) {
				Logger.logException(error);
			}

			// The base path is made to end with a separator so subDirPath can be appended by
			// concatenation. For example, root becomes root/, and with pics it gives root/pics.
			String pathMain = Environment.getExternalStorageDirectory().toString();
			if ((pathMain != null) && (pathMain.length() > 0) && !pathMain.endsWith(File.separator))
				pathMain += File.separator;

			// сначала пробуем найденную карту памяти, при неудаче - стандартное внешнее хранилище
			File dirMain = externalStoragePath != null ? new File(externalStoragePath, subDirPath) : new File(pathMain + subDirPath);
			if (!dirMain.exists()) dirMain.mkdirs();

			// If the folder on the found card cannot be made, the primary storage folder is tried
			// instead. pathMain ends up null when neither exists, which triggers the retry below.
			if (!dirMain.exists()) {
				dirMain = new File(pathMain + subDirPath);

				if (!dirMain.exists()) dirMain.mkdirs();

				if (dirMain.exists()) pathMain = dirMain.toString();
				else pathMain = null;
			} else pathMain = dirMain.toString();

			folderPath = pathMain;
		} catch (Throwable e) {
			Logger.logException(e);
		}

		if ((null == folderPath) && isSkipInternalStorage) folderPath = findStorageDir(subDirPath, false);

		return folderPath;
	}

	public static void readDisplaySize(Activity activity) {
		displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		displayHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
	}

	/**
	 * Copies srcImagePath to destImagePath. Then if deleteOriginFile is true, deletes srcImagePath.
	 *
	 * @return whether the source existed and was copied
	 */
	public static boolean copyFile(String srcImagePath, String destImagePath, boolean deleteOriginFile) {
		// A missing source returns false without touching the destination. Data is copied in
		// 1024-byte chunks, and both streams are closed in finally even when writing throws. Any
		// exception turns the result false. The source is deleted only after the streams are
		// closed, and the result reflects the copy, not the delete.
		boolean success = false;
		try {
			File srcFile = new File(srcImagePath);
			File destFile = new File(destImagePath);
			success = srcFile.exists();
			if (success) {
				InputStream in = new FileInputStream(srcFile);
				OutputStream out = null;
				try {
					out = new FileOutputStream(destFile);
					byte[] buffer = new byte[1024];
					int len;
					while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
				} finally {
					in.close();
					// out is still null when creating the FileOutputStream threw, so only the
					// input stream needs closing then.
					if (out != null) out.close();
				}

				if (deleteOriginFile) srcFile.delete();
			}
		} catch (Throwable error) {
			Logger.logException(error);
			success = false;
		}

		return success;
	}

	/**
	 * Any exception from parsing or startActivity, such as no app handling the intent, is logged
	 * and the call simply does nothing.
	 */
	public static void openUrl(Context context, String url) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			context.startActivity(i);
		} catch (Throwable error) {
			Logger.logException(error);
		}
	}

	public static void showToast(Context context, CharSequence text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
