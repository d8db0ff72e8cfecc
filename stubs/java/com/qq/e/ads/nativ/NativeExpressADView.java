/* Stand-in for the GDT (Tencent Youlianghui, com.qq.e) ad SDK, written for this project; not the real SDK. */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

import com.qq.e.comm.pi.AdData;
import com.qq.e.comm.util.StandInCreative;

/**
 * Holds the "AD" placeholder as its only child. The first attach to a window posts onADExposure
 * (unless destroyed); a click on the placeholder fires onADClicked.
 */
public class NativeExpressADView extends FrameLayout {
    private static final AdData IMAGE = () -> 1;

    private final NativeExpressAD.NativeExpressADListener listener;
    private NativeExpressMediaListener mediaListener;
    private boolean destroyed;

    NativeExpressADView(Context context, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        addView(StandInCreative.create(context, () -> {
            if (!destroyed) {
                listener.onADClicked(this);
            }
        }));
        StandInCreative.exposeOnAttach(this, () -> {
            if (!destroyed) {
                listener.onADExposure(this);
            }
        });
    }

    public int getECPM() {
        return 0;
    }

    public AdData getBoundData() {
        return IMAGE;
    }

    public void setMediaListener(NativeExpressMediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    /** The stand-in creative is an image, so there is no video to preload. */
    public void preloadVideo() {
    }

    /** Posts onRenderSuccess, or onRenderFail once destroyed. */
    public void render() {
        StandInCreative.post(() -> {
            if (destroyed) {
                listener.onRenderFail(this);
            } else {
                listener.onRenderSuccess(this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        mediaListener = null;
        removeAllViews();
    }
}
