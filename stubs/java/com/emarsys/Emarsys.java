// Stand-in for the Emarsys SDK entry point: records the config given to setup and the push token.
package com.emarsys;

import com.emarsys.config.EmarsysConfig;

public class Emarsys {
  /** The config given to setup; null until setup is called. */
  public static EmarsysConfig config;

  private static final Push push = new Push();

  public static void setup(EmarsysConfig emarsysConfig) {
    config = emarsysConfig;
    System.out.println("[Emarsys] setup " + emarsysConfig);
  }

  public static Push getPush() {
    return push;
  }

  public static class Push {
    /** The last push token given; null until one is. */
    public static String pushToken;

    /**
     * The token is only stored here, while the real SDK sends it to Emarsys.
     */
    public void setPushToken(String token) {
      pushToken = token;
      System.out.println("[Emarsys] push token " + token);
    }
  }
}
