/* Stand-in for the GDT (Tencent Youlianghui, com.qq.e) ad SDK, written for this project; not the real SDK. */
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.StandInCreative;

import java.util.ArrayList;
import java.util.List;

/**
 * Placeholder ads are built in memory without any request to an ad server, and loadAD's result is
 * always posted to the main looper.
 */
public class NativeExpressAD {
    private final Context context;
    private final String posId;
    private final NativeExpressADListener listener;

    /**
     * adSize is ignored here, unlike the GDT SDK, which renders its express ads at that size.
     */
    public NativeExpressAD(Context context, ADSize adSize, String posId, NativeExpressADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    /** Posted: a pos id starting with "nofill" gets onNoAD(5004); otherwise onADLoaded with count views. */
    public void loadAD(int count) {
        StandInCreative.post(() -> {
            if (StandInCreative.isNoFill(posId)) {
                listener.onNoAD(StandInCreative.noAd());
                return;
            }
            List<NativeExpressADView> views = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                views.add(new NativeExpressADView(context, listener));
            }
            listener.onADLoaded(views);
        });
    }

    public interface NativeExpressADListener {
        void onADLoaded(List<NativeExpressADView> adList);

        void onRenderSuccess(NativeExpressADView adView);

        void onRenderFail(NativeExpressADView adView);

        void onADExposure(NativeExpressADView adView);

        void onADClicked(NativeExpressADView adView);

        void onADClosed(NativeExpressADView adView);

        void onADLeftApplication(NativeExpressADView adView);

        void onNoAD(AdError adError);
    }
}
