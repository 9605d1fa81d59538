// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

// Vanilla keeps keys here and the types in a data registry; here the types and their tags.
public final class DamageTypes {
    static final Map<DamageType, Set<TagKey<DamageType>>> TAGS = new HashMap<>();
    public static final Holder<DamageType> PLAYER_ATTACK = type("player"),
            EXPLOSION = type("explosion", DamageTypeTags.IS_EXPLOSION);

    private DamageTypes() {}

    @SafeVarargs
    private static Holder<DamageType> type(String id, TagKey<DamageType>... tags) {
        DamageType type = new DamageType(id, 0.1f);
        TAGS.put(type, Set.of(tags));
        return Holder.direct(type);
    }
}
