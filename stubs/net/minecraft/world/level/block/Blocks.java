// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block;

import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.piston.PistonBaseBlock;

public final class Blocks {
    /**
     * Blocks carry no properties here (no hardness, sound and so on), and some blocks with their
     * own class in Minecraft, such as TNT, are plain Block.
     */
    public static final Block AIR = register("air", new Block()), STONE = register("stone", new Block()), DIRT = register("dirt", new Block()),
            OAK_PLANKS = register("oak_planks", new Block()),
            OBSIDIAN = register("obsidian", new Block()), WATER = register("water", new LiquidBlock()), LAVA = register("lava", new LiquidBlock()),
            FIRE = register("fire", new FireBlock()), TNT = register("tnt", new Block()), FARMLAND = register("farmland", new FarmBlock()),
            WHEAT = register("wheat", new CropBlock()), SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock()),
            TURTLE_EGG = register("turtle_egg", new TurtleEggBlock()), PISTON = register("piston", new PistonBaseBlock()),
            CHEST = register("chest", new ChestBlock()), ENDER_CHEST = register("ender_chest", new EnderChestBlock()),
            BARREL = register("barrel", new BarrelBlock()), FURNACE = register("furnace", new AbstractFurnaceBlock() {}),
            HOPPER = register("hopper", new HopperBlock()), DISPENSER = register("dispenser", new DispenserBlock()),
            SHULKER_BOX = register("shulker_box", new ShulkerBoxBlock()), ANVIL = register("anvil", new AnvilBlock()),
            ENCHANTING_TABLE = register("enchanting_table", new EnchantingTableBlock()), BEACON = register("beacon", new BeaconBlock()),
            JUKEBOX = register("jukebox", new JukeboxBlock()), CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock()),
            OAK_DOOR = register("oak_door", new DoorBlock()), OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock()),
            OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock()), STONE_BUTTON = register("stone_button", new ButtonBlock()),
            LEVER = register("lever", new LeverBlock()), RED_BED = register("red_bed", new BedBlock()),
            OAK_SIGN = register("oak_sign", new StandingSignBlock()), CAMPFIRE = register("campfire", new CampfireBlock()),
            CANDLE = register("candle", new CandleBlock()), CANDLE_CAKE = register("candle_cake", new CandleCakeBlock());

    static {
        ((FireBlock) FIRE).setFlammable(OAK_PLANKS, 5, 20);
        ((FireBlock) FIRE).setFlammable(TNT, 15, 100);
        // Only planks and TNT burn here; Minecraft's fire bootstrap registers many more blocks.
        Objects.hash(Items.AIR); // the block items follow the blocks
    }

    private Blocks() {}

    private static Block register(String id, Block block) { return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id), block); }
}
