// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private BlockState defaultState = BlockState.of(this, Map.of());

    public final BlockState defaultBlockState() { return defaultState; }
    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public Item asItem() { return Item.BY_BLOCK.getOrDefault(this, Items.AIR); }
    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath();
    }
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) { return level.getBlockEntity(pos) instanceof MenuProvider menu ? menu : null; }
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
