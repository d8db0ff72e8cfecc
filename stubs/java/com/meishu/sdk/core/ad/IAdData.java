/* Stand-in for the Meishu (com.meishu.sdk) ad SDK, written for this project; not the real SDK. */
package com.meishu.sdk.core.ad;

public interface IAdData {
    String getEcpm();
}
