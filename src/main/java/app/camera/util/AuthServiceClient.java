/*
 * Holds the binding to a remote auth service: connection stores the service interface on connect
 * and clears it on disconnect, and tells the optional listener each time. getAuthKey and
 * getSessionKey call straight through to that interface, so they work only between onConnected and
 * onDisconnected.
 */
package app.camera.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import jp.co.norvivel.touch.auth.IAuthService;

public class AuthServiceClient {
    public static String TAG = "s";
    public IAuthService authService;
    public AuthServiceListener listener;

    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IAuthService binderService;
            if (service == null) {
                binderService = null;
            } else {
                IInterface localInterface = service.queryLocalInterface("jp.co.norvivel.touch.auth.IAuthService");
                // A binder in the same process returns its own implementation, which is used
                // directly; otherwise calls go through a Proxy that sends them across processes.
                binderService = localInterface != null && localInterface instanceof IAuthService
                        ? (IAuthService) localInterface
                        : new IAuthService.Stub.Proxy(service);
            }
            authService = binderService;
            if (listener != null) {
                listener.onConnected(); // callback
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            authService = null;
            if (listener != null) {
                listener.onDisconnected(); // callback
            }
        }
    };

    public String getAuthKey() throws RemoteException {
        return authService.getStringValue("hb_auth_key");
    }

    public String getSessionKey() throws RemoteException {
        return authService.getHttpsSessionKey();
    }

    public interface AuthServiceListener {
        void onConnected();
        void onDisconnected();
    }
}
