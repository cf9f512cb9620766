/*
 * Checks how a tick count becomes elapsed-time text, with negatives shown as zero and the largest
 * long shown as Unlimited.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CycleElapsedFormatterTest {
    @Test
    void ticksReadAsSecondsThenMinutesThenHoursAndTheServersNoLimitAsUnlimited() {
        assertEquals("43.0s", CycleElapsedFormatter.formatTicks(860L));
        assertEquals("0.0s", CycleElapsedFormatter.formatTicks(-5L));
        assertEquals("5m 00s", CycleElapsedFormatter.formatTicks(6_000L));
        // 74,400 ticks at 20 a second is 3,720 seconds, or 62 minutes, so one hour and 02 minutes.
        assertEquals("1h 02m", CycleElapsedFormatter.formatTicks(74_400L));
        assertEquals("Unlimited", CycleElapsedFormatter.formatTicks(Long.MAX_VALUE));
    }
}
