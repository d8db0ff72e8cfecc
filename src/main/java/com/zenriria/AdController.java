package com.zenriria;

/**
 * 宿主对广告行为的控制项（AdConfig 可带一个）。
 */
public interface AdController {
}
