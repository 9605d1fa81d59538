/*
 * Sends the registered addon settings as one list payload. ClaimPacketStrings writes and reads the
 * list, with ENTRIES given on read, and each ClaimAddonSetting encodes and decodes itself.
 */
package dev.telreren.network;

import dev.telreren.api.v1.ClaimAddonSetting;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The addon rules and permissions registered on the server, with their own names and descriptions. */
public record ClaimAddonCatalogPayload(List<ClaimAddonSetting> settings) implements CustomPacketPayload {
    public static final Type<ClaimAddonCatalogPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "addon_catalog"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimAddonCatalogPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimAddonCatalogPayload::write, ClaimAddonCatalogPayload::new);

    public ClaimAddonCatalogPayload(RegistryFriendlyByteBuf b) {
        this(ClaimPacketStrings.readList(b, ClaimPacketStrings.ENTRIES, ClaimAddonSetting::read));
    }

    private void write(RegistryFriendlyByteBuf b) {
        // Elements are written in list order and read back in that order, so the receiver gets
        // them in the same sequence as the sender.
        ClaimPacketStrings.writeList(b, settings, (buf, setting) -> setting.write(buf));
    }

    @Override public Type<ClaimAddonCatalogPayload> type() { return TYPE; }
}
