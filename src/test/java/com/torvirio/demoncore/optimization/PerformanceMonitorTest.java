/*
 * Checks that PerformanceMonitor caps TPS at 20 when ticks take almost no time, and reports a
 * higher MSPT and a lower TPS when every tick sleeps 60 ms.
 */
package com.torvirio.demoncore.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PerformanceMonitorTest {

    @BeforeEach
    void reset() {
        PerformanceMonitor.reset();
    }

    @Test
    void fastTicksNeverReportMoreThanTwentyTps() {
        for (int i = 0; i < 5; i++) {
            PerformanceMonitor.onServerTickStart();
            PerformanceMonitor.onServerTickEnd();
        }
        assertEquals(20.0, PerformanceMonitor.getTps());
    }

    @Test
    void slowTicksRaiseMsptAndLowerTps() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            PerformanceMonitor.onServerTickStart();
            // 60 ms is more than the 50 ms a tick may take at 20 TPS.
            Thread.sleep(60);
            PerformanceMonitor.onServerTickEnd();
        }
        assertTrue(PerformanceMonitor.getMspt() >= 60);
        assertTrue(PerformanceMonitor.getTps() < 20);
    }
}
