// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

// Interned per block and values: equal states are the same object, as in vanilla.
public final class BlockState {
    private static final Map<List<Object>, BlockState> STATES = new ConcurrentHashMap<>();
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    private BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = values; }

    public static BlockState of(Block owner, Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> copy = Map.copyOf(values);
        return STATES.computeIfAbsent(List.of(owner, copy), k -> new BlockState(owner, copy));
    }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    /**
     * Cave and void air are not air here, as they are in vanilla.
     */
    public boolean isAir() { return owner == Blocks.AIR; }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!hasProperty(property)) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(values.get(property));
    }
    /**
     * Unlike vanilla, which throws for a property the block lacks, this adds any property with any
     * value.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return of(owner, changed);
    }
    /**
     * Vanilla counts more as replaceable, such as short grass and snow layers; here only air,
     * liquids and fire.
     */
    public boolean canBeReplaced() { return isAir() || owner instanceof LiquidBlock || owner instanceof BaseFireBlock; }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(this, level, pos); }
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit); }
    public MapColor getMapColor(LevelReader level, BlockPos pos) { return owner.defaultMapColor(); }
}
