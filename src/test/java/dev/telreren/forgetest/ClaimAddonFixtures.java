package dev.telreren.forgetest;

import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;

import net.minecraft.resources.Identifier;

/** Plays another mod that adds a claim permission while mods are constructed (TelreRen calls it when asked to). */
public final class ClaimAddonFixtures {
    public static final ClaimAddonSetting GLIDE = new ClaimAddonSetting(
            Identifier.fromNamespaceAndPath("addon_fixture", "glide"), ClaimAddonSetting.Kind.PERMISSION,
            ClaimAddonSetting.Category.ADDONS, ClaimAddonSetting.Text.of("Glide"),
            ClaimAddonSetting.Text.of("Gliding over the area"), false, true);

    private ClaimAddonFixtures() {}

    public static void register() {
        ClaimAddonRegistry.register(GLIDE);
    }
}
