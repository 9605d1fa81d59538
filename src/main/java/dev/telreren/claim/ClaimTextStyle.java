/*
 * Carries one title line's colour and font through the codec for saved data and through write and
 * read for the network, which must keep the same field order.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Colour (24-bit RGB) and font id of one welcome title line. */
public record ClaimTextStyle(int color, String font) {
    public static final ClaimTextStyle DEFAULT = new ClaimTextStyle(0xFFFFFF, "minecraft:default");
    public static final Codec<ClaimTextStyle> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("color").forGetter(ClaimTextStyle::color),
            Codec.STRING.fieldOf("font").forGetter(ClaimTextStyle::font)
    ).apply(i, ClaimTextStyle::new));

    public ClaimTextStyle {
        // Keeps only the low 24 bits, so 0xFF123456 becomes 0x123456 and the var-int written is
        // never negative.
        color &= 0xFFFFFF;
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(color);
        buf.writeUtf(font, 128);
    }

    public static ClaimTextStyle read(RegistryFriendlyByteBuf buf) {
        return new ClaimTextStyle(buf.readVarInt(), buf.readUtf(128));
    }
}
