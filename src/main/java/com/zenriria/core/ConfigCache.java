/*
 * Keeps the last good config response per app. read returns null when nothing usable is stored.
 */
package com.zenriria.core;

/**
 * 配置缓存：保存最近一次可用的原始配置响应。
 */
public interface ConfigCache {

    /** 读出 appId 的缓存；没有、不属于该 appId 或已过期时返回 null。 */
    String read(String appId, long nowMs);

    void write(String appId, String body, long nowMs);

    void clear();
}
