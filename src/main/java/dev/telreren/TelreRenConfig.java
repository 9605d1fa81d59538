/*
 * Declares all of the mod's configuration values as static handles built from one shared
 * ForgeConfigSpec builder, then seals them into SPEC after the last one is defined. Java runs
 * static initializers in textual order, so each define call adds its key to the builder in the
 * order shown, and SPEC holds all of them. The keys fall into groups: performance toggles that
 * choose between native and deferred or background server work, claim limits and protection,
 * chunkloader limits, one-time payments, timers, and recurring rent for claims and loaders. Other
 * code reads the current values through these public handles once the spec has been registered and
 * loaded.
 */
package dev.telreren;

import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRentConfig;

import net.minecraft.resources.Identifier;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds only static configuration handles and carries no instance state.
 */
public final class TelreRenConfig {
    /**
     * Every field initializer below uses this builder. It stays private so no outside code can add
     * keys to it while the class initializes.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * The string passed to comment is attached to the key defined after it, and that key is the
     * name written to the config file. Renaming a key makes existing files fall back to the
     * default under the new name.
     */
    public static final ForgeConfigSpec.BooleanValue PREPARE_SERVER_CLASSES = BUILDER
            .comment("Load 20 common server interaction/tracking/packet classes during server startup, before players enter the ticking world. Runs only class/static initialization, no simulated gameplay. Moves this one-time classloading cost from the first login/tool use to startup; timing is logged separately. False retains lazy class loading.")
            .define("prepareServerClasses", true);
    /**
     * Like most toggles in this performance block, this one defaults to true, so the alternative
     * path is active unless an operator turns it off.
     */
    public static final ForgeConfigSpec.BooleanValue DIRECT_SERVER_ENCHANTMENT_LOOKUP = BUILDER
            .comment("Resolve enchantment registries directly from the current server on its own thread. Avoids initializing the global client/server proxy on the first tool use. Item enchantment overrides and NeoForge enchantment events still run normally; no registry or enchantment results are cached. Other threads and disabled mode use the original lookup.")
            .define("directServerEnchantmentLookup", true);
    public static final ForgeConfigSpec.BooleanValue SMOOTH_SPAWN_TICKET_EXPIRY = BUILDER
            .comment("Spread removal of already-expired PLAYER_SPAWN loading tickets: normally two per dimension per tick, at most 20 additional ticks, with at most 256 deferred tickets. Renewed spawn tickets retain their full native lifetime. Other tickets, simulation, chunkloaders, explicit removal and shutdown are unchanged. False restores immediate native expiration.")
            .define("smoothSpawnTicketExpiry", true);
    public static final ForgeConfigSpec.BooleanValue OPTIMIZE_INVENTORY_CRITERIA = BUILDER
            .comment("Index immutable inventory and recipe-unlock advancement conditions, avoiding impossible checks when containers open. Matching conditions, rewards and complex conditions still use Minecraft's normal evaluation; native item-tag exclusions follow the current immutable tag snapshot. Bounded to 16 contexts per player's criterion map. Disable if another mod changes vanilla item-membership or advancement-trigger semantics.")
            .define("optimizeInventoryCriteria", true);
    /**
     * Only the level.dat writer changes here. Player files and chunk saves have their own toggles
     * below, so each background path can be disabled separately.
     */
    public static final ForgeConfigSpec.BooleanValue ASYNC_WORLD_METADATA = BUILDER
            .comment("Write detached level.dat snapshots from automatic saves on an ordered background writer. World serialization and mod save hooks remain on the server thread. Explicit saves, reads, backups and shutdown wait for pending writes. Bounded to four snapshots / 16 MiB estimated payload. A hard process crash can lose queued writes. False restores synchronous metadata writes.")
            .define("asyncWorldMetadata", true);
    public static final ForgeConfigSpec.BooleanValue SMOOTH_PLAYER_JOINS = BUILDER
            .comment("On dedicated servers, prepare spawn entities before entering play; start or finish at most two login steps per tick, with a 5 ms budget between steps. Send the initial terrain packet batch on the following tick, separating it from world entry. Recent logout files are awaited without blocking the server tick. A single step cannot be interrupted. Queued final connections stay in Minecraft's terminal configuration state; inbound reads resume in the normal game protocol switch. Integrated singleplayer servers always use Minecraft's immediate join path so world startup cannot wait on a deferred local connection. False restores immediate joins and initial terrain transmission everywhere.")
            .define("smoothPlayerJoins", true);
    /**
     * This toggle and the chunk autosave toggle below act on different work: unloads here,
     * periodic save sweeps there.
     */
    public static final ForgeConfigSpec.BooleanValue SMOOTH_CHUNK_UNLOADS = BUILDER
            .comment("Spread optional chunk unload work over ticks with a 2 ms budget per dimension. Explicit full saves remain complete. Very large backlogs retain vanilla's pressure relief; a single chunk operation cannot be interrupted.")
            .define("smoothChunkUnloads", true);
    public static final ForgeConfigSpec.BooleanValue SMOOTH_CHUNK_AUTOSAVES = BUILDER
            .comment("Queue automatic chunk-save sweeps on Minecraft's eager-save queue. Process up to 20 chunks with a 2 ms budget per dimension/tick, retaining the native 128-active-write limit. Current chunk contents are captured when processed; one chunk save cannot be interrupted. Explicit saves and shutdown use the complete native save path. Level save events can precede queued snapshots; disable for mods requiring all snapshots during the automatic save call. A hard process crash can lose queued changes.")
            .define("smoothChunkAutosaves", true);
    public static final ForgeConfigSpec.BooleanValue SMOOTH_PLAYER_AUTOSAVES = BUILDER
            .comment("Spread Minecraft's automatic player save snapshots over ticks (one online player per tick). Applies to all online players. At 20 TPS, 20 players are captured within one extra second. Explicit saves and shutdown flush all pending work.")
            .define("smoothPlayerAutosaves", true);
    public static final ForgeConfigSpec.BooleanValue ASYNC_PLAYER_FILES = BUILDER
            .comment("Capture player NBT, statistics and advancement JSON on the server thread, then write files with up to four background workers. Writes for each player stay ordered; completion events retain submission order on the server thread. Includes logout saves. Loads, explicit saves and shutdown wait for pending files. SaveToFile events run after writing, potentially a later tick. A hard process crash can lose queued writes. Backpressure at 128 snapshots or 64 MiB of estimated snapshot payload. False restores synchronous player files; disable if another mod requires immediate save events.")
            .define("asyncPlayerFiles", true);
    /**
     * defineInRange bounds are inclusive, here 0 to 100000 chunks. A stored value of 0 means no
     * limit rather than no claims, so code reading this value must test for zero before comparing
     * a player's count against it.
     */
    public static final ForgeConfigSpec.IntValue MAX_CLAIMS = BUILDER
            .comment("Maximum chunks owned by one player across all dimensions of the current world. Claiming does not force-load chunks. 0 disables the limit.")
            .defineInRange("maxClaimsPerPlayer", 30, 0, 100000);
    /**
     * The limit applies to each axis separately. For example, a radius of 10 with the player in
     * chunk (0, 0) allows targets from (-10, -10) to (10, 10), which is a 21 by 21 square with
     * corners included.
     */
    public static final ForgeConfigSpec.IntValue CLAIM_RADIUS = BUILDER
            .comment("Maximum chunk distance along each axis from the player's current chunk for map actions (inclusive, including diagonals). 0 disables the distance limit.")
            .defineInRange("claimActionRadius", 10, 0, 256);
    /**
     * The default of 0 leaves new chunks free of XP until an operator raises it.
     */
    public static final ForgeConfigSpec.IntValue XP_COST = BUILDER
            .comment("Experience points consumed per new chunk; 0 disables XP costs.")
            .defineInRange("xpCostPerChunk", 0, 0, 100000);
    /**
     * The default of false lets one owner hold several disconnected areas, and all of them still
     * count toward maxClaimsPerPlayer.
     */
    public static final ForgeConfigSpec.BooleanValue REQUIRE_ADJACENT = BUILDER
            .comment("False allows separate bases without a minimum distance. Each disconnected area has its own name, permissions and sharing; all areas share the player's claim limit. True requires new chunks to touch an existing claim of the same owner, except the first claim in a dimension.")
            .define("requireAdjacent", false);
    /**
     * No comment text is attached, so the generated file shows only the key and its default of
     * true.
     */
    public static final ForgeConfigSpec.BooleanValue PROTECT_EXPLOSIONS = BUILDER
            .define("protectFromExplosions", true);
    /**
     * Like the explosion key above, this is written without descriptive text and defaults to true.
     */
    public static final ForgeConfigSpec.BooleanValue ADMIN_BYPASS = BUILDER
            .define("allowOperatorBypass", true);
    public static final ForgeConfigSpec.BooleanValue CHUNK_LOADING = BUILDER
            .comment("Enable player-owned chunkloaders. Disabling pauses only player loaders and hides their controls. Server-owned loaders use enableServerChunkLoading.")
            .define("enableChunkLoading", true);
    /**
     * This flag is read separately from enableChunkLoading, so either owner class of loaders can
     * be paused without the other.
     */
    public static final ForgeConfigSpec.BooleanValue SERVER_CHUNK_LOADING = BUILDER
            .comment("Run server-owned chunkloaders independently of player loaders. False pauses their tickets without deleting saved loaders; admins can still deactivate individual loaders.")
            .define("enableServerChunkLoading", true);
    /**
     * Zero means something different here than in the claim limit: 0 permits no player loaders,
     * while maxServerChunkLoaders treats 0 as unlimited. Checks against these settings therefore
     * cannot share one rule for zero.
     */
    public static final ForgeConfigSpec.IntValue MAX_LOADERS = BUILDER
            .comment("Maximum chunkloaders per owner across all dimensions. 0 allows none. Lowering this removes excess loaders without refunds.")
            .defineInRange("maxChunkLoadersPerPlayer", 5, 0, 256);
    public static final ForgeConfigSpec.IntValue LOADER_XP_COST = BUILDER
            .comment("One-time XP points per chunkloader activation, separate from claiming. The default of 55 is the total XP required to reach Minecraft level 5 from level 0. No refund on deactivation.")
            .defineInRange("xpCostPerChunkLoader", 55, 0, 100000);
    public static final ForgeConfigSpec.IntValue MAX_SERVER_LOADERS = BUILDER
            .comment("Separate server-owned loader limit across all dimensions. 0 means unlimited. Uses enableServerChunkLoading independently of player loaders.")
            .defineInRange("maxServerChunkLoaders", 0, 0, 100000);

