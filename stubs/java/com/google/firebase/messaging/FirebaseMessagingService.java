/*
 * Stand-in for Firebase Cloud Messaging's service (firebase-messaging is not served here): a plain
 * Service whose callbacks the app overrides. Nothing delivers messages or tokens to it but a
 * caller of these methods.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }
}
