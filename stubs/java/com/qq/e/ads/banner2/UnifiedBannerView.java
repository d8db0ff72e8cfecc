/* Stand-in for the GDT (Tencent Youlianghui, com.qq.e) ad SDK, written for this project; not the real SDK. */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.comm.util.StandInCreative;

/**
 * loadAD posts either onNoAD(5004) or (placeholder added as child, then) onADReceive. Exposure is
 * posted once, when this banner is attached to a window and holds a creative (whichever comes
 * last). A click on the placeholder fires onADClicked.
 */
public class UnifiedBannerView extends FrameLayout {
    private final String posId;
    private final UnifiedBannerADListener listener;
    private boolean loaded;
    private boolean exposed;
    private boolean destroyed;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
        addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                maybeExpose();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public void loadAD() {
        StandInCreative.post(() -> {
            if (destroyed) {
                return;
            }
            if (StandInCreative.isNoFill(posId)) {
                listener.onNoAD(StandInCreative.noAd());
                return;
            }
            removeAllViews();
            addView(StandInCreative.create(getContext(), () -> {
                if (!destroyed) {
                    listener.onADClicked();
                }
            }));
            loaded = true;
            listener.onADReceive();
            maybeExpose();
        });
    }

    private void maybeExpose() {
        if (loaded && !exposed && !destroyed && isAttachedToWindow()) {
            exposed = true;
            StandInCreative.post(() -> {
                if (!destroyed) {
                    listener.onADExposure();
                }
            });
        }
    }

    public int getECPM() {
        return 0;
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
