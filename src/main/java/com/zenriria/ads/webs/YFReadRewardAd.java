/*
 * Runs a reading-reward flow: it checks the ad configuration, asks NetWork for a domain token,
 * then fetches an article and opens its URL with an ACTION_VIEW intent. Each attempt gets a Round,
 * which lets only the first success or failure reach the YFReadRewardListener, however many
 * callbacks or exceptions follow. The constructor starts the whole chain at once, while
 * getArticleRead goes straight to the article request and uses its argument as the token. Values
 * gathered in prepare (uid, screen size, density) are kept in fields for every later article
 * request, and the _jkey preference carries state from one article request to the next.
 */
package com.zenriria.ads.webs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.zenriria.DataUtils;
import com.zenriria.SdkEnv;
import com.zenriria.ads.YFAdBuilder;
import com.zenriria.listener.AdError;
import com.zenriria.listener.YFReadRewardListener;
import com.zenriria.network.ArtReadCallback;
import com.zenriria.network.NetWork;
import com.zenriria.network.ReadCallback;
import com.zenriria.network.bean.DataBean;
import com.zenriria.network.bean.DomainDataBean;
import com.zenriria.network.bean.ReadDataBean;
import com.zenriria.utils.AdUtils;
import com.zenriria.utils.IPTools;
import com.zenriria.utils.SPUtils;
import com.zenriria.utils.UIUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class YFReadRewardAd {

    /**
     * Must equal the ad space's getAdTypes value, or prepare fails with code 200.
     */
    private final String advertisementKey = "12";

    private  float width;                //广告接到的宽度
    private  float height;                 //广告接到的高度

    private float dpi;                      //当前设备的密度密度

    private Activity activity;

    private Map<String, String> extra;

    private String uid;

    private String token;

    private String ipAddress;

    private String adId;

    private YFReadRewardListener mListener;

    private DataBean.AdSpaceListDTO adSpaceListDTO;

    private DataBean.AdSpaceListDTO.FirstStageDTO firstStageDTO;

    private DataBean.AdSpaceListDTO.SecondStageDTO secondStageDTO;

    private List<DataBean.AdSpaceListDTO.ThirdStageDTO>  thirdStageDTO;

    public YFReadRewardAd(YFAdBuilder builder, Activity context, YFReadRewardListener listener) {

        this.activity = context;
        mListener = SdkEnv.guard(YFReadRewardListener.class, listener);
        Round round = new Round();
        // Any exception thrown while preparing becomes an internal error on the same Round, so the
        // listener hears about it only once.
        try {
            prepare(builder, round);
        } catch (Throwable t) {
            round.fail(SdkEnv.internalError("YFReadRewardAd", t));
        }
    }

    /**
     * Starts a fresh Round. width, height, dpi and uid come from the constructor's prepare, so
     * they keep their default values if prepare stopped early.
     */
    public void getArticleRead(String code) {
        final Round round = new Round();
        try {
            requestArticle(code, round);
        } catch (Throwable t) {
            round.fail(SdkEnv.internalError("YFReadRewardAd", t));
        }
    }

    private void prepare(YFAdBuilder builder,  Round round) {
        // The checks run in a fixed order, and the first failure ends preparation: 202 for a
        // missing ad id, 201 before init, 1001 without source10, and 200 when the ad space is
        // missing or not of type 12.
        if (builder == null || TextUtils.isEmpty(builder.getAdId())) {
            round.fail(new AdError(202, "广告位不能为空"));
            return;
        }

        adId = builder.getAdId();
        // 防止未初始化情况
        if (!AdUtils.isIsInit()) {
            round.fail(new AdError(201, "请先初始化"));
            return;
        }

        DataBean data = DataUtils.getInstance().getDataBean();
        String source10 = data != null && data.getRealSource() != null ? data.getRealSource().getSource10() : null;

        if (TextUtils.isEmpty(source10)) {
            round.fail(new AdError(1001, "获取该广告配置失败"));
            return;
        }

        adSpaceListDTO = DataUtils.getInstance().getAdSpaceList(adId);

        if (adSpaceListDTO == null || !advertisementKey.equals(adSpaceListDTO.getAdTypes())) {
            round.fail(new AdError(200, "读取广告类型出错，请检查该广告位是否与广告对应"));
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.ipAddress = IPTools.getIPAddress(connectivityManager);
        this.width = UIUtils.getScreenWidthDp(activity);
        this.height = UIUtils.getScreenHeightDp(activity);
        this.dpi = UIUtils.getDensity(activity);

        // The builder's extra map, or a new empty one, gains yf_appid and yf_pid before it is
        // serialised.
        extra = builder.getExtra();
        if (extra == null) {
            extra = new HashMap<>();
        }

        extra.put("yf_appid",source10);
        extra.put("yf_pid",adId);

        firstStageDTO = adSpaceListDTO.getFirstStage();

        //  拼装uid
        Gson gson = new Gson();
        // The uid is the extra map as JSON, Base64 encoded without line breaks; for example,
        // {"yf_pid":"p1","yf_appid":"s1"} becomes a single line. A HashMap has no fixed key order,
        // so the JSON key order is not fixed either.
        uid = Base64.encodeToString(gson.toJson(extra).getBytes(), Base64.NO_WRAP).trim();

        // 请求域名 获取token
        NetWork.getReadDoMain(source10, uid, ipAddress, String.valueOf(width), String.valueOf(height), String.valueOf(dpi), new ReadCallback() {
            @Override
            public void success(DomainDataBean content) {
                try {
                    // A token is stored in preferences only when none is cached, while the token
                    // field always takes the newly returned one.
                    String cacheTk = (String) SPUtils.getSharedPreferences(activity, "tk", "");
                    if (TextUtils.isEmpty(cacheTk)) SPUtils.putSharedPreferences(activity, "tk", content.getToken());
                    token = content.getToken();
                    requestArticle(token, round);
                } catch (Throwable t) {
                    round.fail(SdkEnv.internalError("YFReadRewardAd", t));
                }
            }

            @Override
            public void failed() {
                // The saved token and jkey are cleared in their own try, so a storage error is
                // only logged and the 203 failure below is still delivered.
                try {
                    SPUtils.putSharedPreferences(activity, "tk", "");
                    SPUtils.putSharedPreferences(activity, "_jkey", "");
                    token = null;
                } catch (Throwable t) {
                    SdkEnv.logError("阅读激励：清本地记录时出错", t);
                }
                round.fail(new AdError(203, "未知错误"));
            }
        });

    }

    /**
     * Sends the jkey saved by the previous successful request, which is an empty string on the
     * first call or after a domain failure.
     */
    private void requestArticle(String tk, Round round) {
        // 拿阅读出来
        NetWork.getArticleRead(tk, (String) SPUtils.getSharedPreferences(activity, "_jkey", ""), String.valueOf(width), String.valueOf(height), String.valueOf(dpi), uid, new ArtReadCallback() {
            @Override
            public void success(ReadDataBean content) {
                try {
                    // The round succeeds before the jkey is saved and the URL opened, so a later
                    // exception reaching the outer catch cannot turn it into a failure.
                    round.succeed();
                    SPUtils.putSharedPreferences(activity, "_jkey", content.getJkey());
                    try {
                        // Exceptions from parsing the URL or starting the activity, such as no app
                        // handling it, are caught and ignored, because success has already been
                        // reported.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // 网址
                        Uri url = Uri.parse(content.getUrl());
                        intent.setData(url);
                        activity.startActivity(intent);
                    } catch (Exception ignored) {
                    }
                } catch (Throwable t) {
                    round.fail(SdkEnv.internalError("YFReadRewardAd", t));
                }
            }

            @Override
            public void failed() {
                round.fail(new AdError(203, "未知错误"));
            }
        });
    }

    /**
     * compareAndSet lets exactly one of succeed or fail flip done, so repeated or concurrent
     * callbacks produce a single listener call.
     */
    public final class Round {
        private final AtomicBoolean done = new AtomicBoolean(false);

        private Round() {}

        public void succeed() {
            if (done.compareAndSet(false, true)) mListener.onSuccess();
        }

        public void fail(AdError error) {
            if (done.compareAndSet(false, true)) mListener.onError(error);
        }
    }

}
