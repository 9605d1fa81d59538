/*
 * Exercises the /telreren command tree and the vanilla dialog menus it opens, by typing lines into
 * one shared example server and reading what it prints back as NAME KIND: TEXT. Alice is the
 * operator and Bob a plain player, neither with the mod; Carol has the mod and is used only to see
 * the map open. Expected texts are rendered through the server's own lang lookup for Bob, so they
 * match what players without the mod receive. Each test moves its player to its own chunk column
 * so claims from one test do not collide with another's.
 */
package dev.telreren.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.suggestion.Suggestion;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.client.ClaimMapScreen;
import dev.telreren.example.ExampleServer;
import dev.telreren.server.ClaimConsole;
import dev.telreren.server.ClaimMessages;
import dev.telreren.server.ClaimOperations;
import dev.telreren.server.ClaimPolicyValues;
import dev.telreren.server.ClaimVanillaMenus;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /telreren as players type it, and the vanilla menus it opens as they press the buttons (Alice is an operator). */
class ClaimCommandsTest {
    @TempDir static Path dir;
    static ExampleServer example;
    static ServerPlayer alice, bob;
    static ClaimManager manager;

    @BeforeAll
    static void start() {
        // The game directory is set before the server starts so any game-directory files stay in
        // the temporary folder.
        System.setProperty("minecraft.gameDir", dir.resolve("game").toString());
        example = ExampleServer.start(dir.resolve("world"));
        alice = example.join("Alice", false, true);
        bob = example.join("Bob", false, false);
        example.join("Carol", true, false);
        manager = ClaimManager.get(example.server());
    }

    @AfterAll
    static void stop() {
        example.stop();
    }

    /** A text as players without the mod see it: the server renders it from the lang file. */
    static String ui(String key, Object... args) {
        // Bob is the locale source for every expected text, including those checked against
        // Alice's output.
        return ClaimConsole.ui(bob, key, args).getString();
    }

    static String text(String key) {
        return ClaimMessages.text(bob, key).getString();
    }

    static String msg(String status) {
        return text("better_claim.message." + status);
    }

    /** Runs a typed line and checks it printed "NAME KIND: TEXT". */
    static List<String> says(String line, String kind, String text) {
        List<String> out = example.run(line);
        // The speaker is the first word of the line, so "Bob /telreren info" must print a line
        // starting "Bob chat: ".
        String shown = line.substring(0, line.indexOf(' ')) + " " + kind + ": " + text;
        assertTrue(out.contains(shown), () -> line + " printed " + out + ", not " + shown);
        return out;
    }

    static void chat(String line, String text) {
        says(line, "chat", text);
    }

    static void confirmed(String name, List<String> quote, String status) {
        // The confirm link is picked from the quoted output and typed by the same player, and it
        // must answer with the given status message.
        String link = quote.stream().filter(l -> l.startsWith(name + " chat: /telreren confirm ")).findFirst()
                .orElseThrow(() -> new AssertionError(quote));
        chat(name + " " + link.substring(link.indexOf('/')), msg(status));
    }

    /** Presses a dialog button a moment after the last press, checking the page it leads to (and what that shows). */
    static void press(String name, String button, String page, String... shown) {
        // Two ticks between presses hold a run of presses to ten per second, under the twelve per
        // second allowed, as the last test shows.
        example.tick(2);
        List<String> out = menu(name + " dialog " + button, page);
        // Dialog body lines are printed with a "| " prefix after the speaker.
        for (String line : shown) assertTrue(out.contains(name + " dialog: | " + line), () -> out + " lacks " + line);
    }

    /** Presses the button that opens the page of the same name. */
    static void bob(String key) {
        bob(ui(key), ui(key));
    }

    static void bob(String button, String page, String... shown) {
        press("Bob", button, page, shown);
    }

    static void op(String key) {
        op(ui(key), ui(key));
    }

    static void op(String button, String page, String... shown) {
        press("Alice", button, page, shown);
    }

    static List<String> menu(String line, String page) {
        return says(line, "dialog", "== " + page + " ==");
    }

    static void move(ServerPlayer p, int x, int z) {
        // Chunk coordinates become the block at the chunk's centre; for example chunk 10 is block
        // 168.
        p.teleportTo(example.server().overworld(), x * 16 + 8, 64, z * 16 + 8, 0, 0);
    }

