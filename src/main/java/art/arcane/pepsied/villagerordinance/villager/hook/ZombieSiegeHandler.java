/*
 * Replaces a random roll that starts a zombie siege night when it returns 0 with a configured
 * percent chance, reading the server config on every call.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.config.ServerConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;

import java.util.Objects;

import net.minecraft.util.RandomSource;

public final class ZombieSiegeHandler
{
    private ZombieSiegeHandler()
    {
    }

    // Returns 0 when a siege night should start, 1 otherwise.
    public static int resolveSiegeNightRoll(RandomSource random, int vanillaBound)
    {
        Objects.requireNonNull(random, "random");

        // A bound of zero or less never starts a siege, whatever the config says.
        if (vanillaBound <= 0)
        {
            return 1;
        }

        ServerConfigModel config = VillagerOrdinanceConfigState.server();
        if (!config.zombieSiegesEnabled())
        {
            return 1;
        }

        int chancePercent = config.zombieSiegeNightChancePercent();
        if (chancePercent <= 0)
        {
            return 1;
        }
        if (chancePercent >= 100)
        {
            return 0;
        }

        // For example, at 30 percent the draws 0 to 29 out of 0 to 99 start a siege.
        return random.nextInt(100) < chancePercent ? 0 : 1;
    }
}
