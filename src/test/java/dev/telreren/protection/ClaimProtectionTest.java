/*
 * Drives one ExampleServer, shared by every test in the class, through typed lines and checks how
 * claims are protected. It covers a visitor's, member's, owner's and operator's block, item,
 * entity and movement actions inside the owner's two chunks, and the area rules for explosions,
 * fire, fluids, pistons, mob griefing, spawning and delayed pvp. It also covers the welcome shown
 * on entry. start claims the chunks and trusts the member once, and all tests build on that state.
 * Some tests reset the rights, config values and server rules they change; others leave them set.
 */
package dev.telreren.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.example.ExampleServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Claims protected through the host's events, each job driven by typed lines of the start. */
class ClaimProtectionTest {
    /**
     * Static, so the world directory lasts for the whole class, matching the server that is
     * started once in the static start method.
     */
    @TempDir
    static Path dir;
    static ExampleServer example;
    static ClaimManager manager;
    /**
     * Kept for direct manager calls. Visitor and Member are reached only by name, through typed
     * lines or example.player.
     */
    static ServerPlayer owner, neighbour, admin;
    /**
     * claim is the entry found at chunk 2,0. Rules set on it also govern blocks in chunk 2,1 (z
     * 16-31), so it stands for the owner's whole area. next is the neighbour's entry at chunk 3,0.
     */
    static ClaimEntry claim, next;

    // Owner's area: chunks 2,0 and 2,1 (x 32-47, z 0-31); Neighbour's claim: chunk 3,0 (x 48-63).
    @BeforeAll
    static void start() {
        example = ExampleServer.start(dir.resolve("world"));
        // The third argument is true only for Admin, whom the first test treats as an operator who
        // may bypass claims.
        owner = example.join("Owner", false, false);
        neighbour = example.join("Neighbour", false, false);
        example.join("Visitor", false, false);
        example.join("Member", false, false);
        admin = example.join("Admin", false, true);
        manager = ClaimManager.get(example.server());
        // claim and at take chunk coordinates, not block coordinates: chunk 2 spans blocks x
        // 32-47.
        manager.claim(owner, 2, 0);
        manager.claim(owner, 2, 1);
        manager.claim(neighbour, 3, 0);
        claim = manager.at(owner.level(), 2, 0);
        next = manager.at(owner.level(), 3, 0);
        // Only Member is trusted. The other joined players keep the visitor role in the owner's
        // area.
        manager.trust(owner, claim, example.player("Member"), ClaimRole.MEMBER);
        // Sets the title and subtitle that the welcome test expects on entry.
        manager.setEntryTitle(owner, claim, true, "Owner's Keep", "Wipe your feet");
    }

    @AfterAll
    static void stop() {
        example.stop();
    }