    static ClaimEntry at(int x, int z) {
        return manager.at(bob.level(), x, z);
    }

    static List<String> suggest(ServerPlayer p, String typed) {
        var dispatcher = example.server().getCommands().getDispatcher();
        // The partial line is parsed as that player, so suggestions follow the player's
        // permissions.
        return dispatcher.getCompletionSuggestions(dispatcher.parse(typed, p.createCommandSourceStack())).join()
                .getList().stream().map(Suggestion::getText).toList();
    }

    @Test
    void everyCommandGroupAnswersPlayersWithAndWithoutOperatorRights() {
        move(bob, 10, 0);
        bob.giveExperienceLevels(30);
        chat("Bob /telreren help", ui("help"));
        chat("Bob /telreren info", msg("unclaimed"));
        chat("Bob /telreren nearby", ui("nearby_hint", 10, 0));
        chat("Bob /telreren rules", "rule.pvp = OWNER / false");
        example.run("Bob /telreren selection pos1");
        // pos1 takes Bob's current chunk 10,0 and pos2 is 11,1, a 2 by 2 selection of 4 chunks.
        example.run("Bob /telreren selection pos2 11 1");
        assertEquals(4, ClaimConsole.selected(bob).size());
        List<String> quote = example.run("Bob /telreren claim selection");
        // The only completion for confirm is the token of the claim waiting for Bob's
        // confirmation.
        assertEquals(List.of(ClaimOperations.pending(bob).token()), suggest(bob, "telreren confirm "));
        confirmed("Bob", quote, "claimed");
        // Turning a loader on also goes through a confirm link before it starts.
        confirmed("Bob", example.run("Bob /telreren loader on"), "loading_started");
        chat("Bob /telreren loader status", ui("loader_status", 1, 5));
        chat("Bob /telreren area here info", ui("area_status", "Bob", "OWNER", 4));
        // Bob has no operator rights, so admin only answers in chat, while Alice gets the admin
        // dialog.
        chat("Bob /telreren admin", msg("admin_only"));
        menu("Alice /telreren admin", ui("admin"));
    }

    @Test
    void mistypedCommandsAnswerWithTheSyntaxMessage() {
        // Bob claims chunk 40,0 so the area commands below have an area here to act on.
        move(bob, 40, 0);
        confirmed("Bob", example.run("Bob /telreren claim"), "claimed");
        chat("Bob /telreren area here group create g", msg("updated"));
        // 21 words are read for an invite (the sharing then refuses the repeated group), 22 are not
        chat("Bob /telreren area here invite Alice member" + " g".repeat(16), msg("invalid"));
        // Every line here, from unknown words and out-of-range numbers to unclosed quotes,
        // over-long input and too many words, must print only the syntax message.
        for (String typed : List.of("frobnicate", "menu bogus", "info here", "selection pos1 1", "selection add x 0",
                "selection add 1875000 0", "claim here", "confirm", "reservation", "rent deposit 100001",
                "area here name \"open", "area here name \"a\"b", "help" + " x".repeat(16), "x".repeat(2049),
                "area here invite Alice member" + " g".repeat(17), "area here invite Alice owner",
                "area here permission guest doors allow", "area here rule pvp maybe",
                "area here welcome title color red", "area here reset nothing confirm"))
            assertEquals(List.of("Bob chat: " + ui("syntax")), example.run("Bob /telreren " + typed), typed);
        // Admin subcommands with bad values give Alice the same syntax message.
        for (String typed : List.of("admin rule pvp sometimes", "admin reset", "admin rent claims set colour 3"))
            assertEquals(List.of("Alice chat: " + ui("syntax")), example.run("Alice /telreren " + typed), typed);
    }

    @Test
    void suggestionsCompleteThePartialWord() {
        assertEquals(List.of("claim"), suggest(bob, "telreren cl"));
        assertEquals(List.of("welcome"), suggest(bob, "telreren area here we"));
        assertEquals(List.of("rent"), suggest(bob, "telreren loader r"));
        assertTrue(suggest(bob, "telreren area here permission visitor do").contains("doors"));
        // admin offers Bob no completions, while Alice as an operator sees config among them.
        assertEquals(List.of(), suggest(bob, "telreren admin "));
        assertTrue(suggest(alice, "telreren admin ").contains("config"));
    }

