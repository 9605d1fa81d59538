// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.putIfAbsent(block, this);
    }

    public Block getBlock() { return block; }
    @Override public String getDescriptionId() { return block.getDescriptionId(); }
}
