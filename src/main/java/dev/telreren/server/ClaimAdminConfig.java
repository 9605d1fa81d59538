/*
 * Keeps an insertion-ordered table of Forge config values that admins may edit, keyed by their
 * dotted config path. The map overload of apply parses every changed string before writing
 * anything, then writes the values and checks payment and rent usability against the live config.
 * It then saves to disk and re-runs chunk loading and both rent ticks. Failed checks or a failed
 * save restore the prior values. The payload overload flattens an AdminActionPayload into that
 * same key/value map and succeeds only when that path returns "updated".
 */
package dev.telreren.server;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRentConfig;
import dev.telreren.claim.ClaimRentSettings;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.network.AdminActionPayload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.ForgeConfigSpec;

/** Server-side table of admin-editable config settings. */
public final class ClaimAdminConfig {
    /**
     * The runtime type of the current value picks the parser; min and max are read only for
     * Integer values.
     */
    public record Setting(String key, ForgeConfigSpec.ConfigValue<?> value, int min, int max) {
        public Object parse(String input) {
            Object old = value.get();
            if (old instanceof Boolean) {
                // Only the exact lowercase strings are accepted, so "TRUE" throws instead of
                // quietly becoming false as Boolean.parseBoolean would.
                if (input.equals("true") || input.equals("false")) return Boolean.valueOf(input);
                throw new IllegalArgumentException();
            }
            if (old instanceof Integer) {
                // Integer.parseInt throws NumberFormatException, a subclass of
                // IllegalArgumentException, so malformed numbers also end as "invalid" in apply;
                // with CLAIM_RADIUS's 0..256 range, "300" is rejected.
                int parsed = Integer.parseInt(input); if (parsed < min || parsed > max) throw new IllegalArgumentException(); return parsed;
            }
            // Input is upper-cased first, so letter case is ignored; an unknown name makes valueOf
            // throw IllegalArgumentException.
            if (old instanceof ClaimPayment.Mode) return ClaimPayment.Mode.valueOf(input.toUpperCase(Locale.ROOT));
            // Any other value type is treated as an item id: it must parse, be at most 256
            // characters, name a registered item and not be air, and the normalized id string is
            // stored.
            Identifier id = Identifier.tryParse(input);
            if (input.length() > 256 || id == null || !BuiltInRegistries.ITEM.containsKey(id) || BuiltInRegistries.ITEM.getValue(id) == Items.AIR)
                throw new IllegalArgumentException(); return id.toString();
        }
        /**
         * The unchecked cast lets a parsed Object or a saved previous value be written back
         * through the wildcard-typed config value.
         */
        private void set(Object next) { ((ForgeConfigSpec.ConfigValue<Object>) value).set(next); }
    }

    /**
     * Insertion order makes settings() list entries in the order of the static block below.
     */
    private static final Map<String, Setting> SETTINGS = new LinkedHashMap<>();

