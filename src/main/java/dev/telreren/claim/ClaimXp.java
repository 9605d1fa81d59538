package dev.telreren.claim;

import net.minecraft.world.entity.player.Player;

/** A player's experience as raw points (levels and the bar together), for payments and refunds. */
public final class ClaimXp {
    private ClaimXp() {}

    public static int balance(Player player) {
        long points = Math.round(player.experienceProgress * player.getXpNeededForNextLevel());
        for (int level = 0; level < player.experienceLevel; level++) points += needed(level);
        return (int) Math.min(Integer.MAX_VALUE, points);
    }

    /** Takes the points if the player has them all. */
    public static boolean spend(Player player, int amount) {
        int balance = balance(player);
        if (amount < 0 || balance < amount) return false;
        set(player, balance - amount);
        player.totalExperience = Math.max(0, player.totalExperience - amount);
        return true;
    }

    public static void credit(Player player, int amount) {
        set(player, Math.min(Integer.MAX_VALUE, (long) balance(player) + amount));
        player.totalExperience = (int) Math.min(Integer.MAX_VALUE, (long) player.totalExperience + amount);
    }

    // Exact level and bar for a total; changing the level also makes the server send the new experience.
    private static void set(Player player, long points) {
        int level = 0;
        while (points >= needed(level)) points -= needed(level++);
        player.giveExperienceLevels(level - player.experienceLevel);
        player.experienceProgress = (float) points / player.getXpNeededForNextLevel();
    }

    // Points from one level to the next (Player.getXpNeededForNextLevel at that level).
    private static int needed(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }
}
