// Stand-in for the Emarsys React Native wrapper's event handler: records that its handlers were set.
package com.emarsys.rnwrapper;

public class RNEmarsysEventHandler {
  private static final RNEmarsysEventHandler instance = new RNEmarsysEventHandler();

  /** True once setEventHandlers has been called. */
  public static boolean eventHandlersSet;

  public static RNEmarsysEventHandler getInstance() {
    return instance;
  }

  public void setEventHandlers() {
    eventHandlersSet = true;
    System.out.println("[Emarsys] event handlers set");
  }
}
