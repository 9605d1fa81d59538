// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity;

import static net.minecraft.world.entity.MobCategory.*;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

// Kinds without a class here are anonymous subclasses of the nearest class the handlers test.
public final class EntityTypes {
    public static final EntityType<Player> PLAYER = register("player", null, MISC);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, MISC);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", ExperienceOrb::new, MISC);
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = register("area_effect_cloud", AreaEffectCloud::new, MISC);
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber", FishingHook::new, MISC);
    public static final EntityType<AbstractThrownPotion> SPLASH_POTION = register("splash_potion", (t, l) -> new AbstractThrownPotion(t, l) {}, MISC);
    public static final EntityType<ThrownEnderpearl> ENDER_PEARL = register("ender_pearl", ThrownEnderpearl::new, MISC);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, MISC);
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", ItemFrame::new, MISC);
    public static final EntityType<AbstractBoat> OAK_BOAT = register("oak_boat", (t, l) -> new AbstractBoat(t, l) {}, MISC);
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new, CREATURE);
    public static final EntityType<Cat> CAT = register("cat", Cat::new, CREATURE);
    public static final EntityType<Parrot> PARROT = register("parrot", Parrot::new, CREATURE);
    public static final EntityType<AbstractNautilus> NAUTILUS = register("nautilus", (t, l) -> new AbstractNautilus(t, l) {}, WATER_CREATURE);
    public static final EntityType<AbstractHorse> HORSE = register("horse", (t, l) -> new AbstractHorse(t, l) {}, CREATURE);
    /**
     * Each animal here eats a single item; Minecraft's pig also eats potatoes and beetroot, and
     * its chicken other seeds.
     */
    public static final EntityType<Animal> PIG = animal("pig", () -> Items.CARROT),
            CHICKEN = animal("chicken", () -> Items.WHEAT_SEEDS);
    public static final EntityType<AbstractVillager> VILLAGER = register("villager", (t, l) -> new AbstractVillager(t, l) {}, MISC);
    public static final EntityType<ZombieVillager> ZOMBIE_VILLAGER = register("zombie_villager", ZombieVillager::new, MONSTER);
    public static final EntityType<Raider> PILLAGER = register("pillager", (t, l) -> new Raider(t, l) {}, MONSTER);
    public static final EntityType<Mob> ENDERMITE = register("endermite", (t, l) -> new Mob(t, l) {}, MONSTER);

    private EntityTypes() {}

    private static EntityType<Animal> animal(String id, Supplier<Item> food) {
        return register(id, (t, l) -> new Animal(t, l) {
            @Override public boolean isFood(ItemStack stack) { return stack.is(food.get()); }
        }, CREATURE);
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType.EntityFactory<T> factory, MobCategory category) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(id), new EntityType<>(factory, category));
    }
}
