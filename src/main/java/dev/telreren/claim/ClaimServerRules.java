/*
 * Holds operator-set claim rules as an immutable map from string keys to a default value plus an
 * enforcement mode, keyed by claim rule, permission or addon setting. Every change method copies
 * the map and returns a new instance. Lookups fill in defaults for absent keys, so a stored map
 * may be sparse. PVP is read from two keys, the rule key and the permission key, and the rule and
 * permission views merge them through the same mode lookup. resolved() flattens every known key
 * into an explicit entry.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.telreren.TelreRenConfig;
import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * World-wide claim defaults and enforcement modes configured by operators.
 * Owner mode preserves the corresponding claim policy; other modes override it.
 */
public record ClaimServerRules(Map<String, Setting> settings) {
    public static final ClaimServerRules EMPTY = new ClaimServerRules(Map.of());
    /**
     * Shared default instances indexed by [value ? 1 : 0][mode.ordinal()]; the column order must
     * match the Mode declaration order OWNER, ALLOW, DENY, or defaultSetting returns the wrong
     * mode.
     */
    private static final Setting[][] DEFAULT_SETTINGS = new Setting[][]{
        new Setting[]{new Setting(false, Mode.OWNER), new Setting(false, Mode.ALLOW), new Setting(false, Mode.DENY)},
        new Setting[]{new Setting(true, Mode.OWNER), new Setting(true, Mode.ALLOW), new Setting(true, Mode.DENY)}
    };
    /**
     * Fallback for permissions with no stored entry: the owner decides, and the server default is
     * denied.
     */
    private static final Setting OWNER_DENIED = defaultSetting(false, Mode.OWNER);

    public static final Codec<ClaimServerRules> CODEC =
        Codec.unboundedMap(Codec.STRING, Setting.CODEC).xmap(ClaimServerRules::new, ClaimServerRules::settings);

    public ClaimServerRules {
        // Map.copyOf makes the record immutable and rejects null keys or values, so every change
        // goes through a copied HashMap and a new record.
        settings = Map.copyOf(settings);
    }

    private static Setting defaultSetting(boolean value, Mode mode) {
        return DEFAULT_SETTINGS[value ? 1 : 0][mode.ordinal()];
    }

    /**
     * Seeds only the claim rules, each left to owners with its declared default; permissions and
     * addon settings stay absent and resolve through their lookup defaults.
     */
    public static ClaimServerRules factoryDefaults() {
        var settings = new HashMap<String, Setting>();
        for (var rule : ClaimRule.values()) {
            settings.put(rule.key(), new Setting(rule.defaultValue(), Mode.OWNER));
        }
        return new ClaimServerRules(settings);
    }

    public static String permissionKey(ClaimPermission permission) {
        return permission.serverKey();
    }

    public static String addonKey(ClaimAddonSetting definition) {
        // A setting whose kind name is FLAG and whose key is glide maps to "addon.flag.glide".
        return "addon." + definition.kind().name().toLowerCase(Locale.ROOT) + "."
            + definition.key();
    }

    public Setting addonSetting(ClaimAddonSetting definition) {
        return settings.getOrDefault(
            addonKey(definition), defaultSetting(definition.visitorDefault(), Mode.OWNER)
        );
    }

    public boolean configurable(ClaimAddonSetting definition) {
        return addonSetting(definition).mode() == Mode.OWNER;
    }

    public ClaimServerRules changeAddon(ClaimAddonSetting definition, Setting value) {
        var settings = new HashMap<>(this.settings);
        settings.put(addonKey(definition), value);
        return new ClaimServerRules(settings);
    }

    /**
     * Drops entries for every rule, permission and currently registered addon, then restores the
     * rule factory defaults; keys matching nothing registered are kept untouched.
     */
    public ClaimServerRules resetRegistered() {
        var settings = new HashMap<>(this.settings);
        for (var rule : ClaimRule.values()) {
            settings.remove(rule.key());
        }
        for (var permission : ClaimPermission.values()) {
            settings.remove(permissionKey(permission));
        }
        for (var definition : ClaimAddonRegistry.definitions()) {
            settings.remove(addonKey(definition));
        }
        settings.putAll(factoryDefaults().settings());
        return new ClaimServerRules(settings);
    }

    public Setting permissionSetting(ClaimPermission permission) {
        // PVP never reads a stored permission value: the value is always false and only the mode
        // comes from pvpMode.
        if (permission == ClaimPermission.PVP) {
            return defaultSetting(false, pvpMode());
        }
        return settings.getOrDefault(permissionKey(permission), OWNER_DENIED);
    }

