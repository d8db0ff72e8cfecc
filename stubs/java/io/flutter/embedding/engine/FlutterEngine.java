/*
 * Stand-in for the Flutter embedding (not the real library): runs no Dart code. It holds the
 * in-process messenger, the plugins and the view factories, and answers the Dart side's
 * platform-view creation on the channel "flutter/platform_views".
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One engine: messenger, plugins, view factories and the platform views created so far. */
public class FlutterEngine {
    /** The channel on which Dart creates platform views. */
    public static final String PLATFORM_VIEWS_CHANNEL = "flutter/platform_views";

    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final PluginRegistry plugins;
    private final Map<Integer, PlatformView> platformViews = new LinkedHashMap<>();

    /** context is the host activity when views are to be shown. */
    public FlutterEngine(Context context) {
        this.context = context;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BinaryMessenger messenger = dartExecutor.getBinaryMessenger();
        plugins = new PluginRegistry(
                new FlutterPlugin.FlutterPluginBinding(appContext, messenger, platformViewRegistry));
        new MethodChannel(messenger, PLATFORM_VIEWS_CHANNEL).setMethodCallHandler(this::onPlatformViewsCall);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    /** The platform views created so far, by id, in creation order. */
    public Map<Integer, PlatformView> getPlatformViews() {
        return Collections.unmodifiableMap(platformViews);
    }

    /**
     * "create" with {"id": int, "viewType": String, "params": Map}: the factory's view is added to
     * the activity's content FrameLayout and the reply is the id.
     */
    private void onPlatformViewsCall(MethodCall call, MethodChannel.Result result) {
        if (!"create".equals(call.method)) {
            result.notImplemented();
            return;
        }
        Object rawId = call.argument("id");
        String viewType = call.argument("viewType");
        Object params = call.argument("params");
        if (!(rawId instanceof Number)) {
            result.error("bad_args", "create needs a numeric id, got " + rawId, null);
            return;
        }
        int id = ((Number) rawId).intValue();
        PlatformViewFactory factory = viewType == null ? null : platformViewRegistry.getFactory(viewType);
        if (factory == null) {
            result.error("unknown_view_type", "No factory registered for view type " + viewType, null);
            return;
        }
        if (platformViews.containsKey(id)) {
            result.error("duplicate_view_id", "A platform view with id " + id + " exists already", null);
            return;
        }
        ViewGroup host = hostView();
        if (host == null) {
            result.error("no_host", "The engine has no activity content view to put views in", null);
            return;
        }
        PlatformView platformView = factory.create(context, id, params);
        View view = platformView.getView();
        host.addView(view);
        platformViews.put(id, platformView);
        result.success(id);
    }

    /** The FrameLayout the host FlutterActivity set as content, or null. */
    private ViewGroup hostView() {
        if (!(context instanceof Activity)) {
            return null;
        }
        ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0 && content.getChildAt(0) instanceof ViewGroup) {
            return (ViewGroup) content.getChildAt(0);
        }
        return content;
    }
}
