/*
 * Receives Firebase Cloud Messaging tokens and messages and passes them to whichever push SDKs
 * have non-empty key resources.
 */
package com.telbero.android.app10671;

import com.braze.push.BrazeFirebaseMessagingService;
import com.emarsys.Emarsys;
import com.emarsys.service.EmarsysFirebaseMessagingServiceUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.klaviyo.analytics.Klaviyo;
import com.klaviyo.pushFcm.KlaviyoNotification;
import com.klaviyo.pushFcm.KlaviyoRemoteMessage;

public class SGFirebaseMessagingService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);

    // Each refreshed token goes to both Emarsys and Klaviyo when they are configured, so each
    // keeps the current device token.
    if (!this.getResources().getString(R.string.emarsys_application_code).equals("")) {
      Emarsys.getPush().setPushToken(token);
    }
    if (!this.getResources().getString(R.string.klaviyo_public_api_key).equals("")) {
      Klaviyo.INSTANCE.setPushToken(token);
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);

    // Handlers are tried in order: Emarsys, then Braze, then Klaviyo. Once one reports the message
    // as handled, the later ones are skipped. Klaviyo has no handled result, so it also checks
    // that the message carries Klaviyo data before building and displaying a notification itself.
    boolean isHandled = false;
    if (!this.getResources().getString(R.string.emarsys_application_code).equals("")) {
      isHandled = EmarsysFirebaseMessagingServiceUtils.handleMessage(this, remoteMessage);
    }

    if (!this.getResources().getString(R.string.com_braze_api_key).equals("") && !isHandled) {
      isHandled = BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage);
    }

    if (!this.getResources().getString(R.string.klaviyo_public_api_key).equals("") && !isHandled && KlaviyoRemoteMessage.INSTANCE.isKlaviyoMessage(remoteMessage)) {
      new KlaviyoNotification(remoteMessage).displayNotification(this);
    }
  }
}
