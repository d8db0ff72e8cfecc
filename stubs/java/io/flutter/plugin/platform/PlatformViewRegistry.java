/*
 * Stand-in for the Flutter embedding (not the real library): keeps the factories by view type.
 */
package io.flutter.plugin.platform;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/** The view factories, by view type. */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

    /** Registers factory for viewType; false (and no change) if the type is already taken. */
    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewType, factory) == null;
    }

    /** The factory for viewType, or null. */
    public PlatformViewFactory getFactory(String viewType) {
        return factories.get(viewType);
    }

    /** The registered view types, sorted. */
    public Set<String> getViewTypes() {
        return new TreeSet<>(factories.keySet());
    }
}
