/* Stand-in for the Meishu (com.meishu.sdk) ad SDK, written for this project; not the real SDK. */
package com.meishu.sdk.core.ad.splash;

import android.view.ViewGroup;

import com.meishu.sdk.core.ad.IAdData;
import com.meishu.sdk.core.loader.InteractionListener;

import java.util.Map;

public interface ISplashAd {
    IAdData getData();

    void setInteractionListener(InteractionListener listener);

    void sendLossNotification(Map<String, Object> map);

    void showAd(ViewGroup container);
}
