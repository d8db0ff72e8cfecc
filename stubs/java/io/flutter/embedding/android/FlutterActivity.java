/*
 * Stand-in for the Flutter embedding (not the real library): an Activity whose content is an empty
 * FrameLayout that hosts platform views. It makes one FlutterEngine, lets the app configure it and
 * attaches the plugins to itself.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

import java.lang.reflect.InvocationTargetException;

/** Hosts one FlutterEngine. */
public class FlutterActivity extends Activity {
    private static final String TAG = "FlutterActivity";

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this);
    }

    /**
     * Registers the app's plugins through io.flutter.plugins.GeneratedPluginRegistrant, found by
     * reflection; if it is missing or fails, that is logged and the launch goes on.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "GeneratedPluginRegistrant.registerWith failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "No GeneratedPluginRegistrant to register plugins with: " + e);
        }
    }

    /** The engine made in onCreate, or null before it. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
