/* Stand-in for the GDT (Tencent Youlianghui, com.qq.e) ad SDK, written for this project; not the real SDK. */
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.StandInCreative;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * loadAD posts onError(5004) for a "nofill" pos id, else onADLoad then onVideoCached. showAD puts a
 * full-screen placeholder on the activity, posts onADShow and onADExpose, and after a 1000 ms
 * "video" calls onReward({"transId": UUID}) and onVideoComplete, removes the view and posts
 * onADClose. Each load allows one show; showAD without a loaded ad, or with a non-Activity context,
 * posts onError(4014).
 */
public class RewardVideoAD {
    private final Context context;
    private final String posId;
    private final RewardVideoADListener listener;
    private boolean loaded;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        StandInCreative.post(() -> {
            if (StandInCreative.isNoFill(posId)) {
                listener.onError(StandInCreative.noAd());
                return;
            }
            loaded = true;
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public void showAD() {
        StandInCreative.post(() -> {
            if (!loaded || !(context instanceof Activity)) {
                listener.onError(new AdError(4014, loaded
                        ? "showAD needs an Activity context (stand-in)" : "ad not loaded (stand-in)"));
                return;
            }
            loaded = false;
            Activity activity = (Activity) context;
            View view = StandInCreative.create(activity, listener::onADClick);
            activity.addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            StandInCreative.post(() -> {
                listener.onADShow();
                listener.onADExpose();
            });
            StandInCreative.postDelayed(() -> {
                Map<String, Object> map = new HashMap<>();
                map.put("transId", UUID.randomUUID().toString());
                listener.onReward(map);
                listener.onVideoComplete();
                StandInCreative.removeFromParent(view);
                StandInCreative.post(listener::onADClose);
            }, 1000);
        });
    }

    public int getECPM() {
        return 0;
    }
}
