package com.facebook.fbcore;

public final class R {

  private R() {}

  public static final class attr {

    public static int alpha=0x7f04002f;

    public static int font=0x7f040213;

    public static int fontProviderAuthority=0x7f040215;

    public static int fontProviderCerts=0x7f040216;

    public static int fontProviderFetchStrategy=0x7f040218;

    public static int fontProviderFetchTimeout=0x7f040219;

    public static int fontProviderPackage=0x7f04021a;

    public static int fontProviderQuery=0x7f04021b;

    public static int fontStyle=0x7f04021d;

    public static int fontVariationSettings=0x7f04021e;

    public static int fontWeight=0x7f04021f;

    public static int ttcIndex=0x7f0404c9;

    private attr() {}
  }

  public static final class color {

    public static int androidx_core_ripple_material_light=0x7f06001c;

    public static int androidx_core_secondary_text_default_material_light=0x7f06001d;

    public static int notification_action_color_filter=0x7f060392;

    public static int notification_icon_bg_color=0x7f060393;

    private color() {}
  }

  public static final class dimen {

    /**
     * Inset of compat styled buttons from parent
     * 
     */
    public static int compat_button_inset_horizontal_material=0x7f07008d;

    /**
     * Vertical inset of compat styled buttons from parent
     * 
     */
    public static int compat_button_inset_vertical_material=0x7f07008e;

    public static int compat_button_padding_horizontal_material=0x7f07008f;

    public static int compat_button_padding_vertical_material=0x7f070090;

    public static int compat_control_corner_material=0x7f070091;

    /**
     * When constraining the size of the large icon, take the smaller of this max height and the
     * system's standard large icon height.
     * 
     */
    public static int compat_notification_large_icon_max_height=0x7f070092;

    /**
     * When constraining the size of the large icon, take the smaller of this max width and the
     * system's standard large icon width.
     * 
     */
    public static int compat_notification_large_icon_max_width=0x7f070093;

    public static int notification_action_icon_size=0x7f07033d;

    /**
     * Dimensions used by the text in notifications
     * 
     */
    public static int notification_action_text_size=0x7f07033e;

    public static int notification_big_circle_margin=0x7f07033f;

    public static int notification_content_margin_start=0x7f070340;

    public static int notification_large_icon_height=0x7f070341;

    public static int notification_large_icon_width=0x7f070342;

    /**
     * Padding for the main column, the column with title,text
     * 
     */
    public static int notification_main_column_padding_top=0x7f070343;

    public static int notification_media_narrow_margin=0x7f070344;

    public static int notification_right_icon_size=0x7f070345;

    public static int notification_right_side_padding_top=0x7f070346;

    public static int notification_small_icon_background_padding=0x7f070347;

    /**
     * The larger small icon size used when there's no large icon present.
     * 
     */
    public static int notification_small_icon_size_as_large=0x7f070348;

    /**
     * The text size used by the subtext in the notifications
     * 
     */
    public static int notification_subtext_size=0x7f070349;

    public static int notification_top_pad=0x7f07034a;

    public static int notification_top_pad_large_text=0x7f07034b;

    private dimen() {}
  }

  public static final class drawable {

    public static int notification_action_background=0x7f080125;

    public static int notification_bg=0x7f080126;

    public static int notification_bg_low=0x7f080127;

    public static int notification_bg_low_normal=0x7f080128;

    public static int notification_bg_low_pressed=0x7f080129;

    public static int notification_bg_normal=0x7f08012a;

    public static int notification_bg_normal_pressed=0x7f08012b;

    public static int notification_icon_background=0x7f08012c;

    public static int notification_template_icon_bg=0x7f08012e;

    public static int notification_template_icon_low_bg=0x7f08012f;

    public static int notification_tile_bg=0x7f080130;

    public static int notify_panel_notification_icon_bg=0x7f080131;

    private drawable() {}
  }

  public static final class id {

    public static int accessibility_action_clickable_span=0x7f090011;

    public static int accessibility_custom_action_0=0x7f090015;

    public static int accessibility_custom_action_1=0x7f090016;

