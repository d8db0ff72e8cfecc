/*
 * An immutable error value that pairs a numeric code with a message; AdFlow builds them for its
 * own checks and copies SDK failures into them.
 */
package com.zenriria.listener;

/**
 * 广告错误：错误码与错误文案。
 */
public class AdError {
    private final int code;
    private final String msg;

    public AdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "AdError(" + code + ", " + msg + ")";
    }
}
