/*
 * Only a static text constant lives here; the class has no behavior.
 */
package com.zenriria.flutter_plugin;

public final class ActivityHolderKt {
    /** 无可用 Activity 时的提示文本 */
    public static final String NO_ACTIVITY_MESSAGE = "当前没有可用的 Activity";
}
