// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_FIRE = create("is_fire"), IS_EXPLOSION = create("is_explosion");

    private DamageTypeTags() {}

    private static TagKey<DamageType> create(String id) { return TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(id)); }
}
