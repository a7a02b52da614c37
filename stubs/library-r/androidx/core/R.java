// Stand-in for the library R class that an Android build generates for androidx.core and that its
// AAR's classes.jar lacks. ViewCompat uses these ids as view tag keys and accessibility action ids
// only; they sit in a type of their own so that none meets an id of the app's.
package androidx.core;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int accessibility_custom_action_0 = 0x7f0e0000, accessibility_custom_action_1 = 0x7f0e0001, accessibility_custom_action_2 = 0x7f0e0002, accessibility_custom_action_3 = 0x7f0e0003,
        accessibility_custom_action_4 = 0x7f0e0004, accessibility_custom_action_5 = 0x7f0e0005, accessibility_custom_action_6 = 0x7f0e0006, accessibility_custom_action_7 = 0x7f0e0007,
        accessibility_custom_action_8 = 0x7f0e0008, accessibility_custom_action_9 = 0x7f0e0009, accessibility_custom_action_10 = 0x7f0e000a, accessibility_custom_action_11 = 0x7f0e000b,
        accessibility_custom_action_12 = 0x7f0e000c, accessibility_custom_action_13 = 0x7f0e000d, accessibility_custom_action_14 = 0x7f0e000e, accessibility_custom_action_15 = 0x7f0e000f,
        accessibility_custom_action_16 = 0x7f0e0010, accessibility_custom_action_17 = 0x7f0e0011, accessibility_custom_action_18 = 0x7f0e0012, accessibility_custom_action_19 = 0x7f0e0013,
        accessibility_custom_action_20 = 0x7f0e0014, accessibility_custom_action_21 = 0x7f0e0015, accessibility_custom_action_22 = 0x7f0e0016, accessibility_custom_action_23 = 0x7f0e0017,
        accessibility_custom_action_24 = 0x7f0e0018, accessibility_custom_action_25 = 0x7f0e0019, accessibility_custom_action_26 = 0x7f0e001a, accessibility_custom_action_27 = 0x7f0e001b,
        accessibility_custom_action_28 = 0x7f0e001c, accessibility_custom_action_29 = 0x7f0e001d, accessibility_custom_action_30 = 0x7f0e001e, accessibility_custom_action_31 = 0x7f0e001f;
    public static int tag_on_receive_content_listener = 0x7f0e0020;
    public static int tag_on_receive_content_mime_types = 0x7f0e0021;
  }
}