    public static int accessibility_custom_action_10=0x7f090017;

    public static int accessibility_custom_action_11=0x7f090018;

    public static int accessibility_custom_action_12=0x7f090019;

    public static int accessibility_custom_action_13=0x7f09001a;

    public static int accessibility_custom_action_14=0x7f09001b;

    public static int accessibility_custom_action_15=0x7f09001c;

    public static int accessibility_custom_action_16=0x7f09001d;

    public static int accessibility_custom_action_17=0x7f09001e;

    public static int accessibility_custom_action_18=0x7f09001f;

    public static int accessibility_custom_action_19=0x7f090020;

    public static int accessibility_custom_action_2=0x7f090021;

    public static int accessibility_custom_action_20=0x7f090022;

    public static int accessibility_custom_action_21=0x7f090023;

    public static int accessibility_custom_action_22=0x7f090024;

    public static int accessibility_custom_action_23=0x7f090025;

    public static int accessibility_custom_action_24=0x7f090026;

    public static int accessibility_custom_action_25=0x7f090027;

    public static int accessibility_custom_action_26=0x7f090028;

    public static int accessibility_custom_action_27=0x7f090029;

    public static int accessibility_custom_action_28=0x7f09002a;

    public static int accessibility_custom_action_29=0x7f09002b;

    public static int accessibility_custom_action_3=0x7f09002c;

    public static int accessibility_custom_action_30=0x7f09002d;

    public static int accessibility_custom_action_31=0x7f09002e;

    public static int accessibility_custom_action_4=0x7f09002f;

    public static int accessibility_custom_action_5=0x7f090030;

    public static int accessibility_custom_action_6=0x7f090031;

    public static int accessibility_custom_action_7=0x7f090032;

    public static int accessibility_custom_action_8=0x7f090033;

    public static int accessibility_custom_action_9=0x7f090034;

    /**
     * Notification action list
     * 
     */
    public static int action_container=0x7f090044;

    public static int action_divider=0x7f090046;

    /**
     * Notification action image
     * 
     */
    public static int action_image=0x7f090047;

    public static int action_text=0x7f09004d;

    public static int actions=0x7f09004e;

    public static int async=0x7f09005f;

    public static int blocking=0x7f09006e;

    public static int chronometer=0x7f09008d;

    public static int dialog_button=0x7f090124;

    public static int forever=0x7f090158;

    public static int icon=0x7f090172;

    public static int icon_group=0x7f090173;

    public static int info=0x7f09017a;

    public static int italic=0x7f09017f;

    public static int line1=0x7f09018d;

    public static int line3=0x7f09018e;

    public static int normal=0x7f0901de;

    public static int notification_background=0x7f0901df;

    public static int notification_main_column=0x7f0901e0;

    public static int notification_main_column_container=0x7f0901e1;

    public static int right_icon=0x7f090213;

    public static int right_side=0x7f090214;

    public static int tag_accessibility_actions=0x7f090262;

    /**
     * Accessibility identifiers for spannable properties.
     * 
     */
    public static int tag_accessibility_clickable_spans=0x7f090263;

    public static int tag_accessibility_heading=0x7f090264;

    public static int tag_accessibility_pane_title=0x7f090265;

    public static int tag_screen_reader_focusable=0x7f090269;

    public static int tag_transition_group=0x7f09026b;

    public static int tag_unhandled_key_event_manager=0x7f09026c;

    public static int tag_unhandled_key_listeners=0x7f09026d;

    public static int text=0x7f090271;

    public static int text2=0x7f090272;

    public static int time=0x7f090282;

    public static int title=0x7f090283;

    private id() {}
  }

  public static final class integer {

    public static int status_bar_notification_info_maxnum=0x7f0a0046;

    private integer() {}
  }

  public static final class layout {

    public static int custom_dialog=0x7f0c0042;

    public static int notification_action=0x7f0c0091;

    public static int notification_action_tombstone=0x7f0c0092;

    public static int notification_template_custom_big=0x7f0c0099;

    public static int notification_template_icon_group=0x7f0c009a;

