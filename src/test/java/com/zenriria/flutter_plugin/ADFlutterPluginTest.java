/*
 * End-to-end Robolectric tests that play the Dart side of the plugin. Each test launches the app
 * activity through Dart, calls the yf_plugin method channel or creates platform views, and checks
 * the replies, the ad events on the event channel and the calls the views send back to Dart. A
 * local back end, started once per JVM and shared by all tests, serves the app configs and prints
 * report lines, which waitForReport matches. Ads finish asynchronously, so every check waits
 * through Dart.waitFor, which idles the main looper until a condition holds or ten seconds pass.
 */
package com.zenriria.flutter_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.zenriria.ads.LoadCallback;
import com.zenriria.ads.nativeUnified.TXNativeUnified;
import com.zenriria.core.AdFlow;
import com.zenriria.listener.AdError;
import com.zenriria.listener.YFNativeUnifiedADListener;
import com.zenriria.utils.SPConfigCache;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import top.dratavan.read_info.Dart;

@RunWith(RobolectricTestRunner.class)
public class ADFlutterPluginTest {
    /**
     * This prefix begins every platform view type and every view channel name.
     */
    private static final String VIEWS = "com.zenriria.flutter_plugin/";
    /**
     * Class name expected somewhere in the tree of the native views.
     */
    private static final String GDT_VIEW = "com.qq.e.ads.nativ.NativeExpressADView";
    private Dart dart;

    @Before
    public void launch() throws Exception {
        // Starts the back end only on the first call; later calls return at once.
        Dart.startBackend();
        dart = new Dart(new Intent());
        // Subscribes before any test action so that no ad event is missed.
        dart.listenToAdEvents();
    }

    private Map<?, ?> init(String appId) {
        // Returns init's reply map, which holds success, code, message and appId.
        return (Map<?, ?>) dart.call("yf_plugin", "init", Map.of("appId", appId));
    }

    private static Map<String, Object> ad(String adId) {
        Map<String, Object> args = new HashMap<>();
        args.put("adId", adId);
        return args;
    }

    /** The onAdMethod of each event, and its code where it has one. */
    private List<String> eventMethods() {
        List<String> methods = new ArrayList<>();
        for (Object event : dart.events) {
            Map<?, ?> map = (Map<?, ?>) event;
            // For example, an event with onAdMethod onError and code 201 becomes "onError 201".
            methods.add(map.get("onAdMethod") + (map.containsKey("code") ? " " + map.get("code") : ""));
        }
        return methods;
    }

    /** The calls back to Dart on one view's channel, without the channel name. */
    private List<String> viewCalls(String viewType) {
        List<String> calls = new ArrayList<>();
        for (String call : dart.toDart) {
            // Dart records each call as "channel.method args", so stripping the channel and its
            // dot leaves entries such as "onLoaded" or "onError {…}".
            String prefix = VIEWS + viewType + ".";
            if (call.startsWith(prefix)) calls.add(call.substring(prefix.length()).trim());
        }
        return calls;
    }

    private void waitForViewCalls(String viewType, int count) {
        // Waits for at least count calls. A later extra call does not block the wait, but it would
        // fail an exact comparison made afterwards.
        Dart.waitFor(() -> viewCalls(viewType).size() >= count);
    }

    /** Creates a view, waits for its channel's calls back to Dart, checks them and the placeholder inside. */
    private void assertShows(String viewType, int id, Map<String, Object> args, String channel, String placeholder, String... calls) {
        View view = dart.createView(VIEWS + viewType, id, args);
        // The channel name can differ from the view type, as it does for the express view.
        waitForViewCalls(channel, calls.length);
        assertEquals(List.of(calls), viewCalls(channel));
        // Dart.contains searches the whole view tree by class name.
        assertTrue(Dart.contains(view, placeholder));
    }

    private static void waitForReport(String... parts) {
        // Matches a back-end line that starts with report and contains every given fragment, such
        // as "\"comportment\":\"0\"".
        Dart.waitFor(() -> Dart.backendLog().lines().anyMatch(line -> line.startsWith("report")
                && Arrays.stream(parts).allMatch(line::contains)));
    }

    @Test
    public void initFetchesTheConfigAndGuardsTheAppId() {
        // An empty appId fails with code -1, and the reply still echoes the appId.
        assertEquals(Map.of("success", false, "code", -1, "message", "appId为空", "appId", ""), init(""));
        assertEquals(Map.of("success", true, "code", 0, "message", "success", "appId", "demo-app"), init("demo-app"));
        // The back-end log shows that the config request for demo-app answered 200.
        assertTrue(Dart.backendLog().contains("config demo-app -> 200"));
        assertEquals(true, init("demo-app").get("success"));
        // A different appId after a successful init is answered with a method-channel error asking
        // for a restart, not with a reply map.
        assertEquals("error init_requires_restart SDK已用其他appId初始化，请重启应用", dart.call("yf_plugin", "init", Map.of("appId", "other-app")));
    }

