/*
 * Enforces land claims by turning game events into claim permission or claim rule checks for
 * players, mobs, explosions, pistons and fishing hooks. Each listener maps the action to a
 * ClaimPermission through blockPermission, entityPermission, damagePermission or isCrop, or to a
 * ClaimRule. It then asks ClaimProtectionHooks, ClaimCombatProtection or ClaimAccessApi, and
 * returns true to cancel the event, sometimes also setting a DENY or FAIL result. Both denied
 * overloads share the LAST_WARNING map, so a refused player sees at most one overlay warning per
 * 20 ticks. The public static may* methods answer the opposite way, true meaning allowed, and
 * resend the hand slot to the client when they refuse.
 */
package dev.telreren.protection;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRule;
import dev.telreren.server.ClaimMessages;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BeaconBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

/**
 * Holds no per-instance state; the warning throttle map is the only shared state and is static.
 */
public final class ClaimProtection {
    /**
     * Maps each player to the tickCount of their last denial warning. Weak keys let an entry drop
     * once its ServerPlayer object is no longer referenced.
     */
    private static final Map<ServerPlayer, Integer> LAST_WARNING = new WeakHashMap<>();

    /**
     * True only for a server player who lacks the permission at pos in their own level. Any other
     * actor, including a client-side player, is never denied here.
     */
    private static boolean denied(Player actor, BlockPos pos, ClaimPermission permission) {
        if (!(actor instanceof ServerPlayer player)|| ClaimProtectionHooks.containerAccess(player, player.level(), pos, permission)) return false;
        // Throttle: the default of -100 makes the first denial always warn. Example: a warning at
        // tick 500 blocks the one at 515 (gap 15), and the next warning can come at 520 (gap 20).
        // Players without a connection are still denied but get no message.
        if (player.connection != null && player.tickCount - LAST_WARNING.getOrDefault(player, -100) >= 20) {
            LAST_WARNING.put(player, player.tickCount);
            ClaimMessages.overlay(player, Component.translatable("better_claim.protection.denied", Component.translatable("better_claim.permission." + permission.name().toLowerCase(Locale.ROOT))));
        }
        return true;
    }

    @SubscribeEvent
    public boolean breakBlock(BlockEvent.BreakEvent event) {
        // Breaking a crop needs HARVEST and any other block needs BREAK. Non-player breakers pass
        // because denied returns false for them.
        if (!denied(event.getPlayer(), event.getPos(),
                isCrop(event.getState()) ? ClaimPermission.HARVEST : ClaimPermission.BREAK)) return false;
        // Sets the DENY result and also returns true, so both forms of refusal are given.
        event.setResult(Result.DENY);
        return true;
    }

    /**
     * Multi-block placements reuse the single-place logic, which also checks every replaced
     * position.
     */
    @SubscribeEvent
    public boolean placeBlocks(BlockEvent.EntityMultiPlaceEvent event) {return placeBlock(event);}