    /**
     * defineEnum stores the constant's name and accepts only ClaimPayment.Mode constants. The FREE
     * default means claiming costs nothing until a mode is chosen.
     */
    public static final ForgeConfigSpec.EnumValue<ClaimPayment.Mode> CLAIM_PAYMENT = BUILDER
            .defineEnum("claimPayment", ClaimPayment.Mode.FREE);
    /**
     * Stored as a plain identifier string with the default minecraft:emerald. The spec applies no
     * extra predicate to this key.
     */
    public static final ForgeConfigSpec.ConfigValue<String> CLAIM_ITEM = BUILDER
            .define("claimPaymentItem", "minecraft:emerald");
    /**
     * The lower bound of 1 means the item count can never be zero. Free claiming is chosen through
     * claimPayment instead.
     */
    public static final ForgeConfigSpec.IntValue CLAIM_ITEM_COST = BUILDER
            .defineInRange("itemsPerClaim", 1, 1, 100000);
    /**
     * The doubling is tied to player-owned and reserved claims, so the per-claim price set by the
     * preceding keys is only the first tier.
     */
    public static final ForgeConfigSpec.BooleanValue CLAIM_PRICE_DOUBLES = BUILDER
            .comment("Double the price for every player-owned claim already owned or reserved. Example with a base price of 50: 50, 100, 200, 400. Applies to XP and item payments. Removing claims lowers the current price tier. Server claims remain free.")
            .define("doubleClaimPrice", false);

