/*
 * Drives the claim screens through a test Minecraft client joined as Alice to a real example
 * server, clicking labels, typing into fields and ticking the server so payloads go back and
 * forth. All tests share one server, one client and the home claim made at startup, and each test
 * begins with no screen open. Labels are found by rendering translation keys the way the screens
 * do. Drawing is checked through the client's record of what was drawn.
 */
package dev.telreren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimWelcomeStyle;
import dev.telreren.example.ExampleServer;
import dev.telreren.network.ClaimEntryTitlePayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The claim screens as a modded player (Alice, an operator) opens them, talking to the server through payloads. */
class ClaimClientScreensTest {
    @TempDir static Path dir;
    static ExampleServer example;
    static Minecraft mc;
    static ClaimManager manager;
    static ServerPlayer alice, bob;
    static ClaimEntry home;

    @BeforeAll
    static void start() {
        // The game directory is set before the client exists, so its terrain cache lands in the
        // temporary folder the map test checks.
        System.setProperty("minecraft.gameDir", dir.resolve("game").toString());
        example = ExampleServer.start(dir.resolve("world"));
        // Alice joins as the modded operator before the client instance is fetched; Bob serves as
        // a sharing target and a second claim owner.
        alice = example.join("Alice", true, true);
        mc = Minecraft.getInstance();
        bob = example.join("Bob", false, false);
        manager = ClaimManager.get(example.server());
        int x = alice.chunkPosition().x(), z = alice.chunkPosition().z();
        manager.claim(alice, x, z);
        home = manager.at(alice.level(), x, z);
    }

    @AfterAll
    static void stop() {
        example.stop();
    }

    @BeforeEach
    void closeScreen() {
        mc.gui.setScreen(null);
    }

    static void run(int ticks) {
        example.tick(ticks);
    }

