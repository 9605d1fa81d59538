// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public ItemStack getItemInHand(InteractionHand hand) { return inventory.getItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND); }
    public double blockInteractionRange() { return 4.5; }
    @Override public float getEyeHeight() { return 1.62f; }
    public void closeContainer() { containerMenu = null; }

    public void giveExperiencePoints(int amount) {
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = Math.clamp((long) totalExperience + amount, 0, Integer.MAX_VALUE);
        while (experienceProgress < 0) {
            float points = experienceProgress * getXpNeededForNextLevel();
            boolean hadLevel = experienceLevel > 0;
            giveExperienceLevels(-1);
            experienceProgress = hadLevel ? 1 + points / getXpNeededForNextLevel() : 0;
        }
        while (experienceProgress >= 1) {
            experienceProgress = (experienceProgress - 1) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0;
            totalExperience = 0;
        }
    }

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        inventory.save(output);
        output.putInt("XpLevel", experienceLevel);
        output.putFloat("XpP", experienceProgress);
        output.putInt("XpTotal", totalExperience);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.load(input);
        experienceLevel = input.getIntOr("XpLevel", 0);
        experienceProgress = input.getFloatOr("XpP", 0);
        totalExperience = input.getIntOr("XpTotal", 0);
    }
}