    /**
     * Unlike claims, loader payment defaults to XP, so activation charges xpCostPerChunkLoader (55
     * points) out of the box.
     */
    public static final ForgeConfigSpec.EnumValue<ClaimPayment.Mode> LOADER_PAYMENT = BUILDER
            .defineEnum("loaderPayment", ClaimPayment.Mode.XP);
    public static final ForgeConfigSpec.ConfigValue<String> LOADER_ITEM = BUILDER
            .define("loaderPaymentItem", "minecraft:diamond");
    /**
     * Bounded from 1, like itemsPerClaim, so an item-paid loader always costs at least one item.
     */
    public static final ForgeConfigSpec.IntValue LOADER_ITEM_COST = BUILDER
            .defineInRange("itemsPerChunkLoader", 1, 1, 100000);
    /**
     * Only active player loaders raise the tier, which keeps server loaders and inactive saved
     * loaders out of the price.
     */
    public static final ForgeConfigSpec.BooleanValue LOADER_PRICE_DOUBLES = BUILDER
            .comment("Double the price for every active player-owned chunkloader. Applies to XP and item payments. Deactivating loaders lowers the current price tier. Server chunkloaders remain free.")
            .define("doubleChunkLoaderPrice", false);

    /**
     * The range runs from 0 to 3600 seconds, which is one hour at most.
     */
    public static final ForgeConfigSpec.IntValue CLAIM_DELAY = BUILDER
            .comment("Seconds before a player reservation becomes a protected claim. Payment is taken at reservation and refunded on cancellation; completion never charges again. 0 applies immediately and is the shipped default. Server-owned claims are immediate.")
            .defineInRange("claimReservationSeconds", 0, 0, 3600);
    /**
     * The default is 30 seconds and the cap is 600 seconds, which is ten minutes.
     */
    public static final ForgeConfigSpec.IntValue COMBAT_DELAY = BUILDER
            .comment("Seconds after the last PvP attack/hit during which claiming and removing player claims are blocked. Combat cancels reservations. 0 disables the combat timer.")
            .defineInRange("combatLockSeconds", 30, 0, 600);
    /**
     * The default is 60 seconds and the cap is one hour.
     */
    public static final ForgeConfigSpec.IntValue PVP_DELAY = BUILDER
            .comment("Seconds before an owner PvP change becomes effective, including resets. Fixed admin policies are immediate. 0 disables this delay.")
            .defineInRange("pvpChangeSeconds", 60, 0, 3600);

