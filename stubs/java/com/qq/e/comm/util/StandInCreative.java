/* Stand-in for the GDT (Tencent Youlianghui, com.qq.e) ad SDK, written for this project; not the real SDK. */
package com.qq.e.comm.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in helper (no counterpart in the real SDK): builds the placeholder creative ("AD" on solid
 * green) and posts work to the main looper.
 */
public final class StandInCreative {
    public static final int COLOR = 0xFF43A047;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandInCreative() {
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        MAIN.postDelayed(r, delayMs);
    }

    public static void cancel(Runnable r) {
        MAIN.removeCallbacks(r);
    }

    public static boolean isNoFill(String posId) {
        return posId != null && posId.startsWith("nofill");
    }

    public static AdError noAd() {
        return new AdError(5004, "no ad (stand-in)");
    }

    /** Placeholder view (MATCH_PARENT x 300 px) whose click runs onClick. */
    public static View create(Context context, Runnable onClick) {
        TextView view = new TextView(context);
        view.setText("AD");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(COLOR);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        view.setOnClickListener(v -> onClick.run());
        return view;
    }

    /** Posts onExposure once, the first time view is attached to a window. */
    public static void exposeOnAttach(View view, Runnable onExposure) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                post(onExposure);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
