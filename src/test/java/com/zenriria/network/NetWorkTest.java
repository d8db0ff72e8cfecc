/*
 * Checks how NetWork.resultOf maps HTTP statuses to batch results: 200 and 204 to OK, 404, 405 and
 * 501 to UNSUPPORTED, 400 and 429 to REJECTED, and 500 and 503 to FAILED.
 */
package com.zenriria.network;

import static org.junit.Assert.assertEquals;

import com.zenriria.core.ReportBatcher.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetWorkTest {
    @Test
    public void batchOutcomePerHttpStatus() {
        int[] codes = {200, 204, 404, 405, 501, 400, 429, 500, 503};
        Result[] expected = {Result.OK, Result.OK, Result.UNSUPPORTED, Result.UNSUPPORTED, Result.UNSUPPORTED,
                Result.REJECTED, Result.REJECTED, Result.FAILED, Result.FAILED};
        for (int i = 0; i < codes.length; i++) {
            // The status goes into the message so that a failure names it.
            assertEquals("HTTP " + codes[i], expected[i], NetWork.resultOf(codes[i]));
        }
    }
}
