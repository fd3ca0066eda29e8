package app.camera.capture2;

import java.util.HashMap;
import java.util.Map;

/**
 * This interface defines methods that can be used for notifying about camera
 * related events.
 */
public interface CameraEventListener {
	
	/**
	 * Shared string values, keyed by name.
	 */
	static final Map<String, String> values = new HashMap<String, String>();

	/**
	 * Notifies the registered listener about the given message.
	 * @param message the message to pass on
	 */
	public void notifyMessage(String message);
	
	/**
	 * Sets the listener for the camera activation events.
	 * @param listener the listener to register
	 */
	public void setOnCameraActivatedListener(OnCameraActivatedListener listener);
	
	/**
	 * Told when the camera preview has started.
	 */
	public interface OnCameraActivatedListener {
		void onCameraActivated();
	}
}
