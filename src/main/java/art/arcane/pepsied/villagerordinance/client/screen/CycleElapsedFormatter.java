package art.arcane.pepsied.villagerordinance.client.screen;

import java.util.Locale;

/**
 * Formats a tick count (20 per second) for a short label/value row: "43.0s" under a minute,
 * "5m 00s" under an hour, "1h 02m" from an hour up. Long.MAX_VALUE, which the server-managed cycle
 * settings send as "no limit", reads "Unlimited"; negative counts read as zero.
 */
final class CycleElapsedFormatter {
    private static final long TICKS_PER_SECOND = 20L;
    private static final long SECONDS_PER_MINUTE = 60L;
    private static final long SECONDS_PER_HOUR = 3_600L;

    private CycleElapsedFormatter() {
    }

    static String formatTicks(long ticks) {
        if (ticks == Long.MAX_VALUE) {
            return "Unlimited";
        }

        long clampedTicks = Math.max(0L, ticks);
        // For example, 860 ticks are 43.0 seconds.
        if (clampedTicks < SECONDS_PER_MINUTE * TICKS_PER_SECOND) {
            // Locale.ROOT keeps the decimal point a dot whatever the player's locale.
            return String.format(Locale.ROOT, "%.1fs", clampedTicks / (double) TICKS_PER_SECOND);
        }

        // Whole seconds from here on: 1219 ticks are 60 seconds, shown as "1m 00s".
        long totalSeconds = clampedTicks / TICKS_PER_SECOND;
        // For example, 6000 ticks are 300 seconds, shown as "5m 00s".
        if (totalSeconds < SECONDS_PER_HOUR) {
            return String.format(Locale.ROOT, "%dm %02ds", totalSeconds / SECONDS_PER_MINUTE, totalSeconds % SECONDS_PER_MINUTE);
        }

        // Minutes are truncated, not rounded: 74400 ticks are 3720 seconds, shown as "1h 02m".
        return String.format(
            Locale.ROOT,
            "%dh %02dm",
            totalSeconds / SECONDS_PER_HOUR,
            (totalSeconds % SECONDS_PER_HOUR) / SECONDS_PER_MINUTE
        );
    }
}