    /**
     * A non-owner mode on the rule key takes precedence; otherwise the mode on the permission key
     * is used, even when the rule key says OWNER. With neither key present the result is OWNER.
     */
    private Mode pvpMode() {
        var area = settings.get(ClaimRule.PVP.key());
        if (area != null && area.mode() != Mode.OWNER) {
            return area.mode();
        }
        var legacy = settings.get(permissionKey(ClaimPermission.PVP));
        return legacy == null ? Mode.OWNER : legacy.mode();
    }

    public Mode permissionMode(ClaimPermission permission) {
        // An OWNER mode defers to the fallback permission's mode, recursively, so a chain resolves
        // to the first non-owner mode, or OWNER at its end.
        var mode = permissionSetting(permission).mode();
        return mode == Mode.OWNER && permission.fallback() != null
            ? permissionMode(permission.fallback()) : mode;
    }

    public boolean configurable(ClaimPermission permission) {
        return permissionMode(permission) == Mode.OWNER;
    }

    public boolean configurable(ClaimRule rule) {
        return setting(rule).mode() == Mode.OWNER;
    }

    public ClaimServerRules changePermission(ClaimPermission permission, Mode mode) {
        // PVP changes are written to the rule key with its current default value kept; change()
        // also removes the permission key so the two entries cannot disagree.
        if (permission == ClaimPermission.PVP) {
            return change(ClaimRule.PVP, new Setting(setting(ClaimRule.PVP).defaultValue(), mode));
        }
        var settings = new HashMap<>(this.settings);
        var key = permissionKey(permission);
        // OWNER is stored by removing the key, since an absent entry already reads as
        // OWNER_DENIED.
        if (mode == Mode.OWNER) {
            settings.remove(key);
        } else {
            settings.put(key, new Setting(false, mode));
        }
        return new ClaimServerRules(settings);
    }

    public Setting setting(ClaimRule rule) {
        var configured = settings.get(rule.key());
        if (rule == ClaimRule.PVP) {
            // The PVP value comes from the stored rule entry or the rule default, while the mode
            // is merged by pvpMode.
            return defaultSetting(
                configured == null ? rule.defaultValue() : configured.defaultValue(), pvpMode()
            );
        }
        if (configured != null) {
            return configured;
        }
        // Unconfigured explosion rules follow the config: PROTECT_EXPLOSIONS true gives not
        // allowed, false gives allowed.
        var allowed = switch (rule) {
            case EXPLOSION_BLOCKS, EXPLOSION_ENTITIES, EXPLOSION_PLAYERS ->
                !TelreRenConfig.PROTECT_EXPLOSIONS.get();
            default -> rule.defaultValue();
        };
        return defaultSetting(allowed, Mode.OWNER);
    }

    public boolean allows(ClaimEntry claim, ClaimRule rule) {
        var setting = setting(rule);
        return switch (setting.mode) {
            // Owner mode uses the claim's own policy value for this rule key, and the server
            // default when the claim has none.
            case OWNER -> claim.policy.rules().getOrDefault(rule.key(), setting.defaultValue);
            case ALLOW -> true;
            case DENY -> false;
        };
    }

    public ClaimServerRules change(ClaimRule rule, Setting setting) {
        var settings = new HashMap<>(this.settings);
        settings.put(rule.key(), setting);
        if (rule == ClaimRule.PVP) {
            settings.remove(permissionKey(ClaimPermission.PVP));
        }
        return new ClaimServerRules(settings);
    }

    /**
     * Keys matching no rule, permission or registered addon are dropped; permissions without an
     * entry appear explicitly as OWNER_DENIED.
     */
    public ClaimServerRules resolved() {
        var settings = new HashMap<String, Setting>();
        for (var rule : ClaimRule.values()) {
            settings.put(rule.key(), setting(rule));
        }
        for (var permission : ClaimPermission.values()) {
            settings.put(permissionKey(permission), permissionSetting(permission));
        }
        for (var definition : ClaimAddonRegistry.definitions()) {
            settings.put(addonKey(definition), addonSetting(definition));
        }
        return new ClaimServerRules(settings);
    }

    public enum Mode { OWNER, ALLOW, DENY }

    public record Setting(boolean defaultValue, Mode mode) {
        /**
         * Modes decode with Mode::valueOf, so stored names must match the constant names exactly.
         */
        public static final Codec<Setting> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("default").forGetter(Setting::defaultValue),
            Codec.STRING.xmap(Mode::valueOf, Enum::name).fieldOf("mode").forGetter(Setting::mode)
        ).apply(instance, Setting::new));
    }
}
