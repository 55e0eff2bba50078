// Stand-in for PayPal Magnes (payment-risk data collection): setUp keeps the settings; each collect /
// collectAndSubmit records and prints the environment and app id and returns a fresh client metadata id.
package lib.android.paypal.com.magnessdk;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

public class MagnesSDK {
  private static final MagnesSDK instance = new MagnesSDK();

  /** The settings given to setUp; null until it is called. */
  public MagnesSettings settings;
  /** What the last collect / collectAndSubmit was given and returned. */
  public Environment lastEnvironment;
  public String lastAppId;
  public boolean lastSubmitted;
  public String lastClientMetaDataId;

  public static MagnesSDK getInstance() {
    return instance;
  }

  public void setUp(MagnesSettings magnesSettings) {
    settings = magnesSettings;
    System.out.println("[Magnes] setUp " + magnesSettings.environment);
  }

  public MagnesResult collect(Context context) {
    return result(null, false);
  }

  public MagnesResult collect(Context context, String appId, HashMap<String, String> additionalData) {
    return result(appId, false);
  }

  public MagnesResult collectAndSubmit(Context context) {
    return result(null, true);
  }

  public MagnesResult collectAndSubmit(Context context, String appId, HashMap<String, String> additionalData) {
    return result(appId, true);
  }

  /**
   * Unlike Magnes, whose collectAndSubmit sends device data to PayPal, this stub sends nothing;
   * the id is random.
   */
  private MagnesResult result(String appId, boolean submitted) {
    lastEnvironment = settings == null ? null : settings.environment;
    lastAppId = appId;
    lastSubmitted = submitted;
    lastClientMetaDataId = UUID.randomUUID().toString().replace("-", "");
    System.out.println("[Magnes] " + (submitted ? "collectAndSubmit" : "collect") + " " + lastEnvironment
        + " appId " + appId + " -> " + lastClientMetaDataId);
    return new MagnesResult(lastClientMetaDataId);
  }
}
