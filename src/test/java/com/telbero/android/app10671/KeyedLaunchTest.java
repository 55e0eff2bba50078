/*
 * Launches the app and its activity with the service keys filled in through Keys, so the launch
 * branches that need them run. The test then checks the Emarsys and Klaviyo settings the app
 * recorded, the activity event passed to the Braze listener, and that the launch intent and each
 * later intent reach Klaviyo.
 */
package com.telbero.android.app10671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import com.braze.BrazeActivityLifecycleCallbackListener;
import com.emarsys.Emarsys;
import com.emarsys.rnwrapper.RNEmarsysEventHandler;
import com.klaviyo.analytics.Klaviyo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The launch's keyed branches: a build with the service keys set (they ship empty). */
@RunWith(RobolectricTestRunner.class)
@Config(application = KeyedLaunchTest.KeyedApp.class)
public class KeyedLaunchTest {
  public static class KeyedApp extends MainApplication {
    @Override
    public void onCreate() {
      // Keys are set before super.onCreate so they are in place while the app's own onCreate runs.
      Keys.setAll();
      super.onCreate();
    }

    @Override
    public Resources getResources() {
      return Keys.over(super.getResources());
    }
  }

  public static class KeyedActivity extends MainActivity {
    private Resources keyed;

    @Override
    public Resources getResources() {
      // Built on first use and kept, so the activity answers with the same Resources object each
      // time.
      if (keyed == null) {
        keyed = Keys.over(super.getResources());
      }
      return keyed;
    }
  }

  @Test
  public void keyedLaunchSetsUpServicesAndHandsPushIntentsToKlaviyo() {
    assertEquals("EMS-CODE", Emarsys.config.applicationCode);
    assertEquals("merchant", Emarsys.config.merchantId);
    assertTrue(Emarsys.config.verboseConsoleLogging);
    assertTrue(RNEmarsysEventHandler.eventHandlersSet);
    assertEquals("klaviyo-key", Klaviyo.apiKey);

    ActivityController<KeyedActivity> controller =
        Robolectric.buildActivity(KeyedActivity.class, new Intent("push-open")).setup();
    assertEquals("resumed KeyedActivity", BrazeActivityLifecycleCallbackListener.lastEvent);
    assertEquals("push-open", Klaviyo.pushIntent.getAction());

    // Delivers a second intent to the running activity; Klaviyo must now hold that one.
    controller.newIntent(new Intent("push-next"));
    assertEquals("push-next", Klaviyo.pushIntent.getAction());
  }
}
