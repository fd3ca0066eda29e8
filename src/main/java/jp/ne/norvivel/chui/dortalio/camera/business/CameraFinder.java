/*
 * Declares static entry points into the native Norvivel library for preview, image, video and
 * audio processing, and loads that library when the class is first initialized. The Java side
 * keeps only static fields, so every caller in the process reads and changes the same flag, app
 * name and file-name lists. Results come back either as return values or through array arguments
 * that the native code receives by reference.
 */
package jp.ne.norvivel.chui.dortalio.camera.business;

import android.view.Surface;

import java.util.ArrayList;

public class CameraFinder {
	/**
	 * Static and public, starting at true; no method in this class reads it.
	 */
	public static boolean enabled = true;
	static {
		try{
			System.loadLibrary("Norvivel");
		}
		catch (Exception e){
		}
	}

	/**
	 * Each of these four lists starts empty and lives as long as the class, so entries stay across
	 * uses until a caller removes them.
	 */
	public static ArrayList<String> fileNamesStitching = new ArrayList<String>();
	public static ArrayList<String> fileNamesAnswer = new ArrayList<String>();
	public static ArrayList<String> fileNamesPages = new ArrayList<String>();
	public static ArrayList<String> fileNamesSheet = new ArrayList<String>();

	public static String appName = "Dortalio";

	/**
	 * Takes a single flag.
	 */
	public native static void setRotationImage(boolean a);

	/**
	 * Settings are passed in one call that takes output size, thresholds, two rectangle file
	 * paths, dpi, colour mode and a maximum image size.
	 */
	public native static void setParamater(int outputImage_Width, int outputImage_Height,
			double r, String chumoshiAreaRectPath, String alignmentAreaRectPath, int colordist,
			double diffThreshold, int dpi, boolean isColorMode, int maxImageSize);

	public native static void addImageFileNameStitching(String fileName, boolean IsFirstImage);

	/**
	 * The frame bytes and the area array are Java arrays handed to native code by reference, so
	 * the native side can read them and write into them in place.
	 */
	public native static void autoFocusRunShowing(Surface previewSurface, int previewSurfaceWidth,
			int previewSurfaceHeight, byte[] processFrameBytes, double[] oldAreaInfo,
			int FrameWidth, int FrameHeight, final String filePath);

	public native static void imageModeShowing(Surface previewSurface, int previewSurfaceWidth,
			int previewSurfaceHeight, byte[] processFrameBytes, double[] oldAreaInfo,
			int FrameWidth, int FrameHeight, final String filePath);

	public native static void videoShowing(Surface previewSurface, int previewSurfaceWidth,
			int previewSurfaceHeight, byte[] processFrameBytes, double[] oldAreaInfo, int areaInfoBytes);

	/**
	 * outRect is a caller-allocated array; native code can fill it in place, and the int result is
	 * returned separately.
	 */
	public native static int videoProcessing(Surface previewSurface, int previewSurfaceWidth,
			int previewSurfaceHeight, byte[] processFrameBytes, double[] outRect, int FrameWidth,
			int FrameHeight, String filePath, double x_ratio, double y_ratio, int sheetIndex);

	public native static int imageStitching(String backImageFileName, String frontImageFileName,
			boolean isLandscapeBackImage, boolean isLandscapFrontImage);

	/**
	 * The double and String arrays are passed by reference, so any values the native code writes
	 * into them are visible to the caller after the call returns.
	 */
	public native static int imageProcessing(String backImageFileName, int weight, int hight,
			String filePath, double[] floatWeithghtHigthFileName, String[] absolutePath, String[] fileList);

	public native static void saveTiffFile(String path);

	public native static void tiffToPng(String path, String fileNamePng);

	public native static String makeBase64EncodeTextWithImage(String path, double compressRatio);

	public native static int getExamPaperType();

	public native static int writeChumoshiComplexNumberCodeImage(String backImageFilePath);

	public native static void writeShozemiComplexNumberCodeImage(String backImageFilePath);

	public native static void writeSheetIdImage(String backImageFilePath);

	public native static void writePngImage(String backImageFilePath);

	public native static void writeColorJpegImage(String backImageFilePath);

	public native static void writePagesImage(String backImageFilePath);

	public native static void writeColorJpegImageAnswer(String backImageFilePath);

	public native static void writeNumberCodeImage(String backImageFilePath, String sheetIdStr);

	/**
	 * The short array of samples and the int array are shared with native code by reference, so
	 * changes made there show up in the caller's arrays.
	 */
	public native static void removeNoiseFromAudioRawData(short[] audioRawData, int[] outTapIndexs,
			int nSize, double ratioNoiseAmps);
}