    /** A label as the screens show it, with or without a language file. */
    static String t(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    static void click(String key, Object... args) {
        // On a miss the message lists the current screen's lines; two ticks then let the resulting
        // payloads arrive.
        assertTrue(mc.click(t(key, args)), () -> key + " not on " + mc.describeScreen());
        run(2);
    }

    static boolean shows(String key, Object... args) {
        // A substring match, so a label may appear inside a longer line.
        return mc.describeScreen().stream().anyMatch(line -> line.contains(t(key, args)));
    }

    static void openMap() {
        // The map is opened through its key binding, as a player would press it, not by setting
        // the screen.
        Arrays.stream(mc.options.keyMappings).filter(k -> k.getName().equals("key.better_claim.map"))
                .findFirst().orElseThrow().click();
        run(2);
        assertInstanceOf(ClaimMapScreen.class, mc.gui.screen());
    }

    static boolean terrainDrawn() {
        return mc.render().drawn().stream().anyMatch(d -> d.kind().equals("blit")
                && d.text().startsWith("better_claim:terrain/"));
    }

    @Test
    void mapClaimsDraggedChunksOverTheExploredTerrainKeptAcrossReconnects() throws IOException {
        openMap();
        assertTrue(terrainDrawn());
        // Dragging across the map marks chunks; the confirm button names 6, the count this drag
        // covers.
        mc.drag(400, 250, 430, 270, 0);
        run(3);
        click("better_claim.map.confirm_claim", 6);
        assertTrue(shows("better_claim.message.claimed"));
        click("better_claim.map.owner_player");
        // The owner toggle switches to server ownership, which Alice can choose as an operator.
        assertTrue(shows("better_claim.map.owner_server"));

        example.leave("Alice");
        run(2);
        // Leaving saves explored terrain as .bin.gz files under the game directory, and after
        // rejoining it is drawn again.
        try (var files = Files.walk(dir.resolve("game/better_claim/terrain"))) {
            assertTrue(files.anyMatch(f -> f.toString().endsWith(".bin.gz")));
        }
        alice = example.join("Alice", true, true);
        openMap();
        assertTrue(terrainDrawn());
    }

    @Test
    void areaSettingsRenameWelcomeSharingAndReset() {
        openMap();
        click("better_claim.map.settings");
        assertInstanceOf(ClaimAreasScreen.class, mc.gui.screen());
        // The row label is built from the area name or the unnamed fallback, the owner, dimension,
        // coordinates and a chunk count of 1.
        click("better_claim.areas.row", home.name.isBlank() ? t("better_claim.map.unnamed") : home.name, "Alice",
                home.dimension, home.x, home.z, 1);
        var shown = ((ClaimSettingsScreen) mc.gui.screen()).claim();
        mc.type(t("better_claim.settings.name"), "Home");
        click("better_claim.settings.rename");
        assertEquals("Home", manager.at(alice.level(), shown.x(), shown.z()).name);

        click("better_claim.welcome.open");
        mc.type("1", "Welcome home");
        click("better_claim.welcome.save");
        // The button reads off while the title is disabled; pressing it turns the title on, as the
        // assertions below check.
        click("better_claim.welcome.off");
        var area = manager.at(alice.level(), shown.x(), shown.z());
        assertEquals("Welcome home", area.entryTitle);
        assertTrue(area.entryTitleEnabled);
        click("better_claim.settings.back");

        click("better_claim.sharing.title");
        // Sixty ticks give the sharing screen time to list online players before Bob's name is
        // clicked.
        run(60);
        assertTrue(mc.click("Bob"));
        run(2);
        click("better_claim.sharing.invite");
        assertTrue(shows("better_claim.message.invite_sent"));
        click("better_claim.settings.back");

        click("better_claim.policy.rights");
        click("better_claim.policy.reset");
        click("better_claim.reset.confirm");
        assertInstanceOf(ClaimPolicyScreen.class, mc.gui.screen());
    }

    @Test
    void invitedModdedPlayerAcceptsInThePopUp() {
        // Bob claims a chunk six east of himself, so the invitation is for his own area.
        manager.claim(bob, bob.chunkPosition().x() + 6, bob.chunkPosition().z());
        var area = manager.at(bob.level(), bob.chunkPosition().x() + 6, bob.chunkPosition().z());
        assertEquals("invite_sent", manager.sharing().invite(bob, area, alice, ClaimRole.MEMBER, List.of()));
        run(2);
        assertInstanceOf(ClaimInvitationScreen.class, mc.gui.screen());
        click("better_claim.invitation.later");
        assertEquals(null, mc.gui.screen());
        // After 1200 ticks the put-off invitation is expected to open again.
        run(1200);
        assertInstanceOf(ClaimInvitationScreen.class, mc.gui.screen(), "put off, the invitation shows again");
        click("better_claim.invitation.accept");
        assertTrue(shows("better_claim.invitation.status.accepted"));
        assertTrue(manager.at(bob.level(), area.x, area.z).members.stream()
                .anyMatch(m -> m.id().equals(alice.getStringUUID())));
        // Once accepted, the pop-up closes by itself within 45 ticks.
        run(45);
        assertEquals(null, mc.gui.screen());
    }

    @Test
    void adminTurnsRentOnAndTheBankTakesADeposit() {
        example.run("Alice /telreren admin");
        run(2);
        assertInstanceOf(ClaimAdminScreen.class, mc.gui.screen());
        click("better_claim.admin.rent");
        // The rent tab shows off while rent is disabled; pressing it and saving changes the server
        // config, which stays on for later tests in this class.
        click("better_claim.admin.off");
        click("better_claim.admin.save");
        assertTrue(TelreRenConfig.RENT_ENABLED.get());
        mc.gui.setScreen(null);

        alice.giveExperienceLevels(30);
        openMap();
        click("better_claim.rent.bank_title");
        assertInstanceOf(ClaimRentScreen.class, mc.gui.screen());
        mc.type(t("better_claim.rent.amount"), "5");
        click("better_claim.rent.deposit");
        assertTrue(shows("better_claim.message.rent_deposited"));
        // The balance is read from the client's synced state, not the server, so this also checks
        // the reply payload.
        assertEquals(5, ClaimClientState.rent(dev.telreren.claim.ClaimRentType.CLAIMS).balance());
    }

    @Test
    void entryTitleFadesInAndOut() {
        TelreRenClient.receive(new ClaimEntryTitlePayload("Hello", "", ClaimWelcomeStyle.DEFAULT));
        run(5);
        // An alpha between 0 and 255 after 5 ticks shows a fade-in; it is full at 15 ticks, and by
        // 95 ticks the text is no longer drawn.
        assertTrue(titleAlpha() > 0 && titleAlpha() < 255);
        run(10);
        assertEquals(255, titleAlpha());
        run(80);
        assertEquals(-1, titleAlpha());
    }

    static int titleAlpha() {
        // The alpha is the top byte of the ARGB colour, for example 0x80FFFFFF >>> 24 gives 128;
        // -1 means Hello was not drawn.
        return mc.render().drawn().stream().filter(d -> d.kind().equals("text") && "Hello".equals(d.text()))
                .mapToInt(d -> d.color() >>> 24).findFirst().orElse(-1);
    }
}