    public static int notification_template_part_chronometer=0x7f0c009e;

    public static int notification_template_part_time=0x7f0c009f;

    private layout() {}
  }

  public static final class string {

    public static int status_bar_notification_info_overflow=0x7f11012b;

    private string() {}
  }

  public static final class style {

    /**
     * Text color, typeface, size, and style for the text inside of a notification.
     * 
     */
    public static int TextAppearance_Compat_Notification=0x7f120292;

    public static int TextAppearance_Compat_Notification_Info=0x7f120293;

    public static int TextAppearance_Compat_Notification_Line2=0x7f120295;

    public static int TextAppearance_Compat_Notification_Time=0x7f120298;

    public static int TextAppearance_Compat_Notification_Title=0x7f12029a;

    public static int Widget_Compat_NotificationActionContainer=0x7f120417;

    public static int Widget_Compat_NotificationActionText=0x7f120418;

    private style() {}
  }

  public static final class styleable {

    public static int ColorStateListItem_alpha=0x00000003;

    public static int ColorStateListItem_android_alpha=0x00000001;

    public static int ColorStateListItem_android_color=0x00000000;

    public static int ColorStateListItem_android_lStar=0x00000002;

    public static int ColorStateListItem_lStar=0x00000004;

    public static int FontFamilyFont_android_font=0x00000000;

    public static int FontFamilyFont_android_fontStyle=0x00000002;

    public static int FontFamilyFont_android_fontVariationSettings=0x00000004;

    public static int FontFamilyFont_android_fontWeight=0x00000001;

    public static int FontFamilyFont_android_ttcIndex=0x00000003;

    public static int FontFamilyFont_font=0x00000005;

    public static int FontFamilyFont_fontStyle=0x00000006;

    public static int FontFamilyFont_fontVariationSettings=0x00000007;

    public static int FontFamilyFont_fontWeight=0x00000008;

    public static int FontFamilyFont_ttcIndex=0x00000009;

    public static int FontFamily_fontProviderAuthority=0x00000000;

    public static int FontFamily_fontProviderCerts=0x00000001;

    public static int FontFamily_fontProviderFallbackQuery=0x00000002;

    public static int FontFamily_fontProviderFetchStrategy=0x00000003;

    public static int FontFamily_fontProviderFetchTimeout=0x00000004;

    public static int FontFamily_fontProviderPackage=0x00000005;

    public static int FontFamily_fontProviderQuery=0x00000006;

    public static int FontFamily_fontProviderSystemFontFamily=0x00000007;

    public static int GradientColorItem_android_color=0x00000000;

    public static int GradientColorItem_android_offset=0x00000001;

    public static int GradientColor_android_centerColor=0x00000007;

    public static int GradientColor_android_centerX=0x00000003;

    public static int GradientColor_android_centerY=0x00000004;

    public static int GradientColor_android_endColor=0x00000001;

    public static int GradientColor_android_endX=0x0000000a;

    public static int GradientColor_android_endY=0x0000000b;

    public static int GradientColor_android_gradientRadius=0x00000005;

    public static int GradientColor_android_startColor=0x00000000;

    public static int GradientColor_android_startX=0x00000008;

    public static int GradientColor_android_startY=0x00000009;

    public static int GradientColor_android_tileMode=0x00000006;

    public static int GradientColor_android_type=0x00000002;

    public static int[] ColorStateListItem = new int[] { 0x010101a5, 0x0101031f, 0x01010647, 0x7f04002f, 0x7f04027e };

    public static int[] FontFamily = new int[] { 0x7f040215, 0x7f040216, 0x7f040217, 0x7f040218, 0x7f040219, 0x7f04021a, 0x7f04021b, 0x7f04021c };

    public static int[] FontFamilyFont = new int[] { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f040213, 0x7f04021d, 0x7f04021e, 0x7f04021f, 0x7f0404c9 };

    public static int[] GradientColor = new int[] { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };

    public static int[] GradientColorItem = new int[] { 0x010101a5, 0x01010514 };

    private styleable() {}
  }
}