    static {
        add(TelreRenConfig.MAX_CLAIMS, 0, 100000); add(TelreRenConfig.CLAIM_RADIUS, 0, 256); add(TelreRenConfig.XP_COST, 0, 100000);
        add(TelreRenConfig.REQUIRE_ADJACENT); add(TelreRenConfig.PROTECT_EXPLOSIONS); add(TelreRenConfig.ADMIN_BYPASS);
        add(TelreRenConfig.CHUNK_LOADING); add(TelreRenConfig.SERVER_CHUNK_LOADING);
        add(TelreRenConfig.MAX_LOADERS, 0, 256); add(TelreRenConfig.MAX_SERVER_LOADERS, 0, 100000); add(TelreRenConfig.LOADER_XP_COST, 0, 100000);
        add(TelreRenConfig.CLAIM_PAYMENT); add(TelreRenConfig.CLAIM_ITEM); add(TelreRenConfig.CLAIM_ITEM_COST, 1, 100000); add(TelreRenConfig.CLAIM_PRICE_DOUBLES);
        add(TelreRenConfig.LOADER_PAYMENT); add(TelreRenConfig.LOADER_ITEM); add(TelreRenConfig.LOADER_ITEM_COST, 1, 100000); add(TelreRenConfig.LOADER_PRICE_DOUBLES);
        add(TelreRenConfig.CLAIM_DELAY, 0, 3600); add(TelreRenConfig.COMBAT_DELAY, 0, 600); add(TelreRenConfig.PVP_DELAY, 0, 3600);
        add(TelreRenConfig.RENT_ENABLED); add(TelreRenConfig.RENT_PAYMENT); add(TelreRenConfig.RENT_ITEM); add(TelreRenConfig.RENT_COST, 0, 100000);
        add(TelreRenConfig.RENT_INTERVAL, 1, 31_536_000); add(TelreRenConfig.RENT_GRACE, 0, 31_536_000); add(TelreRenConfig.RENT_RECOVERY, 0, 31_536_000);
        add(TelreRenConfig.LOADER_RENT_ENABLED); add(TelreRenConfig.LOADER_RENT_PAYMENT); add(TelreRenConfig.LOADER_RENT_ITEM); add(TelreRenConfig.LOADER_RENT_COST, 0, 100000);
        add(TelreRenConfig.LOADER_RENT_INTERVAL, 1, 31_536_000); add(TelreRenConfig.LOADER_RENT_GRACE, 0, 31_536_000);
    }
    private ClaimAdminConfig() {}
    /**
     * Non-integer settings get a 0..0 range that parse never reads for them.
     */
    private static void add(ForgeConfigSpec.ConfigValue<?> value) { add(value, 0, 0); }
    /**
     * A second add with the same path would replace the earlier entry under that key.
     */
    private static void add(ForgeConfigSpec.ConfigValue<?> value, int min, int max) { String key = String.join(".", value.getPath()); SETTINGS.put(key, new Setting(key, value, min, max)); }
    public static List<Setting> settings() { return List.copyOf(SETTINGS.values()); }
    /**
     * Unknown keys throw IllegalArgumentException, which apply reports as "invalid".
     */
    public static Setting setting(String key) { Setting setting = SETTINGS.get(key); if (setting == null) throw new IllegalArgumentException(); return setting; }

    /** Applies and immediately disk-saves changed values; reverts them if validation or saving fails. */
    public static String apply(ServerPlayer actor, Map<String, String> updates) {
        if (!ClaimManager.isAdmin(actor)) return "admin_only";
        // changed holds parsed new values in update order; previous holds the originals used for
        // rollback.
        Map<Setting, Object> changed = new LinkedHashMap<>(), previous = new LinkedHashMap<>();
        // An input equal to the current value's toString is skipped unparsed; because every parse
        // finishes before any write, one bad entry leaves the whole config untouched.
        try { for (Map.Entry<String, String> update : updates.entrySet()) { Setting setting = setting(update.getKey()); if (!setting.value().get().toString().equals(update.getValue())) changed.put(setting, setting.parse(update.getValue())); } }
        catch (IllegalArgumentException invalid) { return "invalid"; }
        changed.forEach((setting, value) -> { previous.put(setting, setting.value().get()); setting.set(value); });
        // Payment usability is checked after writing because usable() reads the live config
        // values.
        if (!ClaimPayment.claims().usable() || !ClaimPayment.loaders().usable()) { previous.forEach(Setting::set); return "payment_invalid"; }
        for (ClaimRentType type : ClaimRentType.values()) {
            // Rent validity is checked only for a rent type whose enabled key or any prefixed key
            // appears in updates, even when those values were unchanged.
            if (updates.keySet().stream().anyMatch(key -> key.equals(type.enabledKey()) || key.startsWith(type.configPrefix())) && !ClaimRentConfig.current(type).usable()) { previous.forEach(Setting::set); return type.loaders() ? "loader_rent_invalid" : "rent_invalid"; }
        }
        // A failed save restores the in-memory values and rethrows, so callers see the original
        // failure.
        try { TelreRenConfig.SPEC.save(); } catch (RuntimeException | Error failure) { previous.forEach(Setting::set); throw failure; }
        // Chunk loading and both rent trackers are re-run only after a successful save, so they
        // observe the new values.
        ClaimManager.get(actor.level().getServer()).chunkLoading().refresh();
        ClaimManager.get(actor.level().getServer()).rent().tick();
        ClaimManager.get(actor.level().getServer()).loaderRent().tick();
        return "updated";
    }

