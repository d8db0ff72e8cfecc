/* Stand-in for the GDT (Tencent Youlianghui, com.qq.e) ad SDK, written for this project; not the real SDK. */
package com.qq.e.comm.pi;

public interface AdData {
    /** The stand-in always answers 1 (image); 2 would mean video. */
    int getAdPatternType();
}
