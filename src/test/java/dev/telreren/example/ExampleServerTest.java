package dev.telreren.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.network.Channel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod in the start: booted, players joining and leaving by typed lines, and a restart. */
class ExampleServerTest {
    @TempDir static Path dir;
    static ExampleServer example;

    @BeforeAll
    static void start() {
        example = ExampleServer.start(dir.resolve("world"));
    }

    @AfterAll
    static void stop() {
        if (example.server().isRunning()) example.stop();
    }

    static List<String> run(String line) {
        return example.run(line);
    }

    /** Runs the /telreren confirm line a quote printed. */
    static List<String> confirm(String name, List<String> quote) {
        String line = quote.stream().filter(l -> l.contains("/telreren confirm ")).findFirst().orElseThrow(() -> new AssertionError(quote));
        return run(name + " " + line.substring(line.indexOf("/telreren confirm ")));
    }

    static List<String> shown(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).toList();
    }

    @Test
    void theServerStartsWithTheMod() {
        assertTrue(Files.isRegularFile(dir.resolve("world/serverconfig/better_claim-server.toml")));
        assertTrue(example.server().getCommands().getDispatcher().getRoot().getChildren().stream()
                .anyMatch(node -> node.getName().equals("telreren")));
        assertTrue(Channel.names().contains(Identifier.fromNamespaceAndPath("better_claim", "main")));
        assertThrows(IllegalStateException.class, () -> ClaimAddonRegistry.register(new ClaimAddonSetting(
                Identifier.fromNamespaceAndPath("late_addon", "glide"), ClaimAddonSetting.Kind.RULE,
                ClaimAddonSetting.Category.ADDONS, ClaimAddonSetting.Text.of("Late"), ClaimAddonSetting.Text.of(""),
                true, true)), "addons register before the server starts");
    }

    @Test
    void aPlayerJoinsIsGivenWhatWaitedAndLeaves() {
        run("join Alice mod op");
        run("join Carol");
        assertEquals(List.of(), shown(confirm("Alice", run("Alice /telreren claim")), "!"));
        List<String> invited = shown(run("Alice /telreren area here invite Carol member"), "Carol chat: ");
        assertFalse(invited.isEmpty());
        List<String> menu = run("Carol /telreren");
        assertTrue(menu.getFirst().startsWith("Carol dialog: == "), menu.toString());
        assertTrue(shown(run("Carol dialog " + menu.getLast().substring(menu.getLast().indexOf('[') + 1, menu.getLast().length() - 1)),
                "!").isEmpty(), "the last button of the menu is pressed");

        run("leave Carol");
        assertNull(example.player("Carol"));
        String invitation = invited.getFirst().substring(0, invited.getFirst().indexOf(" for "));
        assertTrue(run("join Carol").stream().anyMatch(l -> l.startsWith(invitation)), "the invitation is sent again");
        run("leave Alice");
        assertNull(example.player("Alice"));
        assertNotNull(example.player("Carol"));
        run("leave Carol");
    }

    @Test
    void aStopAndStartKeepAClaimAndResumeItsLoader() {
        ServerPlayer bob = example.join("Bob", false, false);
        bob.teleportTo(example.server().overworld(), 40 * 16 + 8, 64, 40 * 16 + 8, 0, 0);
        bob.giveExperienceLevels(30);
        confirm("Bob", run("Bob /telreren claim"));
        assertEquals(List.of(), shown(confirm("Bob", run("Bob /telreren loader on")), "!"));
        String owner = bob.getStringUUID();

        example.restart();
        assertNull(example.player("Bob"));
        ClaimEntry claim = ClaimManager.get(example.server()).at(example.server().overworld(), 40, 40);
        assertEquals(owner, claim.owner);
        assertTrue(claim.forceLoaded);
        example.tick(3);
        assertNotNull(example.server().overworld().getChunkSource().chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(40, 40)),
                "the loader keeps its chunk loaded with nobody online");
    }
}
