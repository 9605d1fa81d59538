/*
 * Decides whether player-linked damage and harmful effects are allowed under claim PvP rules and
 * claim access, and records fights between players. When a projectile or area effect cloud with a
 * player owner joins a level, it is tagged as a player effect. It is also tagged as a safe
 * projectile if PvP is off where it appeared or where its owner stood. mayDamage and
 * mayApplyEffect later read those tags from the direct or source entity. Damage events and applied
 * harmful effects between two different players call the safety tracker's fought method.
 */
package dev.telreren.protection;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimEntityData;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimRule;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

public final class ClaimCombatProtection {
    private static void rememberSafeOrigin(Entity entity) {
        if (effectOwner(entity) instanceof ServerPlayer player
                && entity.level() instanceof ServerLevel level
                && (entity instanceof Projectile || entity instanceof AreaEffectCloud)) {
            ClaimEntityData.markPlayerEffect(entity);
            ClaimManager manager = ClaimManager.get(player.level().getServer());
            // Either position with PvP off makes the entity safe, so a shot fired from a no-PvP
            // spot stays harmless to players even after it lands in a PvP area.
            if (!manager.rule(level, entity.blockPosition(), ClaimRule.PVP)
                    || !manager.rule(player.level(), player.blockPosition(), ClaimRule.PVP))
                ClaimEntityData.markSafeProjectile(entity);
        }
    }

    /**
     * Resolves the responsible entity: a projectile's or cloud's owner, which may be null, and
     * otherwise the entity itself.
     */
    private static Entity effectOwner(Entity source) {
        return source instanceof Projectile projectile ? projectile.getOwner()
                : source instanceof AreaEffectCloud cloud ? cloud.getOwner() : source;
    }

    /**
     * Gives the player who caused the damage, or the owner of a tamed pet that caused it. Returns
     * null otherwise, including when the pet's owner does not resolve to a server player.
     */
    public static ServerPlayer attacker(DamageSource source) {
        Entity causing = source.getEntity();
        if (causing instanceof ServerPlayer player) return player;
        return causing instanceof TamableAnimal pet && pet.isTame()
                && pet.getOwner() instanceof ServerPlayer owner ? owner : null;
    }

    /**
     * False blocks the damage; non-server levels and damage with no direct entity always pass.
     */
    public static boolean mayDamage(Entity target, DamageSource source) {
        if (!(target.level() instanceof ServerLevel level)) return true;
        // A tamed pet that records an owner reference which no longer resolves to an entity cannot
        // hurt anything standing in a claimed position.
        if (source.getEntity() instanceof TamableAnimal pet && pet.isTame()
                && pet.getOwnerReference() != null && pet.getOwner() == null
                && ClaimAccessApi.isClaimed(level, target.blockPosition())) return false;
        Entity direct = source.getDirectEntity();
        if (direct == null) return true;
        // Against players, a safe-tagged direct entity always blocks, and a player-effect entity
        // is allowed only where PvP is on at the victim. Against non-players, a player-tagged
        // entity whose causing entity is not a player is blocked inside claims. Anything else
        // falls through to true.
        if (target instanceof ServerPlayer) {
            if (ClaimEntityData.safeProjectile(direct)) return false;
            if (ClaimEntityData.playerEffect(direct))
                return ClaimManager.get(level.getServer()).rule(level, target.blockPosition(), ClaimRule.PVP);
        } else if (ClaimEntityData.playerEffect(direct)
                && !(source.getEntity() instanceof ServerPlayer)
                && ClaimAccessApi.isClaimed(level, target.blockPosition())) return false;
        return true;
    }

    /**
     * Only harmful effects on server levels are checked; beneficial and neutral effects always
     * pass.
     */
    public static boolean mayApplyEffect(Entity source, LivingEntity target, MobEffect effect) {
        if (effect.getCategory() != MobEffectCategory.HARMFUL
                || !(target.level() instanceof ServerLevel level)) return true;
        Entity owner = effectOwner(source);
        if (target instanceof ServerPlayer) {
            if (ClaimEntityData.safeProjectile(source)) return false;
            if ((owner instanceof ServerPlayer || ClaimEntityData.playerEffect(source))
                    && !ClaimManager.get(level.getServer()).rule(level, target.blockPosition(), ClaimRule.PVP))
                return false;
        }
        // A player-tagged source whose owner no longer resolves to a player cannot harm non-player
        // targets inside claims.
        if (!(target instanceof ServerPlayer) && !(owner instanceof ServerPlayer)
                && ClaimEntityData.playerEffect(source)
                && ClaimAccessApi.isClaimed(level, target.blockPosition())) return false;
        // Sources without a player owner pass, and so do effects a player applies to itself.
        // Player against player needs PvP at both positions via mayFight. Player against anything
        // else needs the permission from ClaimProtection.damagePermission at the target's
        // position.
        return !(owner instanceof ServerPlayer attacker) || attacker == target
                || (target instanceof ServerPlayer victim ? mayFight(attacker, victim, source)
                : ClaimAccessApi.may(attacker, level, target.blockPosition(),
                ClaimProtection.damagePermission(target)));
    }

    /**
     * When applied is false nothing is recorded, so blocked effects leave the combat state
     * unchanged.
     */
    public static void effectApplied(Entity source, LivingEntity target, MobEffectInstance effect, boolean applied) {
        if (applied && effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                && target instanceof ServerPlayer victim
                && effectOwner(source) instanceof ServerPlayer attacker && attacker != victim)
            ClaimManager.get(victim.level().getServer()).safety().fought(attacker, victim);
    }

    /**
     * Players in different levels never count as able to fight. Otherwise both must stand where
     * PvP is on, and the direct entity, if any, must not be safe-tagged.
     */
    public static boolean mayFight(ServerPlayer attacker, ServerPlayer target, Entity direct) {
        if (attacker.level() != target.level()) return false;
        ClaimManager manager = ClaimManager.get(target.level().getServer());
        return manager.rule(attacker.level(), attacker.blockPosition(), ClaimRule.PVP)
                && manager.rule(target.level(), target.blockPosition(), ClaimRule.PVP)
                && (direct == null || !ClaimEntityData.safeProjectile(direct));
    }

    /**
     * Runs for every entity joining a level, so projectiles and clouds are tagged before they can
     * hit anything.
     */
    @SubscribeEvent
    public void projectileOrigin(EntityJoinLevelEvent event) {
        rememberSafeOrigin(event.getEntity());
    }

    /**
     * Only positive damage to a player from a resolved attacker marks a fight, and that attacker
     * may be the owner of the pet that dealt it.
     */
    @SubscribeEvent
    public void damage(LivingDamageEvent event) {
        ServerPlayer attacker = attacker(event.getSource());
        if (event.getAmount() > 0 && event.getEntity() instanceof ServerPlayer target && attacker != null)
            ClaimManager.get(target.level().getServer()).safety().fought(attacker, target);
    }
}
