/*
 * Calls PayPalRiskCheckModule through the React bridge and checks each promise result against what
 * MagnesSDK recorded. setUp empties the bridge log and creates the modules again on a new context.
 * call then checks that collect or submit resolves with the client metadata id MagnesSDK returned
 * last. Each test also checks the environment chosen by setup, the app id that was passed or left
 * null, and whether the data were submitted.
 */
package com.telbero.android.app10671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.BridgeLog;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

import lib.android.paypal.com.magnessdk.Environment;
import lib.android.paypal.com.magnessdk.MagnesSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PayPalRiskCheckModule called from JavaScript through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PayPalRiskCheckTest {
  private static final String MODULE = "PayPalRiskCheckModule";
  /**
   * The tests read its last* fields after each call to see what the module passed in.
   */
  private final MagnesSDK magnes = MagnesSDK.getInstance();
  private ReactInstanceManager bridge;

  @Before
  public void setUp() {
    BridgeLog.LINES.clear();
    bridge = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    // Modules are created again before each test, so state set by setup in one test does not carry
    // over.
    bridge.createModules(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
  }

  /** Calls MODULE.method(arg): its promise resolves Magnes's client metadata id. */
  private void call(String method, Object arg) throws Exception {
    bridge.call(MODULE, method, Collections.singletonList(arg));
    // The promise must resolve with the same id that MagnesSDK recorded for this call, in quotes,
    // as the last log line.
    assertEquals("[promise] " + MODULE + "." + method + " resolve \"" + magnes.lastClientMetaDataId + "\"",
        BridgeLog.LINES.get(BridgeLog.LINES.size() - 1));
  }

  @Test
  public void sandboxSetupThenCollectWithoutAndWithAppId() throws Exception {
    bridge.call(MODULE, "setup", List.of(true));
    // setup resolves true and logs nothing else, since the log was emptied in setUp.
    assertEquals(List.of("[promise] " + MODULE + ".setup resolve true"), BridgeLog.LINES);

    // A null app id reaches MagnesSDK as null, and collect leaves lastSubmitted false.
    call("collect", null);
    assertEquals(Environment.SANDBOX, magnes.lastEnvironment);
    assertNull(magnes.lastAppId);
    assertFalse(magnes.lastSubmitted);

    // A given app id is passed on unchanged.
    call("collect", "app-1");
    assertEquals("app-1", magnes.lastAppId);
  }

  @Test
  public void liveSetupThenSubmitWithoutAndWithAppId() throws Exception {
    // false selects the LIVE environment, while true selected SANDBOX in the test above.
    bridge.call(MODULE, "setup", List.of(false));

    call("submit", null);
    assertEquals(Environment.LIVE, magnes.lastEnvironment);
    assertNull(magnes.lastAppId);
    assertTrue(magnes.lastSubmitted);

    call("submit", "app-2");
    assertEquals("app-2", magnes.lastAppId);
  }
}
