/*
 * Links each upstream platform to its slot number and back again. The slots are 1, 2 and 9; of
 * scans all three constants and returns null for any other number, such as 3.
 */
package com.zenriria.ads;

/**
 * 上游广告平台；advertisementKey 即 realSource 中的槽位号。
 */
public enum AdType {
    CSJ(1),
    TX(2),
    MS(9);

    private final int advertisementKey;

    AdType(int advertisementKey) {
        this.advertisementKey = advertisementKey;
    }

    public int getAdvertisementKey() {
        return advertisementKey;
    }

    /** 槽位号对应的平台；没有对应平台时返回 null。 */
    public static AdType of(int source) {
        for (AdType type : values()) {
            if (type.advertisementKey == source) {
                return type;
            }
        }
        return null;
    }
}
