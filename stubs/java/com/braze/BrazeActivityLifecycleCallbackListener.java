// Stand-in for Braze's activity lifecycle listener: records and prints the last activity event it is given.
package com.braze;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class BrazeActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {
  /** The last event seen, e.g. "created MainActivity"; null until one arrives. */
  public static String lastEvent;

  private static void record(String event, Activity activity) {
    lastEvent = event + " " + activity.getClass().getSimpleName();
    System.out.println("[Braze] activity " + lastEvent);
  }

  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { record("created", activity); }
  /**
   * This stub only records the event, while Braze's listener opens a session here and closes it on
   * stop.
   */
  @Override public void onActivityStarted(Activity activity) { record("started", activity); }
  @Override public void onActivityResumed(Activity activity) { record("resumed", activity); }
  @Override public void onActivityPaused(Activity activity) { record("paused", activity); }
  @Override public void onActivityStopped(Activity activity) { record("stopped", activity); }
  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { record("saved", activity); }
  @Override public void onActivityDestroyed(Activity activity) { record("destroyed", activity); }
}
