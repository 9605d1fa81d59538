/*
 * Pairs the title and subtitle styles and serialises them through the codec or the buffer, handing
 * each half to ClaimTextStyle.
 */
package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Styles of the welcome title and subtitle of an area. */
public record ClaimWelcomeStyle(ClaimTextStyle title, ClaimTextStyle subtitle) {
    public static final ClaimWelcomeStyle DEFAULT = new ClaimWelcomeStyle(ClaimTextStyle.DEFAULT, ClaimTextStyle.DEFAULT);
    public static final Codec<ClaimWelcomeStyle> CODEC = RecordCodecBuilder.create(i -> i.group(
            ClaimTextStyle.CODEC.fieldOf("title").forGetter(ClaimWelcomeStyle::title),
            ClaimTextStyle.CODEC.fieldOf("subtitle").forGetter(ClaimWelcomeStyle::subtitle)
    ).apply(i, ClaimWelcomeStyle::new));

    public void write(RegistryFriendlyByteBuf buf) {
        title.write(buf);
        subtitle.write(buf);
    }

    public static ClaimWelcomeStyle read(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the first style read becomes the title,
        // matching the order write puts them in.
        return new ClaimWelcomeStyle(ClaimTextStyle.read(buf), ClaimTextStyle.read(buf));
    }
}
