/*
 * Reads app settings from the default shared preferences, with a fixed default for each key.
 * Numbers are stored as strings and parsed on each call. If getting the preferences or the editor
 * throws in the constructor, the exception is swallowed and both fields stay null.
 */
package app.exam.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings {
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;

	public AppSettings(Context context) {
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			editor = prefs.edit();
		} catch (Exception ex) {
		}
	}
	/**
	 * The preference is read as a string and parsed each time, so a stored value that is not a
	 * number makes Double.parseDouble throw NumberFormatException.
	 */
	public double getBlurThresholdForAutoFocus() {
		return Double.parseDouble(prefs.getString("blurThresholdForAutoFocus", "6.0"));
	}
	public double getBlurThresholdForTakePicture() {
		return Double.parseDouble(prefs.getString("blurThresholdForTakePicture", "6.0"));
	}
	public double getSizeOfNoise() {
		return Double.parseDouble(prefs.getString("sizeOfNoise", "18.0"));
	}
	public int getDetectionLoop() {
		return Integer.parseInt(prefs.getString("detectionLoop", "2"));
	}
	public int getTypeFile() {
		return Integer.parseInt(prefs.getString("typeFile", "1"));
	}
	/**
	 * Defaults give an export size of 2307 high by 1654 wide when neither key has been set.
	 */
	public int getHeightExportPhoto() {
		return Integer.parseInt(prefs.getString("heightExportPhoto", "2307"));
	}
	public int getWidthExportPhoto() {
		return Integer.parseInt(prefs.getString("widthExportPhoto", "1654"));
	}
	public boolean isExamType() {
		return prefs.getBoolean("examType", false);
	}
	public boolean isBPanorama() {
		return prefs.getBoolean("bPanorama", false);
	}
	public boolean isTiffDenoise() {
		return prefs.getBoolean("tiffDenoise", true);
	}
}
