// Stand-in for the Emarsys SDK's push handling: a message is Emarsys's when its data has the "ems_msg" key.
package com.emarsys.service;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public class EmarsysFirebaseMessagingServiceUtils {
  /** The last message given to handleMessage; null until one is. */
  public static RemoteMessage lastMessage;

  /**
   * Shows no notification here, unlike the SDK's.
   */
  public static boolean handleMessage(Context context, RemoteMessage remoteMessage) {
    lastMessage = remoteMessage;
    boolean handled = remoteMessage.getData().containsKey("ems_msg");
    System.out.println("[Emarsys] message " + remoteMessage.getData() + " handled " + handled);
    return handled;
  }
}
