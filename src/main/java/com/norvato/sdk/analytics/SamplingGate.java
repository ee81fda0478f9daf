/*
 * Decides randomly whether an engine's event is sampled, with odds that depend on the wall-clock
 * minute.
 */
package com.norvato.sdk.analytics;

import java.util.Calendar;
import java.util.Random;

public class SamplingGate {

    public static Random random = new Random();

    /**
     * 判断当前时分是否在采样窗口内：
     * - 窗口1：0-9 分
     * - 窗口2：30-39 分
     */
    public static boolean isInSampleWindow() {
        try {
            Calendar calendar = Calendar.getInstance();
            int minute = calendar.get(Calendar.MINUTE);

            // 窗口1：0-9 分
            if (minute <= 9) {
                return true;
            }

            // 窗口2：30-39 分
            if (minute >= 30 && minute <= 39) {
                return true;
            }

            return false;
        } catch (Exception e) {
            // A failure reading the calendar counts as outside the window, so shouldSample applies
            // the 40% rate.
            return false;
        }
    }

    /**
     * Engines 1 and 2 pass with 20% odds inside the sample windows and 40% outside them, and any
     * other engine always passes. Example: at 10:35, nextInt(100) + 1 gives 1 to 100, and only 1
     * to 20 pass.
     */
    public static boolean shouldSample(int engine) {
        if (isInSampleWindow()) {
            if ( engine == 1 ) {
                int value = random.nextInt(100) + 1; // 1-100
                return value <= 20;

            } else if (engine == 2) {
                int value = random.nextInt(100) + 1; // 1-100
                return value <= 20;
            }
        } else {
            // 不在采样窗口内：40%
            if ( engine == 1 ) {
                int value = random.nextInt(100) + 1; // 1-100
                return value <= 40;
            } else if (engine == 2) {
                int value = random.nextInt(100) + 1; // 1-100
                return value <= 40;
            }

        }
        return true;
    }
}
