/*
 * Delivers new tokens and push messages to the app's Firebase messaging service and checks which
 * of Emarsys, Braze and Klaviyo receive them. setUp clears Keys and every recorded field, then
 * builds KeyedService, which reads its strings through Keys. Tests set the keys they need before
 * calling onNewToken or onMessageReceived. assertRouted then checks by identity which message each
 * service saw last.
 */
package com.telbero.android.app10671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.braze.push.BrazeFirebaseMessagingService;
import com.emarsys.Emarsys;
import com.emarsys.service.EmarsysFirebaseMessagingServiceUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.klaviyo.analytics.Klaviyo;
import com.klaviyo.pushFcm.KlaviyoNotification;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Tokens and push messages handed to SGFirebaseMessagingService as Firebase does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private SGFirebaseMessagingService service;

  @Before
  public void setUp() {
    // Keys.values is static, so a key set by an earlier test would otherwise still be set here.
    Keys.values.clear();
    Emarsys.Push.pushToken = null;
    Klaviyo.pushToken = null;
    EmarsysFirebaseMessagingServiceUtils.lastMessage = null;
    BrazeFirebaseMessagingService.lastMessage = null;
    KlaviyoNotification.lastDisplayed = null;
    service = Robolectric.buildService(Keys.KeyedService.class).create().get();
  }

  /**
   * assertSame checks identity, so each service must have received the very message object, not a
   * copy.
   */
  private void assertRouted(RemoteMessage emarsys, RemoteMessage braze, RemoteMessage klaviyo) {
    assertSame(emarsys, EmarsysFirebaseMessagingServiceUtils.lastMessage);
    assertSame(braze, BrazeFirebaseMessagingService.lastMessage);
    assertSame(klaviyo, KlaviyoNotification.lastDisplayed);
  }

  @Test
  public void shippedBuildHandsTokenAndMessageToNoService() {
    // The plain service, without the Keys override, answers with the shipped empty keys.
    service = Robolectric.buildService(SGFirebaseMessagingService.class).create().get();
    service.onNewToken("t");
    // The message carries the markers of all three services, yet none of them receives it.
    service.onMessageReceived(new RemoteMessage(Map.of("ems_msg", "1", "_ab", "1", "_k", "1")));
    assertNull(Emarsys.Push.pushToken);
    assertNull(Klaviyo.pushToken);
    assertRouted(null, null, null);
  }

  @Test
  public void keyedTokenGoesToEmarsysAndKlaviyo() {
    Keys.setAll();
    service.onNewToken("t1");
    assertEquals("t1", Emarsys.Push.pushToken);
    assertEquals("t1", Klaviyo.pushToken);
  }

  @Test
  public void messageStopsAtTheFirstServiceWhoseItIs() {
    Keys.setAll();
    // Handling runs in the order Emarsys, Braze, Klaviyo and stops at the first service that
    // claims the message: with ems_msg present, only Emarsys sees it.
    RemoteMessage emarsys = new RemoteMessage(Map.of("ems_msg", "1", "_ab", "1", "_k", "1"));
    service.onMessageReceived(emarsys);
    assertRouted(emarsys, null, null);

    RemoteMessage braze = new RemoteMessage(Map.of("_ab", "1", "_k", "1"));
    service.onMessageReceived(braze);
    // Without ems_msg the message passes Emarsys, which still records it, and stops at Braze
    // because of _ab.
    assertRouted(braze, braze, null);

    RemoteMessage klaviyo = new RemoteMessage(Map.of("_k", "1"));
    service.onMessageReceived(klaviyo);
    // With only _k it passes Emarsys and Braze and is then shown by Klaviyo.
    assertRouted(klaviyo, klaviyo, klaviyo);

    // nobody's message: offered to Emarsys and Braze, not shown by Klaviyo
    RemoteMessage other = new RemoteMessage(Map.of("x", "1"));
    service.onMessageReceived(other);
    // Klaviyo's last shown message stays the earlier one, because it does not show this message.
    assertRouted(other, other, klaviyo);
  }

  @Test
  public void emarsysNeedsItsApplicationCodeAndUnkeyedServicesAreSkipped() {
    // Only the merchant id is set without the application code, and no Braze key is given.
    Keys.values.put(R.string.emarsys_merchant_id, "merchant");
    Keys.values.put(R.string.klaviyo_public_api_key, "klaviyo-key");
    service.onNewToken("t2");
    RemoteMessage message = new RemoteMessage(Map.of("ems_msg", "1", "_ab", "1", "_k", "1"));
    service.onMessageReceived(message);
    assertNull(Emarsys.Push.pushToken);
    assertEquals("t2", Klaviyo.pushToken);
    // Emarsys and Braze get neither the token nor the message, while Klaviyo gets both.
    assertRouted(null, null, message);
  }
}
