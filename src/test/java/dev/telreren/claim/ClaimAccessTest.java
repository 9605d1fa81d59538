/*
 * Drives the claim access rules through a running example server: the addon setting is registered
 * first, five players join, the owner claims the chunk he stands in and makes one player a member.
 * Each test asks ClaimAccessApi or the manager about one block of that claim, changes rights,
 * policy or server rules through the manager, and checks the answers. Server, players and claim
 * are static and shared, so area changes a test does not undo remain for the tests after it;
 * server rule changes are reset in a finally block.
 */
package dev.telreren.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.api.v1.ClaimAccessResult;
import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.api.v1.ClaimView;
import dev.telreren.example.ExampleServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Who may do what in a claim, as the protections ask it, and what addon mods see of claims. */
class ClaimAccessTest {
    /**
     * An addon permission; its two trailing flags give the role defaults the addon test expects, a
     * visitor denied and a member allowed.
     */
    static final ClaimAddonSetting GLIDE = new ClaimAddonSetting(
            Identifier.fromNamespaceAndPath("addon_fixture", "glide"), ClaimAddonSetting.Kind.PERMISSION,
            ClaimAddonSetting.Category.ADDONS, ClaimAddonSetting.Text.of("Glide"),
            ClaimAddonSetting.Text.of("Gliding over the area"), false, true);

    /**
     * Static, so JUnit makes one directory for the whole class, holding the world of the one
     * server every test shares.
     */
    @TempDir
    static Path dir;
    static ExampleServer example;
    static ClaimManager manager;
    static ServerPlayer owner, member, visitor, friend, admin;
    static ClaimEntry claim;

    @BeforeAll
    static void start() {
        // Another mod registers its setting while mods are constructed, before the server starts.
        ClaimAddonRegistry.register(GLIDE);
        example = ExampleServer.start(dir.resolve("world"));
        owner = example.join("Owner", false, false);
        member = example.join("Member", false, false);
        visitor = example.join("Visitor", false, false);
        friend = example.join("Friend", false, false);
        // Admin is the only player joined with the last flag true, and the one whose server rule
        // changes succeed below where the owner's is refused.
        admin = example.join("Admin", false, true);
        manager = ClaimManager.get(example.server());
        // The claim is read back by chunk, and the assertion fails the setup if claiming didn't
        // take.
        manager.claim(owner, owner.chunkPosition().x(), owner.chunkPosition().z());
        claim = manager.at(owner.level(), owner.chunkPosition().x(), owner.chunkPosition().z());
        assertNotNull(claim);
        // Visitor and friend get no role, so they are asked as visitors.
        manager.trust(owner, claim, member, ClaimRole.MEMBER);
    }

    @AfterAll
    static void stop() {
        example.stop();
    }

    /**
     * A block at offset 3,3 inside the claimed chunk at height 64; for chunk (2,-1) that is block
     * (35, 64, -13).
     */
    static BlockPos pos() {
        return new BlockPos(claim.x * 16 + 3, 64, claim.z * 16 + 3);
    }

    static boolean may(ServerPlayer player, ClaimPermission permission) {
        return ClaimAccessApi.may(player, owner.level(), pos(), permission);
    }

    @Test
    void rolesFollowTheBaseRightsOfTheArea() {
        assertTrue(may(owner, ClaimPermission.BREAK));
        assertTrue(may(member, ClaimPermission.BREAK));
        assertTrue(may(member, ClaimPermission.CHESTS));
        assertFalse(may(member, ClaimPermission.FAKE_PLAYERS));
        assertFalse(may(visitor, ClaimPermission.BREAK));
        assertFalse(may(visitor, ClaimPermission.DOORS));
        assertTrue(may(visitor, ClaimPermission.ENTER));

        // Neither change is undone, so later tests see visitors with doors and members without
        // chests.
        manager.setRight(owner, claim, ClaimRole.VISITOR, ClaimPermission.DOORS, true);
        manager.setRight(owner, claim, ClaimRole.MEMBER, ClaimPermission.CHESTS, false);
        assertTrue(may(visitor, ClaimPermission.DOORS));
        assertTrue(may(visitor, ClaimPermission.TRAPDOORS), "a right covers the rights that fall back to it");
        assertFalse(may(visitor, ClaimPermission.INTERACT));
        assertFalse(may(member, ClaimPermission.CHESTS));
        assertTrue(may(member, ClaimPermission.BARRELS));
        assertTrue(may(owner, ClaimPermission.CHESTS));
    }

    @Test
    void personalRightsBeatGroupsAndADenyingGroupBeatsAnAllowingOne() {
        String builders = "builders", guests = "guests";
        // Builders allow break and guests deny it; visitor is in builders only, friend in both
        // with a personal harvest right.
        ClaimPolicy policy = claim.policy
                .withGroup(new ClaimPolicy.Group(builders, "Builders", Map.of("break", true)))
                .withGroup(new ClaimPolicy.Group(guests, "Guests", Map.of("break", false)))
                .withPerson(new ClaimPolicy.Person(visitor.getStringUUID(), "Visitor", List.of(builders), Map.of()))
                .withPerson(new ClaimPolicy.Person(friend.getStringUUID(), "Friend", List.of(builders, guests),
                        Map.of("harvest", true)));
        manager.policy(claim, policy);

        assertTrue(may(visitor, ClaimPermission.BREAK));
        assertTrue(may(visitor, ClaimPermission.TRAMPLE), "group rights cover the rights that fall back to them");
        assertFalse(may(visitor, ClaimPermission.PLACE));
        // Friend is in both groups, and the denying one wins.
        assertFalse(may(friend, ClaimPermission.BREAK));
        // Friend's own harvest right holds while his groups disagree on break.
        assertTrue(may(friend, ClaimPermission.HARVEST));
        // The two people are removed again, but both groups stay in the policy.
        manager.policy(claim, claim.policy.withoutPerson(visitor.getStringUUID()).withoutPerson(friend.getStringUUID()));
        assertFalse(may(visitor, ClaimPermission.BREAK));
    }

