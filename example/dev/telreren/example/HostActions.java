/*
 * Turns the words of a typed line into one game action and prints "NAME words: result". With a
 * player, the verb is matched with a "+" prefix, so player actions and host happenings without a
 * player use separate cases. An unknown verb returns false and the caller prints its own error.
 * Most cases call the game directly and then judge the outcome by comparing state before and
 * after, giving "done", "refused" or counts. Coordinates are read from fixed word positions by
 * `num` and `pos`, and registry ids by `find`, which throws on an unknown id.
 */
package dev.telreren.example;

import static net.minecraft.world.InteractionHand.MAIN_HAND;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.FilteredText;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.TurtleEggBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

/** Player actions and host happenings, done as the host does them (the stand-in posts Forge's events); each prints whether it happened. */
public final class HostActions {
    private HostActions() {}

    /** words: the line after the player's name (player given) or the whole line; false when the verb is unknown. */
    public static boolean perform(ExampleServer example, ServerPlayer player, List<String> words, Consumer<String> out) {
        if (words.isEmpty()) return false;
        // Without a player, the overworld is used, with an empty held stack and slot 0.
        ServerLevel level = player == null ? example.server().overworld() : player.level();
        ItemStack held = player == null ? ItemStack.EMPTY : player.getItemInHand(MAIN_HAND);
        int slot = player == null ? 0 : player.getInventory().getSelectedSlot();
        // Without a player the verb is unprefixed, so "+move" can only match when a player was
        // given, and "splash" only when none was.
        String verb = (player == null ? "" : "+") + words.getFirst(), result = switch (verb) {
            case "+move" -> {
                // An optional fifth word names a dimension, such as "minecraft:the_nether";
                // otherwise the player's current level is used.
                ServerLevel to = words.size() > 4 ? example.server().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(words.get(4)))) : level;
                Vec3 target = new Vec3(num(words, 1), num(words, 2), num(words, 3));
                player.teleportTo(to, target.x, target.y, target.z, 0, 0);
                // One tick runs before the check. The move counts as done only if the player is in
                // the target level at exactly the target position; otherwise the block they ended
                // up at is reported.
                example.tick(1);
                yield player.level() == to && distance(player.position(), target) == 0 ? "done" : "refused, back at " + text(player.blockPosition());
            }
            case "+hold" -> {
                // Replaces the selected slot outright; the count defaults to 1.
                player.getInventory().setItem(slot, new ItemStack(find(BuiltInRegistries.ITEM, words.get(1)), words.size() > 2 ? Integer.parseInt(words.get(2)) : 1));
                yield "done";
            }
            case "+break" -> done(player.gameMode.destroyBlock(pos(words, 1)));
            case "+place" -> {
                // If the block below `pos` can't be replaced, its top face is clicked so placement
                // lands on `pos`; otherwise `pos` itself is clicked.
                BlockPos pos = pos(words, 1), below = pos.relative(Direction.DOWN);
                Block block = find(BuiltInRegistries.BLOCK, words.get(4));
                // The player is given the block's item in the selected slot unless already holding
                // it, and `held` follows the change.
                if (!held.is(block.asItem())) player.getInventory().setItem(slot, held = new ItemStack(block.asItem()));
                player.gameMode.useItemOn(player, level, held, MAIN_HAND, hit(level.getBlockState(below).canBeReplaced() ? pos : below));
                // Success means the block now at `pos` is the requested one, whatever `useItemOn`
                // returned.
                yield done(level.getBlockState(pos).is(block));
            }
            case "+use" -> {
                var menu = player.containerMenu;
                String used = result(player.gameMode.useItemOn(player, level, held, MAIN_HAND, hit(pos(words, 1))));
                // ", menu open" is added when the use switched the player to a different, non-null
                // container menu.
                yield used + (player.containerMenu != menu && player.containerMenu != null ? ", menu open" : "");
            }
            case "+useitem" -> result(player.gameMode.useItem(player, level, held, MAIN_HAND));
            case "+interact" -> result(player.interactOn(entity(example, player, words.get(1)), MAIN_HAND));
            case "+attack" -> {
                // The named entity must be living; the cast throws otherwise, and `run` prints
                // that as an error.
                LivingEntity target = (LivingEntity) entity(example, player, words.get(1));
                float health = target.getHealth();
                player.attack(target);
                // The attack counts as done only if health dropped; the new health is printed
                // either way.
                yield done(target.getHealth() < health) + ", health " + target.getHealth();
            }
            // The count defaults to the whole held stack. Done means `drop` produced an entity.
            case "+drop" -> done(player.drop(player.getInventory().removeItem(slot, words.size() > 1 ? Integer.parseInt(words.get(1)) : held.getCount()), false, true) != null)
                    + ", holding " + player.getItemInHand(MAIN_HAND);
            case "+pickup" -> {
                // The target defaults to the nearest item entity.
                Entity target = entity(example, player, words.size() > 1 ? words.get(1) : "item");
                // The target is touched directly, as if the player walked into it. Success means
                // the entity was removed.
                if (target instanceof ItemEntity item) item.playerTouch(player);
                if (target instanceof ExperienceOrb orb) orb.playerTouch(player);
                yield done(target.isRemoved()) + ", holding " + player.getItemInHand(MAIN_HAND) + ", xp " + player.totalExperience;
            }
            case "+pearl" -> {
                // The pearl is never added to the level. It hits the top of its own block at once,
                // and success means the owner now stands exactly at the pearl.
                ThrownEnderpearl pearl = new ThrownEnderpearl(EntityTypes.ENDER_PEARL, level);
                pearl.setOwner(player);
                pearl.setPos(num(words, 1), num(words, 2), num(words, 3));
                pearl.onHit(hit(pearl.blockPosition()));
                yield done(distance(player.position(), pearl.position()) == 0);
            }
            case "+trample" -> {
                BlockPos pos = pos(words, 1);
                BlockState state = level.getBlockState(pos);
                // The player is put above the block's centre. Farmland gets a 1.5-block fall and a
                // turtle egg a step; any change of state counts as done.
                player.teleportTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
                if (state.getBlock() instanceof FarmBlock farm) farm.fallOn(level, state, pos, player, 1.5);
                if (state.getBlock() instanceof TurtleEggBlock egg) egg.stepOn(level, pos, state, player);
                yield done(level.getBlockState(pos) != state);
            }
            case "+sign" -> {
                if (!(level.getBlockEntity(pos(words, 1)) instanceof SignBlockEntity sign)) yield "refused, no sign";
                String text = String.join(" ", words.subList(4, words.size()));
                // The player is made the sign's allowed editor before the text is written to the
                // front side as a single line.
                sign.setAllowedPlayerEditor(player.getUUID());
                sign.updateSignText(player, true, List.of(new FilteredText(text)));
                // Success is judged from the update packet's "front_text" entry, read as a string,
                // starting with the typed text.
                yield done(sign.getUpdatePacket().tag().getString("front_text").orElse("").startsWith(text));
            }
            // `respawn` returns the player object that replaces this one; done means it is a
            // different object.
            case "+respawn" -> done(example.server().getPlayerList().respawn(player, false) != player);
            case "splash" -> {
                BlockPos pos = pos(words, 1);
                BlockHitResult hit = hit(pos);
                // A splash potion, never added to the level, hits the top face of `pos`. Success
                // means no fire block remains above it.
                EntityTypes.SPLASH_POTION.create(level, EntitySpawnReason.TRIGGERED).onHitBlock(hit);
                yield done(!(level.getBlockState(pos.relative(hit.getDirection())).getBlock() instanceof BaseFireBlock));
            }
            // Flag 3 updates neighbours and sends the change to clients.
            case "setblock" -> done(level.setBlock(pos(words, 1), find(BuiltInRegistries.BLOCK, words.get(4)).defaultBlockState(), 3));
            // The reason defaults to NATURAL, and an optional sixth word is upper-cased, so
            // "spawner" gives SPAWNER. An unknown reason throws.
            case "spawn" -> done(find(BuiltInRegistries.ENTITY_TYPE, words.get(1)).spawn(level, pos(words, 2),
                    EntitySpawnReason.valueOf(words.size() > 5 ? words.get(5).toUpperCase(Locale.ROOT) : "NATURAL")) != null);
            // The half-block offsets centre the orb on the block in x and z; the fifth word is its
            // experience amount.
            case "xp" -> done(level.addFreshEntity(new ExperienceOrb(level, num(words, 1) + 0.5, num(words, 2), num(words, 3) + 0.5, Integer.parseInt(words.get(4)))));
            case "explode" -> {
                BlockPos pos = pos(words, 1);
                float radius = words.size() > 4 ? Float.parseFloat(words.get(4)) : 3;
                // Living entities and their health are captured before the blast; "hurt" counts
                // those whose health is now lower.
                List<LivingEntity> living = level.getAllEntities().stream().filter(e -> e instanceof LivingEntity).map(e -> (LivingEntity) e).toList();
                List<Float> health = living.stream().map(LivingEntity::getHealth).toList();
                // The cube has sides of 2r+1 around `pos`: radius 3 gives 7×7×7 = 343 blocks
                // compared before and after.
                int r = (int) Math.ceil(radius), before = count(pos, r, b -> !level.getBlockState(b).isAir());
                level.explode(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, radius, Level.ExplosionInteraction.TNT);
                yield (before - count(pos, r, b -> !level.getBlockState(b).isAir())) + " blocks broken, "
                        + living.stream().filter(e -> e.getHealth() < health.get(living.indexOf(e))).count() + " hurt";
            }
            case "fire" -> {
                BlockPos pos = pos(words, 1);
                Predicate<BlockPos> burning = b -> level.getBlockState(b).is(Blocks.FIRE);
                // Non-air blocks that aren't fire are counted in a 9×9×9 cube around `pos`.
                int solid = count(pos, 4, b -> !level.getBlockState(b).isAir() && !burning.test(b));
                level.setBlock(pos, Blocks.FIRE.defaultBlockState(), 3);
                // The fire at `pos` is ticked directly, 100 times unless a fifth word gives the
                // count.
                for (int i = words.size() > 4 ? Integer.parseInt(words.get(4)) : 100; i > 0; i--) Blocks.FIRE.tick(level.getBlockState(pos), level, pos, level.getRandom());
                // One is subtracted for the fire placed at `pos` itself.
                int fires = count(pos, 4, burning) - 1;
                // With 10 solid blocks before, 2 fires and 7 solid blocks after, this reports "2
                // caught fire, 5 burnt".
                yield fires + " caught fire, " + (solid + fires - count(pos, 4, b -> !level.getBlockState(b).isAir() && !burning.test(b))) + " burnt";
            }
            case "piston" -> {
                level.setBlock(pos(words, 1), Blocks.PISTON.defaultBlockState(), 3);
                // The piston is placed in its default state and pushes toward the fifth word's
                // direction, or retracts if "retract" appears anywhere on the line.
                yield done(((PistonBaseBlock) Blocks.PISTON).moveBlocks(level, pos(words, 1), direction(words.get(4)), !words.contains("retract")));
            }
            case "flow" -> {
                // Water is placed first when `pos` holds no liquid, so the cast on the next line
                // finds a liquid block.
                if (!(level.getBlockState(pos(words, 1)).getBlock() instanceof LiquidBlock)) level.setBlock(pos(words, 1), Blocks.WATER.defaultBlockState(), 3);
                yield done(((LiquidBlock) level.getBlockState(pos(words, 1)).getBlock()).spreadTo(level, pos(words, 1), direction(words.get(4))));
            }
            case "grief" -> {
                BlockPos pos = pos(words, 2);
                // The mob is created, not added to the level, and set at the centre of `pos`. A
                // non-living type throws on the cast.
                LivingEntity mob = (LivingEntity) find(BuiltInRegistries.ENTITY_TYPE, words.get(1)).create(level, EntitySpawnReason.NATURAL);
                mob.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                // The checks short-circuit, so the block is destroyed only after both Forge events
                // allow it.
                yield done(ForgeEventFactory.getMobGriefingEvent(level, mob) && ForgeEventFactory.onEntityDestroyBlock(mob, pos, level.getBlockState(pos))
                        && level.destroyBlock(pos, true));
            }
            // An unknown verb gives null, which is neither printed nor counted as handled.
            default -> null;
        };
        if (result != null) out.accept((player == null ? "" : player.getGameProfile().name() + " ") + String.join(" ", words) + ": " + result);
        return result != null;
    }

    /** A player by name, else the nearest entity of that type to the player. */
    private static Entity entity(ExampleServer example, ServerPlayer player, String name) {
        // An online player's name is tried before entity type ids.
        if (example.player(name) != null) return example.player(name);
        EntityType<?> type = find(BuiltInRegistries.ENTITY_TYPE, name);
        // The nearest entity of the type other than the player is picked; if there is none, this
        // throws and names the player's level.
        return player.level().getAllEntities().stream().filter(e -> e.getType() == type && e != player)
                .min(Comparator.comparingDouble(e -> distance(e.position(), player.position())))
                .orElseThrow(() -> new IllegalStateException("no " + name + " in " + player.getGameProfile().name() + "'s level"));
    }

    private static <T> T find(Registry<T> registry, String id) {
        // Looking the id up first means an unknown id throws a message that names the registry.
        if (!registry.containsKey(Identifier.parse(id))) throw new IllegalStateException("no " + id + " in " + registry.key().identifier());
        return registry.getValue(Identifier.parse(id));
    }

    private static int count(BlockPos pos, int r, Predicate<BlockPos> test) {
        int n = 0;
        // This tests every position in the cube from -r to r on each axis, (2r+1)³ in all.
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) if (test.test(pos.offset(x, y, z))) n++;
        return n;
    }

    private static String result(InteractionResult result) {
        // Any result other than FAIL or PASS counts as "done".
        return result == InteractionResult.FAIL ? "refused" : result == InteractionResult.PASS ? "nothing happened" : "done";
    }

    /**
     * The hit is on the top face, at the centre of the block's upper surface.
     */
    private static BlockHitResult hit(BlockPos pos) { return new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false); }
    /**
     * Straight-line distance in three dimensions, from nested `hypot` calls.
     */
    private static double distance(Vec3 a, Vec3 b) { return Math.hypot(Math.hypot(a.x - b.x, a.y - b.y), a.z - b.z); }
    private static String done(boolean happened) { return happened ? "done" : "refused"; }
    private static String text(BlockPos pos) { return pos.getX() + " " + pos.getY() + " " + pos.getZ(); }
    private static double num(List<String> words, int i) { return Double.parseDouble(words.get(i)); }
    /**
     * `containing` floors each coordinate, so -0.5 becomes block -1.
     */
    private static BlockPos pos(List<String> words, int i) { return BlockPos.containing(num(words, i), num(words, i + 1), num(words, i + 2)); }
    private static Direction direction(String name) { return Direction.valueOf(name.toUpperCase(Locale.ROOT)); }
}
