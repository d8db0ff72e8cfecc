/*
 * Robolectric test of SPConfigCache on the application's preferences, covering the age boundary,
 * app-ID matching and clear.
 */
package com.zenriria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SPConfigCacheTest {
    @Test
    public void entriesExpireAndBelongToOneApp() {
        SPConfigCache cache = new SPConfigCache(RuntimeEnvironment.getApplication());
        cache.write("a", "body", 1000);
        // A read exactly MAX_AGE_MS after the write still returns the body; one millisecond later
        // it is expired.
        assertEquals("body", cache.read("a", 1000 + SPConfigCache.MAX_AGE_MS));
        assertNull(cache.read("a", 1001 + SPConfigCache.MAX_AGE_MS));
        assertNull("written in the future", cache.read("a", 999));
        // Another appId misses even within the age limit.
        assertNull(cache.read("b", 1000));
        cache.clear();
        assertNull(cache.read("a", 1000));
    }
}
