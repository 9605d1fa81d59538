/*
 * The prepare method walks the fixed name list once and times each class load separately. A
 * failure is logged as a warning and skipped. A final info line reports successes out of the list
 * size, total milliseconds, and the slowest entry.
 */
package dev.telreren.performance;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loads and initializes a fixed set of server classes ahead of use and logs the time taken. */
public final class ServerClassPreparation {
    private static final Logger LOG = LoggerFactory.getLogger(ServerClassPreparation.class);
    private static final List<String> CLASSES = List.of(
            "net.minecraft.server.level.ServerEntity",
            "net.minecraft.network.PacketSendListener",
            "net.minecraftforge.server.timings.TimeTracker",
            "net.minecraft.world.InteractionResult",
            "net.minecraft.world.level.storage.loot.LootParams$Builder",
            "net.minecraft.world.level.storage.loot.LootContext$Builder",
            "net.minecraft.server.advancements.AdvancementVisibilityEvaluator",
            "net.minecraft.world.item.enchantment.EnchantmentHelper",
            "net.minecraft.world.item.enchantment.EnchantmentHelper$EnchantmentVisitor",
            "net.minecraft.world.item.enchantment.ItemEnchantments$Mutable",
            "net.minecraft.world.item.enchantment.EnchantedItemInUse",
            "org.apache.commons.lang3.mutable.MutableFloat",
            "net.minecraftforge.common.util.BlockSnapshot",
            "net.minecraft.world.level.gameevent.GameEvent$Context",
            "dev.telreren.network.ClaimPacketStrings",
            "net.minecraft.world.RandomSequences$DirtyMarkingRandomSource",
            "net.minecraftforge.event.entity.player.PlayerInteractEvent$RightClickBlock",
            "net.minecraftforge.event.entity.player.PlayerInteractEvent$RightClickItem");

    private ServerClassPreparation() {}

    public static void prepare() {
        long started = System.nanoTime(), largest = 0;
        int prepared = 0;
        String slow = "";
        for (String name : CLASSES) {
            long classStarted = System.nanoTime();
            try {
                // Passing true runs static initializers now, not just loading, and names are
                // resolved through this class's own loader.
                Class.forName(name, true, ServerClassPreparation.class.getClassLoader());
                prepared++;
            } catch (ClassNotFoundException | LinkageError exception) {
                LOG.warn("Could not prepare server class {}: {}", name, exception.toString());
            }
            // Failed attempts are timed too, so a class that fails slowly can still be reported as
            // the largest.
            long elapsed = System.nanoTime() - classStarted;
            if (elapsed > largest) {
                largest = elapsed;
                slow = name;
            }
        }
        // Nanosecond counts are divided by 1_000_000.0 to give fractional milliseconds; for
        // example, 2_500_000 ns logs as 2.5.
        LOG.info("BETTER_CLAIM_CLASS_PREPARATION: prepared={}/{}, total_ms={}, largest_ms={}, largest_class={}", prepared, CLASSES.size(), (System.nanoTime() - started) / 1_000_000.0, largest / 1_000_000.0, slow);
    }
}