    @Test
    void serverRulesOverrideTheAreaRulesAndRights() {
        // Fire spread is off in the area until its own rule turns it on; the DENY server mode with
        // default false then overrides that rule.
        assertFalse(manager.rule(owner.level(), pos(), ClaimRule.FIRE_SPREAD));
        manager.policy(claim, claim.policy.rule(ClaimRule.FIRE_SPREAD.key(), true));
        assertTrue(manager.rule(owner.level(), pos(), ClaimRule.FIRE_SPREAD));
        assertFalse(manager.setServerRule(owner, ClaimRule.FIRE_SPREAD,
                new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY)), "only operators set server rules");
        assertTrue(manager.setServerRule(admin, ClaimRule.FIRE_SPREAD,
                new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY)));
        assertFalse(manager.rule(owner.level(), pos(), ClaimRule.FIRE_SPREAD));

        // ALLOW on interact reaches visitors' levers, DENY on break reaches the member's harvest,
        // and the owner keeps break anyway.
        manager.setServerPermission(admin, ClaimPermission.INTERACT, ClaimServerRules.Mode.ALLOW);
        manager.setServerPermission(admin, ClaimPermission.BREAK, ClaimServerRules.Mode.DENY);
        try {
            assertTrue(may(visitor, ClaimPermission.LEVERS), "a server mode covers the rights that fall back to it");
            assertFalse(may(member, ClaimPermission.HARVEST));
            assertTrue(may(owner, ClaimPermission.BREAK), "owners keep their rights");
            // Setting a right the server denies returns the rule_locked message text.
            assertEquals(Component.translatable("better_claim.message.rule_locked").getString(), manager.setRight(
                    owner, claim, ClaimRole.VISITOR, ClaimPermission.BREAK, true).getString());
        } finally {
            // Reset in finally so a failed assertion leaves no server modes for later tests;
            // afterwards the area's own fire rule applies again.
            manager.resetServerRules(admin);
        }
        assertFalse(may(visitor, ClaimPermission.LEVERS));
        assertTrue(manager.rule(owner.level(), pos(), ClaimRule.FIRE_SPREAD));
    }

    @Test
    void addonSettingsAreRegisteredBeforeTheServerStartsOnly() {
        ClaimAddonSetting glide = GLIDE;
        assertSame(glide, ClaimAddonRegistry.get(glide.key()));
        assertTrue(ClaimAddonRegistry.definitions().contains(glide));
        // Registering after the server has started throws, and the refused setting is not kept.
        assertThrows(IllegalStateException.class, () -> ClaimAddonRegistry.register(new ClaimAddonSetting(
                Identifier.fromNamespaceAndPath("addon_fixture", "late"), ClaimAddonSetting.Kind.RULE,
                ClaimAddonSetting.Category.ADDONS, ClaimAddonSetting.Text.of("Late"), ClaimAddonSetting.Text.of(""),
                true, true)));
        assertNull(ClaimAddonRegistry.get("addon_fixture:late"));
        assertThrows(IllegalArgumentException.class, () -> ClaimAddonSetting.Text.of("x".repeat(257)),
                "a text the settings' sync can't write is refused");

        // Visitor and member get the addon's role defaults, reported as ROLE_DEFAULT; asking the
        // permission as a RULE gives WRONG_KIND.
        ClaimAccessResult guest = ClaimAccessApi.addonAccess(visitor, owner.level(), pos(), glide.id(),
                ClaimAddonSetting.Kind.PERMISSION);
        assertEquals(new ClaimAccessResult(false, ClaimAccessResult.Reason.ROLE_DEFAULT), guest);
        assertEquals(new ClaimAccessResult(true, ClaimAccessResult.Reason.ROLE_DEFAULT), ClaimAccessApi.addonAccess(
                member, owner.level(), pos(), glide.id(), ClaimAddonSetting.Kind.PERMISSION));
        assertEquals(ClaimAccessResult.Reason.WRONG_KIND, ClaimAccessApi.addonAccess(visitor, owner.level(), pos(),
                glide.id(), ClaimAddonSetting.Kind.RULE).reason());
    }

    @Test
    void changeListenersHearOfClaimsAndUnclaims() {
        List<String> heard = new ArrayList<>();
        ClaimAccessApi.ChangeListener listener = (change, views) -> {
            for (ClaimView view : views) heard.add(change + " " + view.x() + "," + view.z() + " " + view.owner());
        };
        ClaimAccessApi.addChangeListener(listener);
        try {
            // Three chunks east of the shared claim, claimed and released again within this test.
            int x = claim.x + 3, z = claim.z;
            manager.claim(owner, x, z);
            manager.unclaim(owner, x, z);
            // Events arrive in call order, one per chunk, with the owner's UUID as owner.
            assertEquals(List.of("CREATED " + x + "," + z + " " + owner.getStringUUID(),
                    "REMOVED " + x + "," + z + " " + owner.getStringUUID()), heard);
        } finally {
            // Removed in finally so the listener hears nothing from later tests.
            ClaimAccessApi.removeChangeListener(listener);
        }
    }
}
