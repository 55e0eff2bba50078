// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service that is handed new
// tokens and push messages (by the start harness or a test, as Firebase would) and prints them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

  public void onNewToken(String token) {
    System.out.println("[Firebase] new token " + token);
  }

  public void onMessageReceived(RemoteMessage remoteMessage) {
    System.out.println("[Firebase] message " + remoteMessage.getData());
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