    /** Applies the complete admin action payload through the same path as key/value updates. */
    public static boolean apply(ServerPlayer actor, AdminActionPayload payload) {
        // These payload-level checks reject before any config is touched, returning false instead
        // of a reason string.
        if (!payload.valid() || !payload.claimPayment().usable() || !payload.loaderPayment().usable()
                || payload.rent() != null && !payload.rent().usable()
                || payload.loaderRent() != null && !payload.loaderRent().usable()) return false;
        Map<String, String> updates = new LinkedHashMap<>();
        put(updates, TelreRenConfig.MAX_CLAIMS, payload.limit()); put(updates, TelreRenConfig.CLAIM_RADIUS, payload.radius());
        put(updates, TelreRenConfig.REQUIRE_ADJACENT, payload.adjacent()); put(updates, TelreRenConfig.PROTECT_EXPLOSIONS, payload.explosions());
        put(updates, TelreRenConfig.ADMIN_BYPASS, payload.operatorBypass()); put(updates, TelreRenConfig.CHUNK_LOADING, payload.chunkLoading());
        put(updates, TelreRenConfig.SERVER_CHUNK_LOADING, payload.serverChunkLoading());
        put(updates, TelreRenConfig.MAX_LOADERS, payload.loaderLimit()); put(updates, TelreRenConfig.MAX_SERVER_LOADERS, payload.serverLoaderLimit());
        put(updates, TelreRenConfig.CLAIM_PAYMENT, payload.claimPayment().mode()); put(updates, TelreRenConfig.XP_COST, payload.xpCost());
        put(updates, TelreRenConfig.CLAIM_ITEM, payload.claimPayment().itemId()); put(updates, TelreRenConfig.CLAIM_ITEM_COST, payload.claimPayment().items()); put(updates, TelreRenConfig.CLAIM_PRICE_DOUBLES, payload.claimPayment().doubling());
        put(updates, TelreRenConfig.LOADER_PAYMENT, payload.loaderPayment().mode()); put(updates, TelreRenConfig.LOADER_XP_COST, payload.loaderCost());
        put(updates, TelreRenConfig.LOADER_ITEM, payload.loaderPayment().itemId()); put(updates, TelreRenConfig.LOADER_ITEM_COST, payload.loaderPayment().items()); put(updates, TelreRenConfig.LOADER_PRICE_DOUBLES, payload.loaderPayment().doubling());
        put(updates, TelreRenConfig.CLAIM_DELAY, payload.safety().claimSeconds()); put(updates, TelreRenConfig.COMBAT_DELAY, payload.safety().combatSeconds()); put(updates, TelreRenConfig.PVP_DELAY, payload.safety().pvpSeconds());
        // A null rent config adds no keys for that type, so apply skips its rent validation
        // entirely.
        putRent(updates, ClaimRentType.CLAIMS, payload.rent()); putRent(updates, ClaimRentType.LOADERS, payload.loaderRent());
        return apply(actor, updates).equals("updated");
    }

    private static void putRent(Map<String, String> updates, ClaimRentType type, ClaimRentConfig rent) {
        if (rent == null) return;
        // Only the claim rent type writes a recovery time; this literal key, like the prefixed
        // ones below, must match a registered setting path or setting() throws and apply returns
        // "invalid".
        if (!type.loaders()) updates.put("claimRentRecoverySeconds", Integer.toString(rent.recoverySeconds()));
        ClaimRentSettings settings = rent.settings(); String prefix = type.configPrefix();
        updates.put(type.enabledKey(), Boolean.toString(rent.enabled())); updates.put(prefix + "Payment", settings.mode().name()); updates.put(prefix + "Item", settings.item());
        updates.put(prefix + "CostPerChunk", Integer.toString(settings.cost())); updates.put(prefix + "IntervalSeconds", Integer.toString(settings.intervalSeconds())); updates.put(prefix + "GraceSeconds", Integer.toString(settings.graceSeconds()));
    }
    /**
     * Keys use the same dot-joined path as add, so every value written here is found in SETTINGS.
     */
    private static void put(Map<String, String> map, ForgeConfigSpec.ConfigValue<?> setting, Object value) { map.put(String.join(".", setting.getPath()), value.toString()); }
}
