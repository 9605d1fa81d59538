/*
 * Encodes the server's claim rules as a counted list of key, default value and mode. The static
 * writeRules and readRules do the work so that ClaimPolicySnapshotPayload can embed the same
 * encoding, and this payload only wraps them for its own type.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimServerRules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimServerRulesPayload(ClaimServerRules rules) implements CustomPacketPayload {
    public static final Type<ClaimServerRulesPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "server_rules"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimServerRulesPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimServerRulesPayload::write, ClaimServerRulesPayload::new);

    public ClaimServerRulesPayload(RegistryFriendlyByteBuf b) {
        this(readRules(b));
    }

    static void writeRules(RegistryFriendlyByteBuf b, ClaimServerRules rules) {
        // The count is written as a plain varint, while the reader checks it against ENTRIES
        // through ClaimPacketStrings.size.
        b.writeVarInt(rules.settings().size());
        rules.settings().forEach((key, setting) -> {
            ClaimPacketStrings.write(b, key, ClaimPacketStrings.KEY);
            b.writeBoolean(setting.defaultValue());
            b.writeEnum(setting.mode());
        });
    }

    static ClaimServerRules readRules(RegistryFriendlyByteBuf b) {
        int size = ClaimPacketStrings.size(b, ClaimPacketStrings.ENTRIES);
        // Entries are rebuilt into a HashMap, so the order of the keys on the wire carries no
        // meaning, and a key sent twice keeps the later setting.
        Map<String, ClaimServerRules.Setting> settings = new HashMap<>();
        for (int i = 0; i < size; i++) {
            settings.put(b.readUtf(ClaimPacketStrings.KEY),
                    new ClaimServerRules.Setting(b.readBoolean(), b.readEnum(ClaimServerRules.Mode.class)));
        }
        return new ClaimServerRules(settings);
    }

    private void write(RegistryFriendlyByteBuf b) {
        writeRules(b, rules);
    }

    @Override public Type<ClaimServerRulesPayload> type() { return TYPE; }
}