    @Test
    void bareCommandOpensTheMapWithTheModAndTheHomeMenuWithout() {
        example.run("Carol /telreren");
        // Carol has the mod, so the bare command opens the map screen on the client; Bob gets the
        // home dialog instead.
        assertInstanceOf(ClaimMapScreen.class, Minecraft.getInstance().gui.screen());
        Minecraft.getInstance().gui.setScreen(null);
        menu("Bob /telreren", ui("title"));
        // menu mod, asked by a player without the mod, answers with a hint in chat.
        chat("Bob /telreren menu mod", ui("map_hint"));
    }

    @Test
    void playerMenuPagesOpenAndTheirButtonsAct() {
        move(bob, 20, 0);
        menu("Bob /telreren", ui("title"));
        bob("chunks");
        bob(ui("claim"), ui("confirm"));
        // Pressing confirm claims chunk 20,0 and returns to the chunks page with the claimed
        // message.
        bob(ui("confirm"), ui("chunks"), msg("claimed"));
        bob(ui("manage_here"), ui("area"));
        // Text fields are passed as key=value after the button label.
        bob(ui("save_name") + " name=Farm", ui("area"), msg("updated"));
        assertEquals("Farm", at(20, 0).name);
        String doors = text("better_claim.permission.doors");
        bob("visitor");
        bob(ui("search") + " query=door", ui("visitor"));
        bob(doors, doors);
        bob(ui("save") + " value=true", ui("visitor"), msg("updated"));
        // The visitor doors permission is stored as true in the area policy; after the reset below
        // it is back to inherit.
        assertEquals("true", ClaimPolicyValues.stored(at(20, 0), "visitor", "", "doors"));
        bob(ui("back"), ui("area"));
        bob("rules");
        bob(ui("back"), ui("area"));
        bob("members");
        bob("invite_player");
        bob(ui("send_invite") + " player=Alice", ui("members"), msg("invite_sent"));
        bob(ui("back"), ui("area"));
        bob("groups");
        bob(ui("create") + " name=Builders", ui("groups"), msg("updated"));
        // Group pages are titled by the group's own name, so Builders is both the button and the
        // page.
        bob("Builders", "Builders");
        bob(ui("delete"), ui("confirm"));
        bob(ui("confirm"), ui("groups"), msg("updated"));
        assertTrue(at(20, 0).policy.groups().isEmpty());
        bob(ui("back"), ui("area"));
        bob("welcome");
        bob(ui("on"), ui("welcome"), msg("updated"));
        bob("title_text");
        bob(ui("save") + " text=Hi there color=#00FF00", ui("welcome"), msg("updated"));
        assertTrue(at(20, 0).entryTitleEnabled);
        assertEquals("Hi there", at(20, 0).entryTitle);
        // The #00FF00 typed in the colour field is stored as the int 0x00FF00.
        assertEquals(0x00FF00, at(20, 0).welcomeStyle.title().color());
        bob(ui("back"), ui("area"));
        bob("reset");
        bob(ui("confirm"), ui("area"), msg("rules_reset"));
        assertEquals("inherit", ClaimPolicyValues.stored(at(20, 0), "visitor", "", "doors"));
        bob("areas");
        bob("Farm", ui("area"));

        menu("Bob /telreren", ui("title"));
        bob("selection");
        bob("coordinates");
        // Coordinates pages return to the selection page; 21,0 to 22,1 spans four chunks.
        bob(ui("pos1") + " x=21 z=0", ui("selection"));
        bob("coordinates");
        bob(ui("pos2") + " x=22 z=1", ui("selection"));
        bob("use_selection");
        bob(ui("claim"), ui("confirm"));
        bob(ui("confirm"), ui("use_selection"), msg("claimed"));
        assertEquals(bob.getStringUUID(), at(22, 1).owner);
        bob("nearby");
        menu("Bob /telreren", ui("title"));
        bob("reservation");
        bob("recovery");
        bob(ui("back"), ui("reservation"));
        bob(ui("back"), ui("title"));
        bob("server_rules");
        bob(ui("back"), ui("title"));
        example.tick(2);
        // Closing prints (closed) instead of a page title.
        assertTrue(example.run("Bob dialog " + ui("close")).contains("Bob dialog: (closed)"));
    }