    /**
     * Rent starts disabled. When it is enabled, the payment, cost, interval, grace and recovery
     * keys below decide how it is billed.
     */
    public static final ForgeConfigSpec.BooleanValue RENT_ENABLED = BUILDER
            .comment("Enable recurring rent for player claims, paid from a separate prepaid balance. Server claims are exempt. Disabled pauses rent and preserves balances.")
            .define("enableClaimRent", false);
    /**
     * Defaults to XP, so turning on enableClaimRent bills raw experience points unless this key is
     * changed.
     */
    public static final ForgeConfigSpec.EnumValue<ClaimPayment.Mode> RENT_PAYMENT = BUILDER
            .comment("Rent currency: XP (raw experience points) or ITEM. FREE pauses billing.")
            .defineEnum("claimRentPayment", ClaimPayment.Mode.XP);
    /**
     * The predicate accepts only a String of at most 256 characters that Identifier.tryParse can
     * parse, because tryParse returns null for a malformed identifier. For example,
     * "Minecraft:Emerald" fails because of its uppercase letters, so the spec rejects it. The
     * check covers syntax only and does not confirm that such an item exists.
     */
    public static final ForgeConfigSpec.ConfigValue<String> RENT_ITEM = BUILDER
            .comment("Item accepted for prepaid rent deposits when using ITEM.")
            .define("claimRentItem", "minecraft:emerald", value -> value instanceof String text
                    && text.length() <= 256
                    && Identifier.tryParse(text) != null);
    /**
     * Unlike itemsPerClaim, this key allows 0, which makes rent free without turning it off.
     */
    public static final ForgeConfigSpec.IntValue RENT_COST = BUILDER
            .comment("Currency units per claimed chunk per interval. 0 makes rent free.")
            .defineInRange("claimRentCostPerChunk", 10, 0, 100_000);
    /**
     * The bounds run from 1 second to 31_536_000 seconds, which is 365 days. The default of 86_400
     * is one day, and the minimum of 1 rules out a zero-length interval.
     */
    public static final ForgeConfigSpec.IntValue RENT_INTERVAL = BUILDER
            .comment("Rent interval in running server seconds. Every new chunk is first billed after a full interval. Offline players are billed; server shutdown and disabled rent pause the clock.")
            .defineInRange("claimRentIntervalSeconds", 86_400, 1, 31_536_000);
    /**
     * The default of 259_200 seconds is three days after the first unpaid invoice.
     */
    public static final ForgeConfigSpec.IntValue RENT_GRACE = BUILDER
            .comment("Seconds after the first unpaid invoice before claims enter protected recovery and loaders stop. 0 starts recovery immediately. Debt must be paid before reclaiming.")
            .defineInRange("claimRentGraceSeconds", 259_200, 0, 31_536_000);
    /**
     * The default comes from ClaimRentConfig.DEFAULT_RECOVERY_SECONDS, so changing that constant
     * changes the default written into newly generated files.
     */
    public static final ForgeConfigSpec.IntValue RENT_RECOVERY = BUILDER
            .comment("Running server seconds after claim rent expiry during which the protected chunks can only be reclaimed by the former owner after paying debt. 0 releases immediately. Changing this affects future reservations only.")
            .defineInRange("claimRentRecoverySeconds", ClaimRentConfig.DEFAULT_RECOVERY_SECONDS, 0, 31_536_000);
    /**
     * Loader rent draws on the same prepaid balance as claim rent but has its own switch,
     * currency, cost and timers below.
     */
    public static final ForgeConfigSpec.BooleanValue LOADER_RENT_ENABLED = BUILDER
            .comment("Enable rent for player chunkloaders, using the shared rent balance. Expired grace disables their loaders and keeps claims protected. Server loaders are exempt. Disabling player chunkloading pauses this rent clock too.")
            .define("enableChunkLoaderRent", false);
    public static final ForgeConfigSpec.EnumValue<ClaimPayment.Mode> LOADER_RENT_PAYMENT = BUILDER
            .comment("Chunkloader rent currency: XP or ITEM. FREE pauses billing.")
            .defineEnum("chunkLoaderRentPayment", ClaimPayment.Mode.XP);
    /**
     * This uses the same identifier predicate as claimRentItem, so a malformed or overlong item id
     * is rejected here too.
     */
    public static final ForgeConfigSpec.ConfigValue<String> LOADER_RENT_ITEM = BUILDER
            .define("chunkLoaderRentItem", "minecraft:emerald", value -> value instanceof String text
                    && text.length() <= 256
                    && Identifier.tryParse(text) != null);
    /**
     * The unit is each configured player loader, billed in addition to the one-time
     * xpCostPerChunkLoader or item activation price.
     */
    public static final ForgeConfigSpec.IntValue LOADER_RENT_COST = BUILDER
            .comment("Currency units per configured player chunkloader per interval; separate from one-time activation costs.")
            .defineInRange("chunkLoaderRentCostPerChunk", 10, 0, 100_000);
    /**
     * The same bounds and one-day default as the claim rent interval, but kept separate so the two
     * bills can run on different cycles.
     */
    public static final ForgeConfigSpec.IntValue LOADER_RENT_INTERVAL = BUILDER
            .comment("Running server seconds between chunkloader rent invoices, including offline owners. A new loader is first billed after a full interval.")
            .defineInRange("chunkLoaderRentIntervalSeconds", 86_400, 1, 31_536_000);
    /**
     * The default of 259_200 seconds, three days, matches the claim grace period, but the two can
     * be changed independently.
     */
    public static final ForgeConfigSpec.IntValue LOADER_RENT_GRACE = BUILDER
            .comment("Seconds after unpaid loader rent before loaders are disabled. 0 stops loaders at an unpaid invoice's due date. Claims remain protected.")
            .defineInRange("chunkLoaderRentGraceSeconds", 259_200, 0, 31_536_000);

    /**
     * This must stay after every define. A handle declared below it would be initialized after
     * build and would not be part of SPEC.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * The private constructor prevents instantiation, so these settings are reached only through
     * the static fields.
     */
    private TelreRenConfig() {
    }
}