    @Test
    public void unknownAppFailsWithTheBackEndsAnswerAndAdsNeedInit() {
        // The back end's rejection reaches Dart as code 501 with the back end's own message.
        assertEquals(Map.of("success", false, "code", 501, "message", "应用不存在", "appId", "no-such-app"), init("no-such-app"));
        // No result handler is passed, so the outcome arrives only as events.
        dart.messenger().invoke("yf_plugin", "reward", ad("reward-demo"), null);
        Dart.waitFor(() -> dart.events.size() >= 1);
        // The reward request after a failed init produces a single onError with code 201.
        assertEquals(List.of("onError 201"), eventMethods());
    }

    @Test
    public void cachedConfigIsUsedWhenTheBackEndIsDown() throws Exception {
        // Saves the base URL so it can be restored, because later tests in the same JVM read this
        // property.
        String root = System.getProperty("zenriria.baseUrl");
        // Binding port 0 and then closing the socket yields a local port with nothing listening,
        // so the config fetch cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("zenriria.baseUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        try {
            String body = Files.readString(Paths.get("stubs/backend/config/demo-app.json"));
            // Seeds the preferences cache with a fresh demo-app entry; init then succeeds from it
            // alone.
            new SPConfigCache(RuntimeEnvironment.getApplication()).write("demo-app", body, System.currentTimeMillis());
            assertEquals(true, init("demo-app").get("success"));
        } finally {
            // Restores the base URL even if an assertion fails.
            System.setProperty("zenriria.baseUrl", root);
        }
    }

    @Test
    public void splashShowsThePlaceholderAndReportsReachTheBackEnd() {
        init("demo-app");
        // The splash sends onLoaded and then onExposure, and its tree contains a TextView.
        assertShows("SplashAdView", 1, ad("splash-demo"), "SplashAdView", "android.widget.TextView", "onLoaded", "onExposure");
        // The exposure report, comportment 0, must carry the sign and footnote that the fixture
        // gives for splash-demo.
        waitForReport("\"comportment\":\"0\"", "\"sign\":\"csj-splash-001\"", "\"footnote\":\"csj_splash\"");
    }

    @Test
    public void biddingSplashTakesTheHigherEcpmAndSendsTheLoss() {
        init("demo-app");
        // CSJ bids 0 at load: Meishu's 80 wins; at 0 Meishu loses the tie to the earlier CSJ candidate.
        dart.createView(VIEWS + "SplashAdView", 1, ad("splash-bid"));
        // The winner's exposure report carries its sign and ecpm 80.
        waitForReport("\"comportment\":\"0\"", "\"sign\":\"ms-splash-bid-80\"", "\"ecpm\":\"80\"", "\"pmCode\":\"1\"");
        dart.createView(VIEWS + "SplashAdView", 2, ad("splash-ms-bid"));
        // Waits for the loser's first log entry so that the assertion does not race the background
        // load.
        Dart.waitFor(() -> !ShadowLog.getLogsForTag("MeishuStandIn").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("MeishuStandIn").get(0).msg.startsWith("loss notification pid=ms-splash-bid "));
        waitForReport("\"comportment\":\"0\"", "\"sign\":\"csj-splash-bid2\"");
    }

    @Test
    public void waterfallFallsThroughToTheNextStage() {
        init("demo-app");
        dart.createView(VIEWS + "SplashAdView", 1, ad("splash-fallthrough"));
        // The exposure comes from a later stage's code ID and is reported with pmCode 2, where the
        // bidding test expects 1.
        waitForReport("\"comportment\":\"0\"", "\"sign\":\"ms-splash-flow\"", "\"pmCode\":\"2\"");
    }

    @Test
    public void aSourceThatIsNotReadyIsSkipped() {
        // no-ms-app is demo-app with one upstream's app ID emptied, and init still succeeds.
        assertEquals(true, init("no-ms-app").get("success"));
        dart.createView(VIEWS + "SplashAdView", 1, ad("splash-fallthrough"));
        waitForViewCalls("SplashAdView", 1);
        // The splash's first view call is an onError whose map holds code 40001.
        assertTrue(viewCalls("SplashAdView").get(0).startsWith("onError {"));
        assertTrue(viewCalls("SplashAdView").get(0).contains("code=40001"));
    }

    @Test
    public void bannerShowsThePlaceholder() {
        init("demo-app");
        Map<String, Object> args = ad("banner-demo");
        // The banner takes its size as the doubles viewWidth and viewHeight.
        args.put("viewWidth", 320.0);
        args.put("viewHeight", 50.0);
        assertShows("BannerAdView", 1, args, "BannerAdView", "com.qq.e.ads.banner2.UnifiedBannerView", "onLoaded", "onExposure");
    }

    @Test
    public void nativeExpressShowsThePlaceholder() {
        init("demo-app");
        assertShows("NativeExpressAdView", 3, ad("express-demo"), "NativeExpressAdView/3", GDT_VIEW,
                "onLoaded", "onSizeChanged {height=300.0}", "onExposure");
    }

    @Test
    public void nativeUnifiedShowsThePlaceholder() {
        init("demo-app");
        assertShows("NativeUnifiedAdView", 1, ad("unified-demo"), "NativeUnifiedAdView", GDT_VIEW, "onLoaded", "onExposure");
    }

    @Test
    public void nativeUnifiedRecycleDropsTheView() {
        // Uses the ad class directly, without init or channels.
        TXNativeUnified ad = new TXNativeUnified();
        // recycle is allowed on an instance that has never loaded.
        ad.recycle();
        boolean[] loaded = new boolean[1];
        ad.load(dart.activity, "unified-demo", new YFNativeUnifiedADListener() {
            @Override public void onLoaded() { }
            @Override public void onExposure() { }
            @Override public void onClick() { }
            @Override public void onClose() { }
            @Override public void onError(AdError error) { }
        }, "", 1, new LoadCallback() {
            @Override public void loadSuccess(int ecpm) { loaded[0] = true; }
            @Override public void loadFailed(AdError error) { }
        });
        // Waits for loadSuccess so that the recycle below follows a completed load.
        Dart.waitFor(() -> loaded[0]);
        ad.recycle();
        try {
            // After recycle, show throws RouteFailed with the not-loaded message, as if nothing
            // had loaded.
            ad.show(new FrameLayout(dart.activity));
            fail();
        } catch (AdFlow.RouteFailed expected) {
            assertEquals("广告尚未加载", expected.getMessage());
        }
    }

    @Test
    public void rewardSendsItsEvents() {
        init("demo-app");
        dart.messenger().invoke("yf_plugin", "reward", ad("reward-demo"), null);
        Dart.waitFor(() -> dart.events.size() >= 5);
        // Exactly five events arrive, in this order.
        assertEquals(List.of("onLoaded", "onExposure", "onReward", "onVideoComplete", "onClose"), eventMethods());
    }

    @Test
    public void interstitialSendsItsEvents() {
        init("demo-app");
        dart.messenger().invoke("yf_plugin", "interstitial", ad("interstitial-demo"), null);
        Dart.waitFor(() -> dart.events.size() >= 3);
        assertEquals(List.of("onLoaded", "onExposure", "onClose"), eventMethods());
        // The first event names its ad type.
        assertEquals("UnifiedInterstitialAd", ((Map<?, ?>) dart.events.get(0)).get("adType"));
    }

    @Test
    public void routeErrors() {
        init("demo-app");
        dart.messenger().invoke("yf_plugin", "interstitial", ad("no-such-space"), null);
        dart.messenger().invoke("yf_plugin", "reward", ad("nofill-reward"), null);
        dart.messenger().invoke("yf_plugin", "interstitial", ad("nofill-interstitial"), null);
        Dart.waitFor(() -> dart.events.size() >= 3);
        // An unknown ad space gives onError 200, and both no-fill spaces give 5004, in request
        // order.
        assertEquals(List.of("onError 200", "onError 5004", "onError 5004"), eventMethods());
        Map<String, Object> banner = ad("nofill-banner");
        banner.put("viewWidth", 320.0);
        banner.put("viewHeight", 50.0);
        dart.createView(VIEWS + "SplashAdView", 1, ad("nofill-splash"));
        dart.createView(VIEWS + "BannerAdView", 2, banner);
        dart.createView(VIEWS + "NativeExpressAdView", 3, ad("nofill-express"));
        dart.createView(VIEWS + "NativeUnifiedAdView", 4, ad("nofill-unified"));
        // Each view's first call must be onError. The pattern accepts code 2001 or 5004 with other
        // fields around it.
        for (String view : List.of("SplashAdView", "BannerAdView", "NativeExpressAdView/3", "NativeUnifiedAdView")) {
            waitForViewCalls(view, 1);
            assertTrue(view, viewCalls(view).get(0).matches("onError \\{.*code=(2001|5004).*"));
        }
    }
}
