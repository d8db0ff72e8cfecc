/*
 * Classifies a raw config response as OK, REJECTED or FAILED and extracts its DataBean. It also
 * reports which upstream slots a parsed config fills. parse checks the HTTP range and then the
 * JSON shape: a primitive code, a business code of 200, and a data object with non-null
 * realSource. A non-200 business code is REJECTED, and every other mismatch or exception is
 * FAILED. configuredSources and onlyRead treat only non-empty strings as filled.
 */
package com.zenriria.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenriria.network.bean.DataBean;

import java.util.Set;
import java.util.TreeSet;

/**
 * 配置响应解析规则：业务码 200 + data 含 realSource 才算可用。不及格分两种——服务端拒绝与瞬时异常（会重试），见 {@link Kind}。无 Android 依赖。
 */
public final class ConfigParser {

    /** 解析结果三分：可用（承载 data）/ 服务端拒绝（终态，缓存作废）/ 瞬时异常（会重试，缓存保留）。 */
    public enum Kind { OK, REJECTED, FAILED }

    private static final int BUSINESS_OK = 200;
    private static final int NO_CODE = -1;
    /**
     * One Gson instance is shared by all calls; Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();

    private ConfigParser() {}

    /** 解析一次配置响应；业务码非 200 归入 REJECTED，其余任何一步对不上都归入 FAILED。 */
    public static Result parse(int httpCode, String rawBody) {
        String message = "";
        // Any status outside 200–299, such as 304, or a null body is FAILED with businessCode -1
        // before any JSON work.
        if (httpCode < 200 || httpCode > 299 || rawBody == null) {
            return failed(NO_CODE, message);
        }
        try {
            JsonElement root = new JsonParser().parse(rawBody);
            if (root == null || !root.isJsonObject()) {
                return failed(NO_CODE, message);
            }
            JsonObject object = root.getAsJsonObject();
            JsonElement codeElement = object.get("code");
            if (codeElement == null || !codeElement.isJsonPrimitive()) {
                return failed(NO_CODE, message);
            }
            // A numeric string such as "200" is accepted, while a non-numeric primitive throws and
            // the catch turns it into FAILED.
            int businessCode = codeElement.getAsInt();
            // msg is read before the code check, so a REJECTED result carries the server's text.
            message = text(object.get("msg"));
            if (businessCode != BUSINESS_OK) {
                return new Result(Kind.REJECTED, businessCode, message, null);
            }
            JsonElement dataElement = object.get("data");
            // A 200 whose data is missing or not an object counts as FAILED, not REJECTED, so a
            // caller such as ConfigLoader retries and keeps its cache.
            if (dataElement == null || !dataElement.isJsonObject()) {
                return failed(businessCode, message);
            }
            DataBean bean = GSON.fromJson(dataElement, DataBean.class);
            if (bean == null || bean.getRealSource() == null) {
                return failed(businessCode, message);
            }
            return new Result(Kind.OK, businessCode, message, bean);
        } catch (Throwable error) {
            // Any parse or mapping exception yields -1 and an empty message, dropping a msg
            // already read.
            return failed(NO_CODE, "");
        }
    }

    /** 没有配任何上游槽位、只配了 source10 时视为只读配置。 */
    public static boolean onlyRead(DataBean data) {
        // Example: source10 = "x" with source1 = "" is read-only, but adding source2 = "y" makes
        // the result false.
        return data != null && data.getRealSource() != null
                && configuredSources(data).isEmpty()
                && filled(data.getRealSource().getSource10());
    }

    /** 收集 realSource 里真正配了值（非空字符串）的上游槽位。 */
    public static Set<Integer> configuredSources(DataBean data) {
        // Numbers come out in ascending order. source10 is never included, and null data or a null
        // realSource gives an empty set.
        Set<Integer> result = new TreeSet<>();
        if (data == null || data.getRealSource() == null) {
            return result;
        }
        DataBean.RealSourceDTO real = data.getRealSource();
        if (filled(real.getSource1())) {
            result.add(1);
        }
        if (filled(real.getSource2())) {
            result.add(2);
        }
        if (filled(real.getSource3())) {
            result.add(3);
        }
        if (filled(real.getSource6())) {
            result.add(6);
        }
        if (filled(real.getSource9())) {
            result.add(9);
        }
        return result;
    }

    private static boolean filled(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * An absent or non-primitive msg becomes an empty string, and a numeric msg is returned as its
     * string form.
     */
    private static String text(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return "";
        }
        String value = element.getAsString();
        return value == null ? "" : value;
    }

    private static Result failed(int businessCode, String message) {
        return new Result(Kind.FAILED, businessCode, message, null);
    }

    /** 解析结果一览。kind=OK 时 data 非 null；REJECTED 时 businessCode 为服务端拒绝码、message 为服务端文案（供报错复用）；FAILED 时 data 为 null。 */
    public static final class Result {
        public final Kind kind;
        public final int businessCode;
        public final String message;
        public final DataBean data;

        private Result(Kind kind, int businessCode, String message, DataBean data) {
            this.kind = kind;
            this.businessCode = businessCode;
            this.message = message;
            this.data = data;
        }
    }
}
