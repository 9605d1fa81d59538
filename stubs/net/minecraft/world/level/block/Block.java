// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

public class Block {
    private BlockState defaultState = BlockState.of(this, Map.of());

    public final BlockState defaultBlockState() { return defaultState; }
    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public Item asItem() { return Item.BY_BLOCK.getOrDefault(this, Items.AIR); }
    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath();
    }
    /**
     * Any block whose block entity is a MenuProvider gives it, unlike Minecraft, where the base
     * block returns null.
     */
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) { return level.getBlockEntity(pos) instanceof MenuProvider menu ? menu : null; }
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    /** A right click with the block's own behaviour: a block with a menu opens it. */
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        MenuProvider menu = state.getMenuProvider(level, pos);
        return menu != null && player.openMenu(menu).isPresent() ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
    /**
     * Picked by registry path with stone as fallback, unlike Minecraft, which takes the colour
     * from the block's properties.
     */
    public MapColor defaultMapColor() {
        return switch (BuiltInRegistries.BLOCK.getKey(this).getPath()) {
            case "air", "lever", "stone_button" -> MapColor.NONE;
            case "grass_block" -> MapColor.GRASS;
            case "dirt", "farmland" -> MapColor.DIRT;
            case "water" -> MapColor.WATER;
            case "lava", "fire", "tnt" -> MapColor.FIRE;
            case "wheat", "sweet_berry_bush" -> MapColor.PLANT;
            case "oak_planks", "chest", "barrel", "crafting_table" -> MapColor.WOOD;
            default -> MapColor.STONE;
        };
    }
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
