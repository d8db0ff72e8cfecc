/*
 * Holds one Activity reference; volatile makes a set from one thread visible to reads from any
 * thread.
 */
package com.zenriria.flutter_plugin;

import android.app.Activity;

/**
 * 追踪当前前台 Activity。
 */
public final class ActivityHolder {
    private volatile Activity current;

    public final Activity getCurrent() {
        return current;
    }

    public final void setCurrent(Activity activity) {
        this.current = activity;
    }
}