    @Test
    void adminMenuPagesOpenAndTheirButtonsAct() {
        move(alice, 30, 0);
        menu("Alice /telreren admin menu", ui("admin"));
        op("config");
        // The config entry's button and page both use its raw key name.
        op("claimActionRadius", "claimActionRadius");
        op(ui("save") + " value=12", ui("config"), msg("updated"));
        assertEquals(12, TelreRenConfig.CLAIM_RADIUS.get());
        op(ui("back"), ui("admin"));
        op(ui("rent"), text("better_claim.rent.title"));
        // Rent is turned on with XP payment at cost 2 and stays on until the last line of this
        // test turns it off again.
        op(ui("save") + " enabled=true payment=xp cost=2", text("better_claim.rent.title"), msg("updated"));
        assertTrue(TelreRenConfig.RENT_ENABLED.get());
        op(ui("loaders"), text("better_claim.rent.loader_title"));
        op(ui("back"), ui("admin"));
        String doors = text("better_claim.permission.doors");
        op(ui("permissions"), ui("rights"));
        op(ui("search") + " query=door", ui("rights"));
        op(doors, doors);
        op(ui("save") + " value=allow", ui("rights"), msg("updated"));
        // The doors permission set here is read back through the resolved server rules; the admin
        // reset below returns it to OWNER.
        assertEquals(ClaimServerRules.Mode.ALLOW,
                manager.resolvedServerRules().permissionSetting(ClaimPermission.DOORS).mode());
        op(ui("back"), ui("admin"));
        op("rules");
        op(ui("back"), ui("admin"));
        op("server_claims");
        op(ui("claim"), ui("confirm"));
        op(ui("confirm"), ui("server_claims"), msg("claimed"));
        // This claim, made from the server-claims page, belongs to the server rather than to
        // Alice.
        assertTrue(at(30, 0).isServerClaim());
        op(ui("back"), ui("admin"));
        op(ui("server_areas"), ui("areas"));
        op(ui("back"), ui("admin"));
        op(ui("reset"), ui("confirm"));
        op(ui("confirm"), ui("admin"), msg("rules_reset"));
        assertEquals(ClaimServerRules.Mode.OWNER,
                manager.resolvedServerRules().permissionSetting(ClaimPermission.DOORS).mode());

        // With rent on, players get the rent bank
        bob.giveExperienceLevels(10);
        menu("Bob /telreren", ui("title"));
        // With rent on, Bob's home menu offers the bank, and depositing 3 sets his balance to 3.
        bob(ui("bank"), text("better_claim.rent.bank_title"));
        bob(ui("deposit") + " amount=3", text("better_claim.rent.bank_title"), msg("rent_deposited"));
        assertEquals(3, manager.rent().snapshot(bob, 0, "ok").balance());
        // Rent is switched off again so other tests on the shared server see it disabled.
        chat("Alice /telreren admin rent claims set enabled false", msg("updated"));
    }

    @Test
    void changedInvalidStaleOrHurriedPressesAreRefused() {
        move(bob, 50, 0);
        confirmed("Bob", example.run("Bob /telreren claim"), "claimed");
        menu("Bob /telreren", ui("title"));
        bob(ui("manage_here"), ui("area"));
        // Renaming the area by command while its page is open makes the next press on that page
        // stale.
        example.run("Bob /telreren area here name Changed");
        // The stale press is refused with area_changed and Bob is sent back to the title page.
        bob(ui("members"), ui("title"), msg("area_changed"));
        bob("selection");
        bob("coordinates");
        // A non-numeric coordinate is refused with input_invalid and also leads back to the title.
        bob(ui("pos1") + " x=east z=0", ui("title"), ui("input_invalid"));

        CompoundTag stale = new CompoundTag();
        stale.putString("session", "an older page");
        stale.putString("action", "0");
        // A payload naming a session other than the current page is not dispatched.
        assertFalse(ClaimVanillaMenus.dispatch(bob, stale));
        // Twenty ticks let earlier presses fall out of the one-second window before counting
        // starts.
        example.tick(20);
        assertFalse(example.run("Bob dialog " + ui("reservation")).isEmpty());
        for (int i = 0; i < 11; i++) assertFalse(example.run("Bob dialog " + ui("refresh")).isEmpty());
        // One reservation press and eleven refreshes make twelve within a second and all answer;
        // the thirteenth prints nothing.
        assertEquals(List.of(), example.run("Bob dialog " + ui("refresh")), "a 13th press within a second");
    }
}