    @SubscribeEvent
    public boolean placeBlock(BlockEvent.EntityPlaceEvent event) {
        // Checks each replaced position. Players need PLANT or PLACE there, and non-player placers
        // need the MOB_GRIEFING rule there. The crop test uses the event's placed block for every
        // snapshot.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi)
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                if (event.getEntity() instanceof Player player
                        && denied(player, snapshot.getPos(),
                        isCrop(event.getPlacedBlock()) ? ClaimPermission.PLANT : ClaimPermission.PLACE)) return true;
                if (!(event.getEntity() instanceof Player)
                        && event.getLevel() instanceof ServerLevel level
                        && !ClaimProtectionHooks.rule(level, snapshot.getPos(), ClaimRule.MOB_GRIEFING)) return true;
            }
        // Then checks the event's own position with the same player and non-player tests.
        if (event.getEntity() instanceof Player player
                && denied(player, event.getPos(),
                isCrop(event.getPlacedBlock()) ? ClaimPermission.PLANT : ClaimPermission.PLACE)) return true;
        return !(event.getEntity() instanceof Player)
                && event.getLevel() instanceof ServerLevel level
                && !ClaimProtectionHooks.rule(level, event.getPos(), ClaimRule.MOB_GRIEFING);
    }

    @SubscribeEvent
    public boolean useBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only server players are checked; other entities pass untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)) return false;
        BlockPos pos = event.getPos();
        BlockState state = player.level().getBlockState(pos);
        // The base permission comes from the clicked block's type, for example CHESTS for a chest.
        ClaimPermission use = blockPermission(player.level(), pos, state);
        // Bone meal swaps the permission for FERTILIZE and always skips the block's own use, so
        // only the item's action can run.
        if (event.getItemStack().getItem() instanceof BoneMealItem) {
            use = ClaimPermission.FERTILIZE;
            event.setUseBlock(Result.DENY);
        }
        boolean canUse = ClaimProtectionHooks.containerAccess(player, player.level(), pos, use);
        // If using the block is refused but a block item is held, placement is judged where the
        // block would go. That cell is the clicked position when the clicked block can be
        // replaced, or else its neighbour on the clicked face. Example: clicking a chest's top
        // face puts the target one block above the chest.
        if (!canUse && event.getItemStack().getItem() instanceof BlockItem item && event.getFace() != null) {
            BlockPos target = state.canBeReplaced() ? pos : pos.relative(event.getFace());
            if (denied(player, target, isCrop(item.getBlock().defaultBlockState()) ? ClaimPermission.PLANT : ClaimPermission.PLACE)) return cancel(event);
        }
        // Block use is refused so the clicked block does not react. A placement that passed the
        // check still goes ahead, and the method falls through to false.
        if (!canUse && event.getItemStack().getItem() instanceof BlockItem item) {
            event.setUseBlock(Result.DENY);
            if (event.getFace() == null) return false;
            BlockPos target = state.canBeReplaced() ? pos : pos.relative(event.getFace());
            if (denied(player, target, isCrop(item.getBlock().defaultBlockState()) ? ClaimPermission.PLANT : ClaimPermission.PLACE)) return cancel(event);
        }
        else if (!canUse && event.getItemStack().getItem() instanceof BucketItem) event.setUseBlock(Result.DENY);
        else if (!canUse && (event.getItemStack().getItem() instanceof AxeItem
                || event.getItemStack().getItem() instanceof HoeItem
                || event.getItemStack().getItem() instanceof ShovelItem
                || event.getItemStack().is(Items.HONEYCOMB) || event.getItemStack().is(Items.SHEARS))) {
            event.setUseBlock(Result.DENY);
            if (denied(player, pos, ClaimPermission.TOOLS)) return cancel(event);
        }
        else if (!canUse) {
            denied(player, pos, use);
            return cancel(event);
        }
        // Every bucket needs BUCKETS at the clicked block, even when using the block was allowed.
        // The && makes cancel run only after a denial.
        return event.getItemStack().getItem() instanceof BucketItem
                && denied(player, pos, ClaimPermission.BUCKETS) && cancel(event);
    }

    /**
     * Marks the interaction FAIL, resyncs the hand, and returns true so callers can write return
     * cancel(event).
     */
    private static boolean cancel(PlayerInteractEvent.RightClickBlock event) {
        event.setCancellationResult(InteractionResult.FAIL);
        resyncHand(event.getEntity(), event.getHand());
        return true;
    }

    /**
     * Resends the stack in the hand that was used (the selected hotbar slot or the offhand slot),
     * so the client shows the server's copy after a refused use.
     */
    private static void resyncHand(Player actor, InteractionHand hand) {
        if (actor instanceof ServerPlayer player && player.connection != null)
            player.connection.send(player.getInventory().createInventoryUpdatePacket(
                    hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : Inventory.SLOT_OFFHAND));
    }

    /**
     * The first match wins, so the order matters. A non-vanilla block with a block entity maps to
     * MACHINES even if it opens a menu. A vanilla block with a menu maps to WORKSTATIONS, and any
     * remaining block entity maps to CONTAINERS. Anything else maps to INTERACT.
     */
    public static ClaimPermission blockPermission(ServerLevel level, BlockPos pos, BlockState state) {
        var block = state.getBlock();
        if (block instanceof DoorBlock) return ClaimPermission.DOORS;
        if (block instanceof TrapDoorBlock) return ClaimPermission.TRAPDOORS;
        if (block instanceof FenceGateBlock) return ClaimPermission.GATES;
        if (block instanceof ButtonBlock) return ClaimPermission.BUTTONS;
        if (block instanceof LeverBlock) return ClaimPermission.LEVERS;
        // Signs are found by their block entity type, not by their block class.
        if (level.getBlockEntity(pos) instanceof SignBlockEntity) return ClaimPermission.SIGNS;
        if (block instanceof ChestBlock) return ClaimPermission.CHESTS;
        if (block instanceof BarrelBlock) return ClaimPermission.BARRELS;
        if (block instanceof ShulkerBoxBlock) return ClaimPermission.SHULKERS;
        if (block instanceof EnderChestBlock) return ClaimPermission.ENDER_CHESTS;
        if (block instanceof AbstractFurnaceBlock) return ClaimPermission.FURNACES;
        if (block instanceof HopperBlock) return ClaimPermission.HOPPERS;
        if (block instanceof DispenserBlock) return ClaimPermission.DISPENSERS;
        if (block instanceof AnvilBlock) return ClaimPermission.ANVILS;
        if (block instanceof EnchantingTableBlock) return ClaimPermission.ENCHANTING;
        if (block instanceof BedBlock) return ClaimPermission.BEDS;
        if (block instanceof BeaconBlock) return ClaimPermission.BEACONS;
        if (block instanceof JukeboxBlock) return ClaimPermission.JUKEBOXES;
        // Right-clicking these plants picks their fruit, so the click needs HARVEST rather than
        // INTERACT.
        if (block instanceof SweetBerryBushBlock || block instanceof CaveVines) return ClaimPermission.HARVEST;
        if (!BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals("minecraft") && state.hasBlockEntity())
            return ClaimPermission.MACHINES;
        return state.getMenuProvider(level, pos) != null ? ClaimPermission.WORKSTATIONS
                : state.hasBlockEntity() ? ClaimPermission.CONTAINERS : ClaimPermission.INTERACT;
    }

    /**
     * True means allowed. Lighting a campfire, candle or candle cake that can be lit needs TOOLS
     * at the clicked block. Otherwise the fire would appear in the neighbouring cell on the
     * clicked face, so PLACE is needed there.
     */
    public static boolean mayIgnite(ServerPlayer player, UseOnContext context) {
        BlockPos pos = context.getClickedPos();
        BlockState state = context.getLevel().getBlockState(pos);
        boolean lightExisting = CampfireBlock.canLight(state) || CandleBlock.canLight(state)
                || CandleCakeBlock.canLight(state);
        return !denied(player, lightExisting ? pos : pos.relative(context.getClickedFace()),
                lightExisting ? ClaimPermission.TOOLS : ClaimPermission.PLACE);
    }

    /**
     * Blocks counted as crops: these need PLANT to place and HARVEST to break, instead of PLACE
     * and BREAK.
     */
    private static boolean isCrop(BlockState state) {
        return state.getBlock() instanceof CropBlock
                || state.getBlock() instanceof StemBlock
                || state.getBlock() instanceof NetherWartBlock
                || state.getBlock() instanceof CocoaBlock
                || state.getBlock() instanceof SweetBerryBushBlock;
    }

    @SubscribeEvent
    public boolean useBucket(PlayerInteractEvent.RightClickItem event) {
        // Only server players holding a bucket item are checked.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getItemStack().getItem() instanceof BucketItem bucket))
            return false;
        Vec3 eye = player.getEyePosition();
        // Traces from the eyes along the view direction out to the block interaction range. An
        // empty bucket stops at fluid sources, which it would scoop. A filled bucket ignores
        // fluids and hits block outlines.
        BlockHitResult hit = player.level().clip(new ClipContext(eye, eye.add(player.getViewVector(1)
                .scale(player.blockInteractionRange())), ClipContext.Block.OUTLINE,
                bucket.getContent() == Fluids.EMPTY ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE, player));
        // Missing every block means there is nothing to protect.
        if (hit.getType() != HitResult.Type.BLOCK) return false;
        // Allowed when the hit block permits BUCKETS and the bucket is empty, or when the
        // neighbour on the hit face also permits BUCKETS, since that is where a filled bucket
        // pours. Example: pouring against an outside wall whose face neighbour lies inside a claim
        // is refused.
        if (!denied(player, hit.getBlockPos(), ClaimPermission.BUCKETS)
                && (bucket.getContent() == Fluids.EMPTY
                || !denied(player, hit.getBlockPos().relative(hit.getDirection()), ClaimPermission.BUCKETS)))
            return false;
        event.setCancellationResult(InteractionResult.FAIL);
        resyncHand(player, event.getHand());
        return true;
    }

    @SubscribeEvent
    public boolean useEntity(PlayerInteractEvent.EntityInteractSpecific event) {
        // Checked at the target's block position, so the claim where the entity stands decides.
        ClaimPermission permission = entityPermission(event.getTarget(), event.getItemStack());
        if (!denied(event.getEntity(), event.getTarget().blockPosition(), permission)) return false;
        event.setCancellationResult(InteractionResult.FAIL);
        resyncHand(event.getEntity(), event.getHand());
        return true;
    }

    /**
     * The first match wins. Zombie villagers are checked before AbstractVillager, and a name tag
     * on a villager counts as VILLAGER_CHANGE instead of TRADE.
     */
    public static ClaimPermission entityPermission(Entity target, ItemStack item) {
        if (target instanceof ItemFrame) return ClaimPermission.ITEM_FRAMES;
        if (target instanceof ArmorStand) return ClaimPermission.ARMOR_STANDS;
        if (target instanceof AbstractBoat || target instanceof AbstractMinecart) return ClaimPermission.VEHICLES;
        if (target instanceof ZombieVillager) return ClaimPermission.VILLAGER_CHANGE;
        if (target instanceof AbstractVillager)
            return item.is(Items.NAME_TAG) ? ClaimPermission.VILLAGER_CHANGE : ClaimPermission.TRADE;
        if (target instanceof Animal animal) {
            // A tamed nautilus offered anything but its food counts as RIDE, ahead of the shears
            // and feeding checks.
            if (animal instanceof AbstractNautilus nautilus
                    && nautilus.isTame() && !nautilus.isFood(item)) return ClaimPermission.RIDE;
            if (item.is(Items.SHEARS)) return ClaimPermission.SHEAR;
            // Only untamed tameables offered their taming item give TAME; tamed ones fall through
            // to the feeding check.
            if (animal instanceof TamableAnimal tameable && !tameable.isTame()
                    && (animal instanceof Wolf && item.is(Items.BONE)
                    || animal instanceof Parrot && item.is(ItemTags.PARROT_FOOD)
                    || animal instanceof Cat && item.is(ItemTags.CAT_FOOD)
                    || animal instanceof AbstractNautilus && item.is(ItemTags.NAUTILUS_TAMING_ITEMS)))
                return ClaimPermission.TAME;
            if (animal.isFood(item)) return ClaimPermission.FEED_BREED;
            // An untamed horse with an empty hand counts as TAME; a tamed horse with an empty hand
            // reaches RIDE below.
            if (animal instanceof AbstractHorse horse && !horse.isTamed() && item.isEmpty())
                return ClaimPermission.TAME;
            // A saddle on any animal gives RIDE. An empty hand gives RIDE only for horses and for
            // entity types whose registry path is pig or strider, in any namespace.
            if (item.is(Items.SADDLE) || item.isEmpty() && (animal instanceof AbstractHorse
                    || BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()).getPath().equals("pig")
                    || BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()).getPath().equals("strider")))
                return ClaimPermission.RIDE;
        }
        return ClaimPermission.ENTITIES;
    }

    /**
     * True means the damage may happen. Off the server everything passes. Combat protection comes
     * first, then the explosion and fire rules at the target's position, then the attacking
     * player's permission.
     */
    public static boolean mayDamageSpecialEntity(Entity target, DamageSource source) {
        if (!(target.level() instanceof ServerLevel)) return true;
        if (!ClaimCombatProtection.mayDamage(target, source)) return false;
        if (source.is(DamageTypeTags.IS_EXPLOSION) && !ClaimProtectionHooks.rule(
                target.level(), target.blockPosition(), ClaimRule.EXPLOSION_ENTITIES)) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && !ClaimProtectionHooks.rule(
                target.level(), target.blockPosition(), ClaimRule.ENTITY_FIRE)) return false;
        // A null attacker means no player is behind the damage, so only the checks above apply.
        ServerPlayer attacker = ClaimCombatProtection.attacker(source);
        return attacker == null || !denied(attacker, target.level(), target.blockPosition(), damagePermission(target));
    }

    /**
     * Item frames and armor stands keep their own permissions. Zombie villagers share
     * VILLAGER_DAMAGE with villagers, and any other non-animal entity falls to ENTITY_DAMAGE.
     */
    static ClaimPermission damagePermission(Entity target) {
        if (target instanceof ItemFrame) return ClaimPermission.ITEM_FRAMES;
        if (target instanceof ArmorStand) return ClaimPermission.ARMOR_STANDS;
        return target instanceof Player ? ClaimPermission.PVP
                : target instanceof AbstractVillager || target instanceof ZombieVillager ? ClaimPermission.VILLAGER_DAMAGE
                : target instanceof Animal ? ClaimPermission.ANIMAL_DAMAGE : ClaimPermission.ENTITY_DAMAGE;
    }

    @SubscribeEvent
    public boolean attackEntity(AttackEntityEvent event) {
        // Player-versus-player hits must first pass the combat rules. A hit that passes is
        // recorded with the safety tracker before the claim permission check below.
        if (event.getEntity() instanceof ServerPlayer attacker && event.getTarget() instanceof ServerPlayer target) {
            if (!ClaimCombatProtection.mayFight(attacker, target, attacker)) return true;
            ClaimManager.get(attacker.level().getServer()).safety().fought(attacker, target);
        }
        ClaimPermission permission = damagePermission(event.getTarget());
        // Any attacker, player or not, then needs the damage permission at the target's position;
        // non-players pass.
        return denied(event.getEntity(), event.getTarget().blockPosition(), permission);
    }

    @SubscribeEvent
    public boolean entityDamage(LivingDamageEvent event) {
        // Gates run in order and the first failure cancels the damage: combat protection, the
        // fight rules with the direct entity (such as a projectile), the attacker's permission,
        // then the claim rules at the target's position.
        if (!ClaimCombatProtection.mayDamage(event.getEntity(), event.getSource())) return true;
        ServerPlayer attacker = ClaimCombatProtection.attacker(event.getSource());
        if (attacker != null && event.getEntity() instanceof ServerPlayer target
                && !ClaimCombatProtection.mayFight(attacker, target, event.getSource().getDirectEntity())) return true;
        if (attacker != null && denied(attacker, event.getEntity().blockPosition(),
                event.getEntity() instanceof Player
                        ? ClaimPermission.PVP : damagePermission(event.getEntity())))
            return true;
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // The rules key on the causing entity. Example: a skeleton's arrow has the skeleton as its
        // entity, so it falls under PLAYER_MOB_DAMAGE and not PVP.
        if (target instanceof Player
                && source.getEntity() instanceof Player
                && !ClaimProtectionHooks.rule(target.level(), target.blockPosition(), ClaimRule.PVP)) return true;
        if (target instanceof Player
                && source.getEntity() instanceof LivingEntity
                && !(source.getEntity() instanceof Player)
                && !ClaimProtectionHooks.rule(target.level(), target.blockPosition(), ClaimRule.PLAYER_MOB_DAMAGE)) return true;
        // Damage with no causing entity at all, such as a fall, skips all three player rules.
        if (target instanceof Player && source.getEntity() != null
                && !(source.getEntity() instanceof LivingEntity)
                && !ClaimProtectionHooks.rule(target.level(), target.blockPosition(), ClaimRule.PLAYER_OTHER_DAMAGE)) return true;
        // Fire hurting a non-player needs the ENTITY_FIRE rule.
        return !(target instanceof Player)
                && source.is(DamageTypeTags.IS_FIRE)
                && !ClaimProtectionHooks.rule(target.level(), target.blockPosition(), ClaimRule.ENTITY_FIRE);
    }

    @SubscribeEvent
    public void explosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ClaimManager manager = ClaimManager.get(level.getServer());
        // claim lookups cached per chunk for the duration of this explosion
        HashMap<Long, ClaimEntry> cache = new HashMap<>();
        // Caches claim lookups per chunk for this explosion only.
        Function<BlockPos, ClaimEntry> claimAt = pos -> {
            // Packs the chunk x into the high 32 bits and the masked chunk z into the low 32 bits.
            // Example: block (-1, y, 17) lies in chunk (-1, 1), giving key 0xFFFFFFFF00000001.
            long key = ((long)(pos.getX() >> 4) << 32) ^ (pos.getZ() >> 4) & 0xffffffffL;
            // containsKey is used so unclaimed chunks, stored as null, are cached too; get alone
            // could not tell them apart from chunks not yet looked up.
            if (!cache.containsKey(key)) cache.put(key, manager.protectionAt(level, pos.getX() >> 4, pos.getZ() >> 4));
            return cache.get(key);
        };
        // Removes blocks inside claims whose server rules forbid EXPLOSION_BLOCKS. Blocks outside
        // any claim stay affected.
        event.getAffectedBlocks().removeIf(pos -> {
            var claim = claimAt.apply(pos);
            return claim != null && !manager.serverRules().allows(claim, ClaimRule.EXPLOSION_BLOCKS);
        });
        // Entities are looked up by their block position. Players use EXPLOSION_PLAYERS and
        // everything else uses EXPLOSION_ENTITIES.
        event.getAffectedEntities().removeIf(entity -> {
            var claim = claimAt.apply(entity.blockPosition());
            return claim != null && !manager.serverRules().allows(claim,
                    entity instanceof Player
                            ? ClaimRule.EXPLOSION_PLAYERS
                            : ClaimRule.EXPLOSION_ENTITIES);
        });
    }

    @SubscribeEvent
    public boolean trample(BlockEvent.FarmlandTrampleEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return false;
        // Players need TRAMPLE at the farmland. Any other entity is stopped wherever the farmland
        // lies in a claim.
        if (event.getEntity() instanceof Player player) return denied(player, event.getPos(), ClaimPermission.TRAMPLE);
        return ClaimAccessApi.isClaimed(level, event.getPos());
    }

    @SubscribeEvent
    public void mobGrief(EntityMobGriefingEvent event) {
        // Only ever sets DENY; when the rule allows griefing, the result is left as it was.
        if (event.getEntity().level() instanceof ServerLevel level
                && !ClaimProtectionHooks.rule(level, event.getEntity().blockPosition(), ClaimRule.MOB_GRIEFING))
            event.setResult(Result.DENY);
    }

    @SubscribeEvent
    public boolean mobDestroy(LivingDestroyBlockEvent event) {
        // Cancels mob block destruction where MOB_GRIEFING is off; client-side levels pass.
        return event.getEntity().level() instanceof ServerLevel level
                && !ClaimProtectionHooks.rule(level, event.getPos(), ClaimRule.MOB_GRIEFING);
    }

    @SubscribeEvent
    public boolean piston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return false;
        // First checks the move from the piston to the cell in front of it, before resolving the
        // structure.
        if (!pistonMayCross(level, event.getPos(), event.getFaceOffsetPos())) return true;
        PistonStructureResolver resolver = event.getStructureHelper();
        // A missing or unresolvable structure is not cancelled here; the lists below are filled
        // only by a successful resolve.
        if (resolver == null || !resolver.resolve()) return false;
        // Each block the push would destroy must be reachable from the piston.
        for (BlockPos pos : resolver.getToDestroy())
            if (!pistonMayCross(level, event.getPos(), pos)) return true;
        for (BlockPos pos : resolver.getToPush()) {
            // Pushed blocks move along the piston's direction when extending and the opposite way
            // when retracting.
            BlockPos target = pos.relative(event.getPistonMoveType() == PistonEvent.PistonMoveType.EXTEND
                    ? event.getDirection() : event.getDirection().getOpposite());
            // Each moved block needs two checks: piston to block, and block to its destination.
            // Example: a block just outside a claim that would be pushed into it fails the second
            // check.
            if (!pistonMayCross(level, event.getPos(), pos) || !pistonMayCross(level, pos, target)) return true;
        }
        return false;
    }

    /**
     * Asks ClaimProtectionHooks.border about a move between the two positions under
     * PISTON_CROSSING; true lets it happen.
     */
    public static boolean pistonMayCross(ServerLevel level, BlockPos from, BlockPos to) {
        return ClaimProtectionHooks.border(level, from, to, ClaimRule.PISTON_CROSSING);
    }

    /**
     * Same as the other overload, but takes the level explicitly and also requires it to be a
     * ServerLevel. It shares the same warning throttle.
     */
    private static boolean denied(Player actor, Level level, BlockPos pos, ClaimPermission permission) {
        if (!(actor instanceof ServerPlayer player) || !(level instanceof ServerLevel world)
                || ClaimProtectionHooks.containerAccess(player, world, pos, permission)) return false;
        if (player.connection != null && player.tickCount - LAST_WARNING.getOrDefault(player, -100) >= 20) {
            LAST_WARNING.put(player, player.tickCount);
            ClaimMessages.overlay(player, Component.translatable("better_claim.protection.denied",
                    Component.translatable("better_claim.permission." + permission.name().toLowerCase(Locale.ROOT))));
        }
        return true;
    }

    /**
     * Resyncs the hand slot and always returns FAIL; the callers in this class rely on its side
     * effect.
     */
    private static InteractionResult reject(Player actor, InteractionHand hand) {
        if (actor instanceof ServerPlayer player && player.connection != null)
            player.connection.send(player.getInventory().createInventoryUpdatePacket(
                    hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : Inventory.SLOT_OFFHAND));
        return InteractionResult.FAIL;
    }

    /**
     * True lets the hook act on the target. A missing target or a client-side level always passes.
     */
    public static boolean mayFish(FishingHook hook, Entity target) {
        if (target == null || !(target.level() instanceof ServerLevel level)) return true;
        // A hook not owned by a server player may act only on targets outside every claim.
        if (!(hook.getOwner() instanceof ServerPlayer player)) return !ClaimAccessApi.isClaimed(level, target.blockPosition());
        if (target instanceof ServerPlayer victim)
            return ClaimCombatProtection.mayFight(player, victim, hook);
        // Pulling an item entity needs ITEM_PICKUP; any other entity needs the permission used for
        // damaging it.
        ClaimPermission permission = target instanceof ItemEntity
                ? ClaimPermission.ITEM_PICKUP : damagePermission(target);
        return ClaimAccessApi.may(player, level, target.blockPosition(), permission);
    }

    /**
     * True means allowed; on refusal the client's hand slot is resynced before false is returned.
     */
    public static boolean mayUseItemAt(ServerPlayer player, Level level, BlockPos pos, ClaimPermission permission, InteractionHand hand) {
        if (!denied(player, level, pos, permission)) return true;
        reject(player, hand);
        return false;
    }

    public static boolean mayPlace(ServerPlayer player, BlockPos pos, BlockState placed, BlockPlaceContext context) {
        // reject returns FAIL, never null, so the comparison yields false after the resync.
        if (denied(player, pos, isCrop(placed) ? ClaimPermission.PLANT : ClaimPermission.PLACE)) return reject(player, context.getHand()) == null;
        // A bed also fills the neighbouring cell in the placer's horizontal facing, so that cell
        // needs PLACE too. Example: a bed placed at a claim edge facing into the claim is refused.
        if (placed.getBlock() instanceof BedBlock
            && denied(player, pos.relative(context.getHorizontalDirection()), ClaimPermission.PLACE))
            return reject(player, context.getHand()) == null;
        return true;
    }
}