    /**
     * Feeds the lines to example.run in order and concatenates every output line. Tests can then
     * check whole sequences or search for single results.
     */
    static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(example.run(line));
        return out;
    }

    /**
     * Hands the manager the policy that rule(key, allowed) returns for the area's current policy,
     * so each change goes through the manager.
     */
    static void rule(ClaimEntry area, ClaimRule rule, boolean allowed) {
        manager.policy(area, area.policy.rule(rule.key(), allowed));
    }

    @Test
    void visitorsAreRefusedAndToldWhileMembersOwnersAndBypassingOperatorsMay() {
        // Places stone, a chest and a door at x 34-36, z 3, in chunk 2,0, and spawns a pig and a
        // wolf. The owner then drops a diamond, which Member picks up later in this test because
        // the visitor's pickup is refused first.
        run("setblock 34 64 3 minecraft:stone", "setblock 35 64 3 minecraft:chest", "setblock 36 64 3 minecraft:oak_door",
                "spawn pig 37 64 3 spawn_item_use", "spawn wolf 38 64 3 spawn_item_use", "Owner move 36 64 5", "Owner hold minecraft:bone",
                "Owner interact wolf", "Owner hold minecraft:diamond", "Owner drop");
        // With pickup and drop denied for visitors, those two actions join the refused list below.
        manager.setRight(owner, claim, ClaimRole.VISITOR, ClaimPermission.ITEM_PICKUP, false);
        manager.setRight(owner, claim, ClaimRole.VISITOR, ClaimPermission.ITEM_DROP, false);
        List<String> refused = run("Visitor move 36 64 6", "Visitor break 34 64 3", "wait 1", "Visitor place 34 64 5 minecraft:dirt",
                "wait 1", "Visitor hold minecraft:air", "Visitor use 35 64 3", "wait 1", "Visitor use 36 64 3", "wait 1", "Visitor attack pig", "wait 1",
                "Visitor attack wolf", "Visitor pickup item", "Visitor hold minecraft:emerald 3", "Visitor drop 1");
        // Each expected result must appear somewhere in the output. A refused attack leaves health
        // at 20.0, and a refused pickup leaves the hand empty.
        for (String line : List.of("Visitor move 36 64 6: done", "Visitor break 34 64 3: refused", "Visitor place 34 64 5 minecraft:dirt: refused",
                "Visitor use 35 64 3: refused", "Visitor use 36 64 3: refused", "Visitor attack pig: refused, health 20.0",
                "Visitor attack wolf: refused, health 20.0", "Visitor pickup item: refused, holding 0 minecraft:air, xp 0",
                "Visitor drop 1: refused, holding 3 minecraft:emerald"))
            assertTrue(refused.contains(line), line + " in " + refused);
        // Eight actions are listed as refused above, yet exactly six action-bar notices are
        // expected, so not every refusal sends one.
        assertEquals(6, refused.stream().filter(l -> l.startsWith("Visitor actionbar: ")).count(), refused.toString());
        run("setblock 33 64 8 minecraft:farmland");
        // Keeps only lines containing " 8: ", which leaves the four action results and drops
        // notices and other output.
        assertEquals(List.of("Visitor trample 33 64 8: refused", "Visitor pearl 36 64 8: refused", "Member trample 33 64 8: done",
                "Member pearl 36 64 8: done"), run("Visitor trample 33 64 8", "Visitor pearl 36 64 8", "Member trample 33 64 8",
                "Member pearl 36 64 8").stream().filter(l -> l.contains(" 8: ")).toList());

        // Member is trusted, Owner owns the area and Admin bypasses, so all of these are expected
        // to be done, with no notice.
        List<String> allowed = run("Member move 36 64 6", "Member break 34 64 3", "Member place 34 64 5 minecraft:dirt", "Member hold minecraft:air", "Member use 35 64 3",
                "Member use 36 64 3", "Member attack pig", "Member pickup item", "Owner break 34 64 5", "Admin move 36 64 6",
                "Admin place 34 64 3 minecraft:stone", "Admin attack wolf");
        // An allowed attack takes health from 20.0 to 19.0.
        for (String line : List.of("Member break 34 64 3: done", "Member place 34 64 5 minecraft:dirt: done", "Member use 35 64 3: done, menu open",
                "Member use 36 64 3: done", "Member attack pig: done, health 19.0", "Member pickup item: done, holding 1 minecraft:diamond, xp 0",
                "Owner break 34 64 5: done", "Admin place 34 64 3 minecraft:stone: done", "Admin attack wolf: done, health 19.0"))
            assertTrue(allowed.contains(line), line + " in " + allowed);
        assertTrue(allowed.stream().noneMatch(l -> l.contains("actionbar")), allowed.toString());
        // Member's chest menu is still open from the use above. Revoking the chests right is
        // expected to close it at once.
        manager.setRight(owner, claim, ClaimRole.MEMBER, ClaimPermission.CHESTS, false);
        assertEquals(null, example.player("Member").containerMenu, "a chest's menu closes with the right to use it");
        manager.setRight(owner, claim, ClaimRole.MEMBER, ClaimPermission.CHESTS, true);

        manager.setRight(owner, claim, ClaimRole.VISITOR, ClaimPermission.DOORS, true);
        // The exact two-line result shows no refusal and no notice.
        assertEquals(List.of("Visitor hold minecraft:air: done", "Visitor use 36 64 3: done"), run("Visitor hold minecraft:air", "Visitor use 36 64 3"),
                "empty-handed, a door is used, not placed against");
        manager.setRight(owner, claim, ClaimRole.VISITOR, ClaimPermission.DOORS, false);
        manager.setRight(owner, claim, ClaimRole.VISITOR, ClaimPermission.CHESTS, true);
        assertEquals(List.of("Visitor hold minecraft:dirt: done", "Visitor use 35 64 3: done, menu open"),
                run("Visitor hold minecraft:dirt", "Visitor use 35 64 3"), "holding a block, a chest is opened, not placed against");
        manager.setRight(owner, claim, ClaimRole.VISITOR, ClaimPermission.CHESTS, false);
        // The finally block restores bypass, because the config is shared with every later test.
        TelreRenConfig.ADMIN_BYPASS.set(false);
        try {
            assertTrue(run("Admin break 34 64 3").contains("Admin break 34 64 3: refused"), "no bypass: an operator is a visitor");
        } finally {
            TelreRenConfig.ADMIN_BYPASS.set(true);
        }
    }

    @Test
    void areaRulesDecideWhatHappensWithoutAPlayer() {
        // Paired setups at x 40-42 inside the owner's chunk 2,1 and at x 8-10 in unclaimed chunk
        // 0,1. Lava at x 31 lies in unclaimed chunk 1, next to water at x 32 in the claim. The
        // lava and water at x 20-21 are both unclaimed.
        run("setblock 40 64 20 minecraft:stone", "setblock 8 64 20 minecraft:stone", "setblock 40 70 20 minecraft:oak_planks",
                "setblock 8 70 20 minecraft:oak_planks", "setblock 42 64 22 minecraft:stone", "setblock 10 64 22 minecraft:stone",
                "spawn pig 40 65 21 spawn_item_use", "spawn pig 8 65 21 spawn_item_use", "setblock 31 64 25 minecraft:lava",
                "setblock 32 64 25 minecraft:water", "setblock 20 64 26 minecraft:lava", "setblock 21 64 26 minecraft:water");
        // A power-1 explosion inside the area breaks and hurts nothing. The same explosion outside
        // breaks one block and hurts the pig.
        assertEquals(List.of("explode 40 64 20 1: 0 blocks broken, 0 hurt"), run("explode 40 64 20 1"));
        assertEquals(List.of("explode 8 64 20 1: 1 blocks broken, 1 hurt"), run("explode 8 64 20 1"));
        assertEquals(List.of("fire 40 71 20: 0 caught fire, 0 burnt"), run("fire 40 71 20"));
        assertTrue(!run("fire 8 71 20").contains("fire 8 71 20: 0 caught fire, 0 burnt"));
        // Fluid flowing east from x 31 crosses into the claim and is refused. The 20 to 21 flow
        // stays on unclaimed ground and is done.
        assertEquals(List.of("flow 31 64 25 east: refused", "flow 20 64 26 east: done"), run("flow 31 64 25 east", "flow 20 64 26 east"));
        assertEquals(List.of("grief pillager 42 64 22: refused", "grief pillager 10 64 22: done"),
                run("grief pillager 42 64 22", "grief pillager 10 64 22"));

        rule(claim, ClaimRule.EXPLOSION_BLOCKS, true);
        rule(claim, ClaimRule.FLUID_CROSSING, true);
        rule(claim, ClaimRule.MOB_GRIEFING, true);
        rule(claim, ClaimRule.NATURAL_HOSTILE, false);
        // With block explosions allowed the blast breaks a block but still hurts 0. Natural
        // pillager spawns in the area are refused, while spawns by command, or at x 12 outside,
        // are done.
        assertEquals(List.of("explode 40 64 20 1: 1 blocks broken, 0 hurt", "flow 31 64 25 east: done", "grief pillager 42 64 22: done",
                "spawn pillager 44 64 24: refused", "spawn pillager 44 64 24 command: done", "spawn pillager 12 64 24: done"),
                run("explode 40 64 20 1", "flow 31 64 25 east", "grief pillager 42 64 22", "spawn pillager 44 64 24",
                        "spawn pillager 44 64 24 command", "spawn pillager 12 64 24"));

        rule(claim, ClaimRule.FIRE_SPREAD, true);
        // setServerRule returns true for the admin. A DENY setting then outranks the area's own
        // allow.
        assertTrue(manager.setServerRule(admin, ClaimRule.FIRE_SPREAD, new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY)));
        assertTrue(manager.setServerRule(admin, ClaimRule.MOB_GRIEFING, new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY)));
        try {
            // Puts the stone back, because the earlier allowed grief at this spot was done.
            run("setblock 42 64 22 minecraft:stone");
            assertEquals(List.of("fire 40 71 20: 0 caught fire, 0 burnt", "grief pillager 42 64 22: refused"),
                    run("fire 40 71 20", "grief pillager 42 64 22"), "a server rule fixed by an admin overrides the area's");
        } finally {
            // Server rules are shared, so they are reset even if an assertion fails.
            manager.resetServerRules(admin);
        }
        assertTrue(!run("fire 40 71 20").contains("fire 40 71 20: 0 caught fire, 0 burnt"), "the area allows it again");
    }

    @Test
    void pistonsCrossOnlyWithinOneAreaOrWhereBothSidesAllow() {
        // A piston at 46 pushes the stone at x 47 into x 48, the neighbour's chunk 3,0. A piston
        // at 47 64 15 pushes south into chunk 2,1, which stays in the same area. A piston at 30
        // pushes unclaimed x 31 into the claim at x 32.
        run("setblock 47 64 8 minecraft:stone", "setblock 47 64 16 minecraft:stone", "setblock 31 64 4 minecraft:stone");
        assertEquals(List.of("piston 46 64 8 east: refused", "piston 47 64 15 south: done", "piston 30 64 4 east: refused"),
                run("piston 46 64 8 east", "piston 47 64 15 south", "piston 30 64 4 east"), "into a neighbour, within one area, into a claim");
        rule(claim, ClaimRule.PISTON_CROSSING, true);
        // Crossing needs the rule on both sides, so allowing it on the owner's side alone is not
        // enough.
        assertEquals(List.of("piston 46 64 8 east: refused"), run("piston 46 64 8 east"), "the neighbour's side still denies");
        rule(next, ClaimRule.PISTON_CROSSING, true);
        assertEquals(List.of("piston 46 64 8 east: done"), run("piston 46 64 8 east"));
    }

    @Test
    void pvpFollowsTheAreaRuleOnceTheOwnersChangeIsDue() {
        // Set to 3 and never reset. The waits below total 2 and then 4, which straddle that delay.
        TelreRenConfig.PVP_DELAY.set(3);
        // Both players stand at 40 64 28, inside the owner's chunk 2,1.
        run("Owner move 40 64 28", "Neighbour move 41 64 28");
        assertTrue(run("Neighbour attack Owner").contains("Neighbour attack Owner: refused, health 20.0"));
        rule(claim, ClaimRule.PVP, true);
        assertTrue(run("wait 2", "Neighbour attack Owner").contains("Neighbour attack Owner: refused, health 20.0"), "not yet due");
        assertTrue(run("wait 2", "Neighbour attack Owner").contains("Neighbour attack Owner: done, health 19.0"));
        // A server DENY takes effect with no delay, so health stays at 19.0.
        assertTrue(manager.setServerRule(admin, ClaimRule.PVP, new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY)));
        assertTrue(run("Neighbour attack Owner").contains("Neighbour attack Owner: refused, health 19.0"), "fixed at once");
        manager.resetServerRules(admin);
        // Leaves both players at chunk 0,0, which is unclaimed.
        run("Owner move 0 64 0", "Neighbour move 1 64 0");
    }

    @Test
    void enteringAnAreaShowsItsWelcomeOnceAsTitlesOrThroughTheModsOverlay() {
        // Starts the visitor in unclaimed chunk 1,1.
        run("Visitor move 20 64 20");
        // The exact list shows the subtitle line, then the title line, then the move result.
        assertEquals(List.of("Visitor subtitle: Wipe your feet", "Visitor title: Owner's Keep", "Visitor move 36 64 20: done"),
                run("Visitor move 36 64 20"));
        assertEquals(List.of("Visitor move 36 64 24: done"), run("Visitor move 36 64 24"), "within the area");
        assertTrue(run("Visitor move 20 64 20", "Visitor move 36 64 4").contains("Visitor title: Owner's Keep"), "re-entering");
        manager.setRight(owner, claim, ClaimRole.VISITOR, ClaimPermission.ENTER, false);
        // Without the right to enter, the move is refused and the visitor is put back at the
        // position before it.
        assertEquals(List.of("Visitor move 20 64 20: done", "Visitor move 36 64 4: refused, back at 20 64 20"),
                run("Visitor move 20 64 20", "Visitor move 36 64 4"), "no right to enter");
        manager.setRight(owner, claim, ClaimRole.VISITOR, ClaimPermission.ENTER, true);

        // Guest joins with the second flag true. The welcome is then checked among the texts the
        // client reports as drawn, not as title lines.
        example.join("Guest", true, false);
        run("Guest move 20 64 20", "Guest move 36 64 20");
        List<String> drawn = Minecraft.getInstance().render().drawn().stream().map(d -> d.text()).toList();
        assertTrue(drawn.contains("Owner's Keep") && drawn.contains("Wipe your feet"), drawn.toString());
    }
}
