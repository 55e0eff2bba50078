package com.google.android.gms.tagmanager.impl;

public final class R {
  private R() {}

  public static final class string {
    public static int tagmanager_preview_dialog_button = 2131820846;
    public static int tagmanager_preview_dialog_message = 2131820847;
    public static int tagmanager_preview_dialog_title = 2131820848;

    private string() {}
  }
}
