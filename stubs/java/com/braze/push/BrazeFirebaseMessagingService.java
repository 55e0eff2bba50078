// Stand-in for Braze's push handling: a message is Braze's when its data has the "_ab" key.
package com.braze.push;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public class BrazeFirebaseMessagingService {
  /** The last message given to handleBrazeRemoteMessage; null until one is. */
  public static RemoteMessage lastMessage;

  /**
   * Unlike Braze, this stub shows no notification and only checks the key.
   */
  public static boolean handleBrazeRemoteMessage(Context context, RemoteMessage remoteMessage) {
    lastMessage = remoteMessage;
    boolean handled = remoteMessage.getData().containsKey("_ab");
    System.out.println("[Braze] message " + remoteMessage.getData() + " handled " + handled);
    return handled;
  }
}
