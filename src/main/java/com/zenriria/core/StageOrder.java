/*
 * Turns a comma-separated config string into an order of three stage codes. It accepts only an
 * arrangement of "0", "1" and "2", each used exactly once, and otherwise returns a new default
 * array.
 */
package com.zenriria.core;

/**
 * 三阶段顺序解析 —— 纯逻辑，零平台依赖，可 JVM 单测。
 * 把配置里的 parames 解析为 3 段顺序字符串，校验失败回退默认。
 */
public final class StageOrder {

    public static final String NORMAL = "0";
    public static final String BIDDING = "1";
    public static final String FLOW = "2";

    private StageOrder() {}

    /** 默认顺序：Bidding = "1" → 普通 = "0" → 流量 = "2"。 */
    public static String[] defaults() {
        // A new array is built on each call, so callers may modify the result freely.
        return new String[]{BIDDING, NORMAL, FLOW};
    }

    /**
     * 解析 parames（如 "1,0,2" / "2,1,0"）。
     * @return 只允许 NORMAL/BIDDING/FLOW 各出现一次的 3 段顺序；null 或任何非法值 → defaults()。
     */
    public static String[] parse(String parames) {
        if (parames == null) {
            return defaults();
        }
        // split drops trailing empty strings, so "1,0," yields two parts and is rejected. Spaces
        // around items pass because of the trim below.
        String[] parts = parames.split(",");
        if (parts.length != 3) {
            return defaults();
        }
        String[] order = new String[3];
        // Index 0 tracks NORMAL, 1 tracks BIDDING and 2 tracks FLOW. A repeat such as "1,1,2"
        // returns the defaults at the second "1".
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 3; i++) {
            String p = parts[i].trim();
            if (NORMAL.equals(p)) {
                if (seen[0]) return defaults();
                seen[0] = true;
                order[i] = NORMAL;
            } else if (BIDDING.equals(p)) {
                if (seen[1]) return defaults();
                seen[1] = true;
                order[i] = BIDDING;
            } else if (FLOW.equals(p)) {
                if (seen[2]) return defaults();
                seen[2] = true;
                order[i] = FLOW;
            } else {
                return defaults();
            }
        }
        return order;
    }
}
