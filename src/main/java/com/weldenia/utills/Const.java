/*
 * Shared integer constants: one intent extra key, four connectivity choices numbered 1 to 4, and
 * six repeat kinds numbered 0 to 5.
 */
package com.weldenia.utills;

public class Const {
    public static final String INTENT_EXTRA_RECIPIENT = "recipient";
    /**
     * Connectivity choices; PreferenceSetting.getAutoInternet falls back to INTERNET_TYPE_MI.
     */
    public static final int INTERNET_TYPE_WIFI_MI = 1;
    public static final int INTERNET_TYPE_WIFI = 2;
    public static final int INTERNET_TYPE_MI = 3;
    public static final int INTERNET_TYPE_NONE = 4;

    /**
     * The repeat values are instance fields rather than static ones, so reading them needs a Const
     * object.
     */
    public final int REPEAT_TYPE_DAILY = 1;
    public final int REPEAT_TYPE_AFTER_HOUR = 2;
    public final int REPEAT_TYPE_AFTER_DAY = 3;
    public final int REPEAT_TYPE_WEEKLY = 4;
    public final int REPEAT_TYPE_MONTHLY = 5;
    public final int REPEAT_TYPE_NEVER = 0;

}
