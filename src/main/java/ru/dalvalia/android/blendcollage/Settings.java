/*
 * Holds app preferences in static fields. load first sets every field to its default and then
 * overrides each field from the default shared preferences. If a read fails, the error is logged
 * and the fields not yet read keep their defaults. save writes back only the template and run
 * counters.
 */
package ru.dalvalia.android.blendcollage;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.collage.assets.Logger;

public class Settings {

	public static boolean jpegFormat;
	public static int jpegQuality;
	public static boolean showRecents;
	public static int counterRun;
	public static int lastTemplates = 0;
	public static boolean kdGalleryType;
	public static float ratioValue;

	public static void load(Activity activity) {
		jpegFormat = true;
		showRecents = true;
		jpegQuality = 90;
		lastTemplates = 0;
		counterRun = 0;
		kdGalleryType = true;
		ratioValue = 1;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			if (prefs != null) {
				jpegFormat = "JPEG".equals(prefs.getString("image_format", "JPEG"));
				// Quality is stored as a string, so a non-numeric value throws here and the fields
				// after it keep their defaults.
				jpegQuality = Integer.parseInt(prefs.getString("quality_jpeg", "90"));
				showRecents = prefs.getBoolean("show_recents", true);
				lastTemplates = prefs.getInt("last_templates", 0);
				counterRun = prefs.getInt("counter_run", 0);
				kdGalleryType = "kdgallery".equals(prefs.getString("gallery_type", "kdgallery"));
				float[] ratios = new float[] { 1, 1.5f, 1.3333f, 1.7777f, 0.5625f, 0.6666f, 0.75f };
				// ratio_collage is a 1-based index stored as a string: "4" gives index 3 and ratio
				// 1.7777. An out-of-range value keeps ratio 1.
				int index = Integer.parseInt(prefs.getString("ratio_collage", "1")) - 1;
				if (index >= 0 && index < ratios.length)
					ratioValue = ratios[index];
			}
		} catch (Throwable ex) {
			Logger.logException(ex);
		}
	}

	public static void save(Activity activity) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("last_templates", lastTemplates);
				editor.putInt("counter_run", counterRun);
				// commit writes the two counters synchronously.
				editor.commit();
			}
		} catch (Throwable ex) {
			Logger.logException(ex);
		}
	}

}
