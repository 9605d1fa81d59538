/*
 * Boots one server with the mod into a temporary world for the whole class and drives it through
 * typed lines, each returning the output lines it produced. The start test checks three things the
 * mod adds: its server config file, a telreren command root and a better_claim:main channel. The
 * join test chains lines in order: Alice claims and confirms, invites Carol, and Carol opens her
 * menu and presses its last button. Carol then leaves and rejoins, and the invitation is sent
 * again. Both tests share the one server, and the join test ends with both its players gone.
 */
package dev.telreren.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraftforge.network.Channel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod in the start: booted, and players joining and leaving by typed lines. */
class ExampleServerTest {
    @TempDir static Path dir;
    static ExampleServer example;

    @BeforeAll
    static void start() {
        example = ExampleServer.start(dir.resolve("world"));
    }

    @AfterAll
    static void stop() {
        // Skips stop when the server is no longer running, so an already stopped server is not
        // stopped twice.
        if (example.server().isRunning()) example.stop();
    }

    static List<String> run(String line) {
        return example.run(line);
    }

    /** Runs the /telreren confirm line a quote printed. */
    static List<String> confirm(String name, List<String> quote) {
        // The confirm command sits inside a longer line, so the first line naming it is taken. A
        // quote without one fails the test, with the whole quote as the message.
        String line = quote.stream().filter(l -> l.contains("/telreren confirm ")).findFirst().orElseThrow(() -> new AssertionError(quote));
        // Everything before '/telreren confirm ' is cut off and the player's name is put in front,
        // so "Alice" with "run /telreren confirm abc" becomes "Alice /telreren confirm abc".
        return run(name + " " + line.substring(line.indexOf("/telreren confirm ")));
    }

    static List<String> shown(List<String> lines, String prefix) {
        // The tests pass "!" to pick out lines they expect to be absent after a step that should
        // succeed.
        return lines.stream().filter(l -> l.startsWith(prefix)).toList();
    }

    @Test
    void theServerStartsWithTheMod() {
        assertTrue(Files.isRegularFile(dir.resolve("world/serverconfig/better_claim-server.toml")));
        assertTrue(example.server().getCommands().getDispatcher().getRoot().getChildren().stream()
                .anyMatch(node -> node.getName().equals("telreren")));
        assertTrue(Channel.names().contains(Identifier.fromNamespaceAndPath("better_claim", "main")));
    }

    @Test
    void aPlayerJoinsIsGivenWhatWaitedAndLeaves() {
        run("join Alice mod op");
        run("join Carol");
        // The claim's quote is confirmed, and the confirmation must print no line beginning with
        // "!".
        assertEquals(List.of(), shown(confirm("Alice", run("Alice /telreren claim")), "!"));
        List<String> invited = shown(run("Alice /telreren area here invite Carol member"), "Carol chat: ");
        assertFalse(invited.isEmpty());
        List<String> menu = run("Carol /telreren");
        assertTrue(menu.getFirst().startsWith("Carol dialog: == "), menu.toString());
        // The button id is the text between the first '[' and the last character of the menu's
        // last line, so "Close [close]" gives "close".
        assertTrue(shown(run("Carol dialog " + menu.getLast().substring(menu.getLast().indexOf('[') + 1, menu.getLast().length() - 1)),
                "!").isEmpty(), "the last button of the menu is pressed");

        run("leave Carol");
        assertNull(example.player("Carol"));
        // The invitation text is the first chat line cut at " for ", so the rejoin check matches
        // only its start.
        String invitation = invited.getFirst().substring(0, invited.getFirst().indexOf(" for "));
        assertTrue(run("join Carol").stream().anyMatch(l -> l.startsWith(invitation)), "the invitation is sent again");
        run("leave Alice");
        assertNull(example.player("Alice"));
        // Alice leaving must not remove Carol.
        assertNotNull(example.player("Carol"));
        run("leave Carol");
    }
}
