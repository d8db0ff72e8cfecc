/* Stand-in for the Meishu (com.meishu.sdk) ad SDK, written for this project; not the real SDK. */
package com.meishu.sdk.core.ad.splash;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meishu.sdk.core.ad.IAdData;
import com.meishu.sdk.core.loader.InteractionListener;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The loaded splash: its eCPM is the pid's trailing digits ("0" without any). showAd adds the
 * "AD" placeholder (solid red) to the container; the first attach posts onAdExposure, a click
 * fires onAdClicked.
 */
final class StandInSplashAd implements ISplashAd {
    private static final Pattern TRAILING_DIGITS = Pattern.compile("(\\d+)$");

    private final String pid;
    private final IAdData data;
    private final View view;
    private volatile InteractionListener listener;
    /** Last map passed to sendLossNotification. */
    volatile Map<String, Object> lossNotification;

    StandInSplashAd(Context context, String pid) {
        this.pid = pid;
        Matcher m = TRAILING_DIGITS.matcher(pid == null ? "" : pid);
        String ecpm = m.find() ? m.group(1) : "0";
        data = () -> ecpm;

        TextView tv = new TextView(context);
        tv.setText("AD");
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(0xFFE53935);
        tv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        tv.setOnClickListener(v -> {
            InteractionListener l = listener;
            if (l != null) {
                l.onAdClicked();
            }
        });
        tv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                new Handler(Looper.getMainLooper()).post(() -> {
                    InteractionListener l = listener;
                    if (l != null) {
                        l.onAdExposure();
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        view = tv;
    }

    @Override
    public IAdData getData() {
        return data;
    }

    @Override
    public void setInteractionListener(InteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void sendLossNotification(Map<String, Object> map) {
        lossNotification = map;
        Log.i("MeishuStandIn", "loss notification pid=" + pid + " " + map);
    }

    @Override
    public void showAd(ViewGroup container) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
    }
}
