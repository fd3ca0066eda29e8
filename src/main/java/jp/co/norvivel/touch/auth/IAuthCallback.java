/*
 * Callback a client passes to the service as a binder, with one no-argument method and one taking
 * a string.
 */
package jp.co.norvivel.touch.auth;

import android.os.IInterface;

public interface IAuthCallback extends IInterface {
    void onResult();

    void setStringValue(String str);
}
