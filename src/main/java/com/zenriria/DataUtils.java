/*
 * Keeps the single configuration object received at init in a process-wide singleton and looks up
 * ad spaces in it by id. Only code in this package can replace the object, and the volatile field
 * lets any thread read the latest one.
 */
package com.zenriria;

import com.zenriria.network.bean.DataBean;

/**
 * 保存初始化拿到的应用配置。
 */
public final class DataUtils {
    private static final DataUtils INSTANCE = new DataUtils();

    private volatile DataBean dataBean;

    private DataUtils() {
    }

    public static DataUtils getInstance() {
        return INSTANCE;
    }

    public DataBean getDataBean() {
        return dataBean;
    }

    void setDataBean(DataBean dataBean) {
        this.dataBean = dataBean;
    }

    /** 按广告位 ID 找广告位；没有配置或找不到时返回 null。 */
    public DataBean.AdSpaceListDTO getAdSpaceList(String adId) {
        // The field is read once, so a concurrent replacement cannot swap the list in the middle
        // of the search; the first matching ad id wins.
        DataBean data = dataBean;
        if (data == null || data.getAdSpaceList() == null || adId == null) {
            return null;
        }
        for (DataBean.AdSpaceListDTO space : data.getAdSpaceList()) {
            if (adId.equals(space.getAdId())) {
                return space;
            }
        }
        return null;
    }
}
