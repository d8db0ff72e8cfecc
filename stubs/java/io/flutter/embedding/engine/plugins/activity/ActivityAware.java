/*
 * Stand-in for the Flutter embedding (not the real library).
 */
package io.flutter.embedding.engine.plugins.activity;

/** A plugin that wants to know the activity its engine is shown in. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
