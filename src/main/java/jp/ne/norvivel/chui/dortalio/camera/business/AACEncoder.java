/*
 * Declares native AAC encoding calls backed by the aac-encoder library, which is loaded once when
 * the class initializes.
 */
package jp.ne.norvivel.chui.dortalio.camera.business;

public class  AACEncoder {

	static {
		System.loadLibrary("aac-encoder");
	}
	
	public native void init(int numChannels, int sampleRate, int bitsPerSample,
			int format, String fileNameUtf8);
	
	public native void uninit();
	
	public native void encode(byte[] audioRawData);
}
