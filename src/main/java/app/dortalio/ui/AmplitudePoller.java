/*
 * Samples the owning activity's recorder every 500 ms and keeps the loudest reading seen so far in
 * activity.maxAmplitude, in decibels relative to full scale.
 */
package app.dortalio.ui;

import jp.ne.norvivel.chui.dortalio.camera.A010WebViewActivity;

/**
 * Runnable which polls the microphone hardware at regular intervals.
 */
public class AmplitudePoller implements Runnable {
    /**
     * The owning activity.
     */
    public final A010WebViewActivity activity;

    public AmplitudePoller(A010WebViewActivity activity) {
        this.activity = activity;

    }

    @Override
    public void run() {
        int amplitude;
        double db;
        try {
            // If the recorder throws IllegalStateException, the task returns without re-posting
            // itself, so the polling loop stops.
            amplitude = activity.recorder.getMaxAmplitude();
        } catch (IllegalStateException e) {
            return;
        }
        // Zero is skipped because log10(0) is negative infinity. For example, 32767 gives 0 dB and
        // 3277 gives about -20 dB.
        if (amplitude != 0) {
            db = 20.0 * Math.log10(amplitude / 32767.0F);

            if (activity.maxAmplitude < db) {
                activity.maxAmplitude = db;
            }
        }
        // Re-posting this same Runnable is what keeps the polling loop going.
        activity.audioHandler.postDelayed(this, 500);
    }
}
