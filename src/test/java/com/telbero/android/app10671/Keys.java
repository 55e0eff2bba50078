package com.telbero.android.app10671;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * The service keys ship empty in res/values; tests give them here. Resources from {@link #over}
 * answer the strings set in {@link #values} and everything else from the app's resources.
 */
final class Keys {
  /**
   * Keyed by resource id. The map is static and shared by tests in the same process; PushTest
   * clears it before each test.
   */
  static final Map<Integer, String> values = new HashMap<>();

  static Resources over(Resources base) {
    // Same assets, metrics and configuration as the base. Only getString(int) is overridden, so
    // other lookups answer from the base.
    return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
      @Override
      public String getString(int id) {
        String value = values.get(id);
        return value != null ? value : super.getString(id);
      }
    };
  }

  static void setAll() {
    values.put(R.string.emarsys_merchant_id, "merchant");
    values.put(R.string.emarsys_application_code, "EMS-CODE");
    values.put(R.string.com_braze_api_key, "braze-key");
    values.put(R.string.klaviyo_public_api_key, "klaviyo-key");
  }

  /**
   * Unlike KeyedActivity, this does not cache, so keys set after the service is created still take
   * effect.
   */
  public static class KeyedService extends SGFirebaseMessagingService {
    @Override
    public Resources getResources() {
      return over(super.getResources());
    }
  }
}
