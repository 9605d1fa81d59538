/*
 * Checks the pricing, currency and settings rules of claim payments and rent without starting a
 * server. Totals are computed directly, and validity and usability are asked of freshly built
 * records. Out-of-range values are pushed through the network buffer and the NBT codec to see them
 * refused. No state is shared between the tests.
 */
package dev.telreren.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

class ClaimPaymentRulesTest {
    @Test
    void pricesAddUpAndDoublePerOwnedChunk() {
        assertEquals(0, ClaimPayment.FREE.total(5, 3));
        // Without doubling, the 7 chunks already owned do not matter: 3 chunks at 10 each cost 30.
        assertEquals(30, ClaimPayment.xp(10).total(7, 3));
        ClaimPayment doubling = new ClaimPayment(ClaimPayment.Mode.XP, 10, "minecraft:emerald", 1, true);
        // With 2 chunks already owned and 3 bought at a base of 10, each price doubles on the
        // owned count: 10·4 + 10·8 + 10·16 = 280.
        assertEquals(10 * 4 + 10 * 8 + 10 * 16, doubling.total(2, 3));
        // 10·2³¹ does not fit in an int, so the total is expected to stop at Integer.MAX_VALUE
        // instead of wrapping negative.
        assertEquals(Integer.MAX_VALUE, doubling.total(31, 2));
        assertEquals(0, doubling.total(4, 0));
        assertThrows(IllegalArgumentException.class, () -> doubling.total(-1, 1));
        ClaimPayment items = new ClaimPayment(ClaimPayment.Mode.ITEM, 99, "minecraft:diamond", 2, false);
        // In ITEM mode the 99 is not used: 3 chunks at 2 diamonds each give 6.
        assertEquals(6, items.total(3));
    }

    @Test
    void paymentNeedsAValidKnownCurrency() {
        assertTrue(new ClaimPayment(ClaimPayment.Mode.ITEM, 0, "minecraft:diamond", 1).usable());
        assertFalse(new ClaimPayment(ClaimPayment.Mode.ITEM, 0, "Not An Id", 1).valid());
        ClaimPayment unknown = new ClaimPayment(ClaimPayment.Mode.ITEM, 0, "minecraft:no_such_item", 1);
        // valid only checks the form of the id, while usable also needs the item to exist; in XP
        // mode the currency item is not consulted.
        assertTrue(unknown.valid());
        assertFalse(unknown.usable());
        assertTrue(new ClaimPayment(ClaimPayment.Mode.XP, 0, "minecraft:no_such_item", 1).usable());
        assertFalse(new ClaimPayment(ClaimPayment.Mode.XP, 100_001, "minecraft:emerald", 1).valid());
    }

    @Test
    void invalidSettingsAreRefused() {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        new ClaimSafetySettings(0, 601, 0).write(buf);
        // write lets the out-of-range value onto the buffer, so the refusal tested here comes from
        // read.
        assertThrows(IllegalArgumentException.class, () -> ClaimSafetySettings.read(buf));
        assertFalse(new ClaimRentConfig(false, ClaimRentConfig.DEFAULT.settings(), 31_536_001).valid());
        // With rent off the config stays usable even though its currency item does not exist; with
        // rent on the same settings are not.
        assertTrue(new ClaimRentConfig(false,
                new ClaimRentSettings(ClaimPayment.Mode.ITEM, "minecraft:no_such_item", 1, 60, 0)).usable());
        assertFalse(new ClaimRentConfig(true,
                new ClaimRentSettings(ClaimPayment.Mode.ITEM, "minecraft:no_such_item", 1, 60, 0)).usable());
    }

    @Test
    void rentSettingsCodecRoundTripsAndRejectsBadValues() {
        ClaimRentSettings settings = new ClaimRentSettings(ClaimPayment.Mode.ITEM, "minecraft:emerald", 3, 120, 30);
        var tag = ClaimRentSettings.CODEC.encodeStart(NbtOps.INSTANCE, settings).getOrThrow();
        assertEquals(settings, ClaimRentSettings.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow());

        // The tag is copied before each edit so every bad case starts from the good encoding.
        var zeroInterval = (CompoundTag) tag.copy();
        zeroInterval.putInt("interval", 0);
        assertThrows(RuntimeException.class, () -> ClaimRentSettings.CODEC.parse(NbtOps.INSTANCE, zeroInterval).getOrThrow());
        var badMode = (CompoundTag) tag.copy();
        badMode.putString("mode", "GOLD");
        assertThrows(RuntimeException.class, () -> ClaimRentSettings.CODEC.parse(NbtOps.INSTANCE, badMode).getOrThrow());
    }
}
