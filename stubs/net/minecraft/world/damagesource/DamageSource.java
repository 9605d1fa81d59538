// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity, causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity;
    }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }

    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    /**
     * Tags come from DamageTypes' own map, not from registry tags as in Minecraft.
     */
    public boolean is(TagKey<DamageType> tag) { return DamageTypes.TAGS.getOrDefault(type.value(), Set.of()).contains(tag); }
}
