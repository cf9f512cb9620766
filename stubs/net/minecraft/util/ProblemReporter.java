// Plain stand-in for Minecraft's ProblemReporter, which is not served here.
package net.minecraft.util;

/**
 * Collects problems met while reading or writing saved data.
 */
public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {
    };

    void report(String problem);
}
