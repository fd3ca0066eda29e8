/*
 * Click handler that opens the error notice screen from the header's activity for a result with
 * request code 2, so that activity's result callback receives the outcome.
 */
package app.answer.submit;

import android.content.Intent;
import android.view.View;

import app.camera.util.DeviceConfig;

import jp.ne.norvivel.chui.dortalio.camera.A07ErrorNoticeActivity;

public class ErrorNoticeClickListener implements View.OnClickListener {
    public final QuickMenuHeader header;

    public ErrorNoticeClickListener(QuickMenuHeader header) {
        this.header = header;
    }

    @Override
    public void onClick(View v) {
        // A failed launch is only printed to the stack trace.
        try {
            Intent intent = new Intent(header.activity, A07ErrorNoticeActivity.class);
            header.activity.startActivityForResult(intent, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
