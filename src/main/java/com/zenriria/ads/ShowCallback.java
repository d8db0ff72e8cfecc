/*
 * Receives the int eCPM value that accompanies a successful show.
 */
package com.zenriria.ads;

/**
 * 上游展示结果。
 */
public interface ShowCallback {
    void showSuccess(int ecpm);
}
