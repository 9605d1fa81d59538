/*
 * Each test starts a fresh ExampleServer with Alice, Bob and an operator, Admin, then types
 * /telreren commands as them. It checks the chat statuses each command sends and the claim state
 * read back through ClaimManager. run matches statuses by rendering each message key in the
 * player's language. quote and confirm handle commands that answer with a confirm offer, running
 * that offer as the same player. Pricing, quote tokens, limits, reservations, chunk loaders, rent,
 * sharing, rights, welcome titles, admin settings, map commits, request limits and lang rendering
 * are each exercised on their own world.
 */
package dev.telreren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.claim.ClaimTextStyle;
import dev.telreren.claim.ClaimWelcomeStyle;
import dev.telreren.example.ExampleServer;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimRequestLimiter;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of /telreren, typed by players in the start, and the rules they rest on. */
class ClaimConsoleTest {
    /**
     * An instance field filled before each test, so every test gets its own world directory.
     */
    @TempDir
    Path dir;
    ExampleServer example;
    ServerPlayer alice, bob;

    @BeforeEach
    void start() {
        example = ExampleServer.start(dir.resolve("world"));
        alice = example.join("Alice", false, false);
        bob = example.join("Bob", false, false);
        example.join("Admin", false, true);
    }

    @AfterEach
    void stop() {
        // Stops the server only if it still reports running.
        if (example.server().isRunning()) example.stop();
    }

    /** Runs a typed line and checks its player was told each status (its text in the player's language). */
    List<String> run(String line, String... told) {
        // Returns every output line so callers can assert further.
        List<String> out = example.run(line);
        // The player is the text before the first space: "Alice /telreren claim" gives "Alice". A
        // line with no space throws here.
        String name = line.substring(0, line.indexOf(' '));
        for (String status : told)
            assertTrue(out.contains(said(name, "better_claim.message." + status)), line + " -> " + out);
        return out;
    }

    /** The chat line of the player's text for the key. */
    String said(String name, String key, Object... args) {
        // getString flattens the player's component into plain text, giving lines such as "Alice
        // chat: " followed by the message.
        return name + " chat: " + ClaimMessages.text(example.player(name), key, args).getString();
    }

    /** Runs a command that quotes; the confirmation command the quote offers. */
    String quote(String line) {
        List<String> out = run(line);
        // Takes the first chat line offering a confirm command, and fails naming the command if
        // none was offered.
        String offer = out.stream().filter(l -> l.contains(" chat: /telreren confirm ")).findFirst()
                .orElseThrow(() -> new AssertionError(line + " -> " + out));
        // The text after the first colon keeps its leading space. So "Alice chat: /telreren
        // confirm 41" becomes "Alice /telreren confirm 41", typed as the same player.
        return line.substring(0, line.indexOf(' ')) + offer.substring(offer.indexOf(':') + 1);
    }

    List<String> confirm(String line, String... told) {
        return run(quote(line), told);
    }

    void admin(String... settings) {
        for (String setting : settings) run("Admin /telreren admin config set " + setting, "updated");
    }

    ClaimManager manager() {
        return ClaimManager.get(example.server());
    }

    ClaimEntry at(int x, int z) {
        return manager().at(example.server().overworld(), x, z);
    }

    boolean ticketAt(int x, int z) {
        // True when chunk x, z holds a ticket whose type has no timeout. Tickets that expire on
        // their own are ignored.
        return example.server().overworld().getChunkSource().ticketStorage().getTickets(ChunkPos.pack(x, z))
                .stream().anyMatch(ticket -> !ticket.getType().hasTimeout());
    }

    /** Ticks in real time (rent counts running seconds) until done, at most 10 s. */
    void until(BooleanSupplier done) throws InterruptedException {
        // Checks, ticks once and sleeps 20 ms, failing "in time" once 10 seconds (10_000_000_000
        // ns) of wall time pass without done.
        for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.nanoTime() < end, "in time");
            example.tick(1);
        }
    }

    @Test
    void chunksAreClaimedAndUnclaimedHereOrAsASelectionForTheQuotedPrice() {
        // With doubling on, each chunk already owned doubles the price of the next one.
        admin("claimPayment XP", "xpCostPerChunk 5", "doubleClaimPrice true");
        alice.giveExperiencePoints(100);
        confirm("Alice /telreren claim", "claimed");
        run("Alice /telreren selection pos1 1 0");
        run("Alice /telreren selection pos2 2 0");
        confirm("Alice /telreren claim selection", "claimed");
        // First claim with 0 owned: 5. Selection chunk 1,0 with 1 owned: 10. Chunk 2,0 with 2
        // owned: 20. That leaves 100 - 35 = 65.
        assertEquals(100 - 5 - 10 - 20, alice.totalExperience, "each chunk owned doubles the price");
        confirm("Alice /telreren unclaim", "removed");
        assertNull(at(0, 0));
        // Removing chunk 0,0 leaves the two selection chunks.
        assertEquals(2, manager().count(alice.getUUID()));
        assertEquals(65, alice.totalExperience, "unclaiming is free");

        admin("claimPayment ITEM");
        run("Alice hold minecraft:emerald 10");
        confirm("Alice /telreren add", "claimed");
        // Paid from the stack in hand: 10 emeralds minus 4 leaves 6.
        assertEquals(6, alice.getItemInHand(InteractionHand.MAIN_HAND).getCount(), "2 owned: 4 emeralds");
    }

    @Test
    void aQuoteIsConfirmedOnceWithItsTokenWithinAMinuteAndWhileItStillHolds() {
        admin("claimPayment XP", "xpCostPerChunk 5");
        alice.giveExperiencePoints(100);
        bob.giveExperiencePoints(100);
        // An unknown token is reported as expired.
        run("Alice /telreren confirm 123", "confirmation_expired");
        String quoted = quote("Alice /telreren claim");
        admin("xpCostPerChunk 7");
        // A quote made at price 5 is refused once the price becomes 7.
        run(quoted, "preview_changed");
        quoted = quote("Alice /telreren claim");
        // Bob claims chunk 0,0 first, so Alice's fresh quote fails and she pays nothing.
        confirm("Bob /telreren claim", "claimed");
        run(quoted, "already_claimed");
        assertEquals(100, alice.totalExperience);

        run("Alice /telreren selection add 1 0");
        quoted = quote("Alice /telreren claim selection");
        // 20 * 60 + 1 ticks is one tick over a minute at 20 ticks per second.
        example.tick(20 * 60 + 1);
        run(quoted, "confirmation_expired");
        quoted = quote("Alice /telreren claim selection");
        run(quoted, "claimed");
        // Reusing a token that already succeeded reads as expired.
        run(quoted, "confirmation_expired");
        // Only the selection claim was charged, at the new price: 100 - 7 = 93.
        assertEquals(93, alice.totalExperience);
    }

    @Test
    void claimsKeepToTheLimitTheRadiusAdjacencyAndPeace() {
        admin("maxClaimsPerPlayer 2", "requireAdjacent true");
        run("Alice /telreren selection pos1 0 0");
        run("Alice /telreren selection pos2 2 0");
        // Three chunks, 0,0 to 2,0, exceed the limit of 2.
        run("Alice /telreren claim selection", "limit");
        run("Alice /telreren selection pos1 11 0");
        run("Alice /telreren selection pos2 11 0");
        run("Alice /telreren claim selection", "too_far");
        confirm("Alice /telreren claim", "claimed");
        run("Alice /telreren selection add 2 0");
        run("Alice /telreren selection remove 11 0");
        // Chunk 2,0 does not touch the owned chunk 0,0 when adjacency is required.
        run("Alice /telreren claim selection", "adjacent");
        run("Alice /telreren selection add 1 0");
        run("Alice /telreren selection remove 2 0");
        confirm("Alice /telreren claim selection", "claimed");
        run("Alice /telreren selection clear");
        run("Alice /telreren selection add 0 1");
        // Chunks 0,0 and 1,0 are owned, so a third is over the limit.
        run("Alice /telreren claim selection", "limit");

        run("Bob move 40 64 40");
        run("Alice move 40 64 40");
        // After Bob hits Alice, claiming and unclaiming are both refused to the two of them.
        assertTrue(run("Bob attack Alice").getLast().contains("done"));
        run("Bob /telreren claim", "combat_locked");
        run("Alice /telreren selection add 0 0");
        run("Alice /telreren unclaim selection", "combat_locked");
    }

    @Test
    void aDelayedClaimIsReservedPaidAndRefundedWhenCancelledOrFoughtOver() {
        admin("claimReservationSeconds 5", "claimPayment XP", "xpCostPerChunk 5");
        alice.giveExperiencePoints(100);
        confirm("Alice /telreren claim", "reserved");
        // Paid at the moment of reserving: 100 - 5.
        assertEquals(95, alice.totalExperience);
        run("Bob /telreren claim", "chunk_reserved");
        // Cancelling refunds the 5 and leaves the chunk unclaimed.
        run("Alice /telreren reservation cancel", "reservation_cancelled");
        assertEquals(100, alice.totalExperience);
        assertNull(at(0, 0));

        confirm("Alice /telreren claim", "reserved");
        // 20 * 5 + 20 ticks is 6 s at 20 ticks per second, past the 5 s reservation.
        example.tick(20 * 5 + 20);
        assertEquals(alice.getStringUUID(), at(0, 0).owner);
        assertEquals(95, alice.totalExperience, "paid once, at the reservation");

        run("Alice move 40 64 40");
        run("Bob move 40 64 40");
        // Both stand at 40 64 40, so Alice reserves chunk 2,2, paying 5 (95 to 90).
        confirm("Alice /telreren claim", "reserved");
        run("Bob attack Alice");
        // Bob's attack has already refunded the 5.
        assertEquals(95, alice.totalExperience);
        example.tick(20 * 6);
        // After 6 s the fought-over chunk is still unclaimed.
        assertNull(at(2, 2));
    }

    @Test
    void aLoaderHoldsItsChunkWhileOnForItsOneTimePriceWithinItsLimit() throws InterruptedException {
        admin("maxChunkLoadersPerPlayer 1");
        alice.giveExperiencePoints(200);
        // Block 88, 88 lies in chunk 5,5. The selection adds 6,5.
        run("Alice move 88 64 88");
        run("Alice /telreren selection pos1 5 5");
        run("Alice /telreren selection pos2 6 5");
        confirm("Alice /telreren claim selection", "claimed");
        // Two chunks exceed the limit of one loader.
        run("Alice /telreren loader on selection", "loader_limit");
        confirm("Alice /telreren loader on", "loading_started");
        example.tick(5);
        assertTrue(ticketAt(5, 5));
        confirm("Alice /telreren loader off", "loading_stopped");
        assertFalse(ticketAt(5, 5));
        confirm("Alice /telreren loader on", "loading_started");
        // Both starts are charged 55 each, and stopping refunds nothing.
        assertEquals(200 - 55 - 55, alice.totalExperience, "paid at each start");

        example.leave("Alice");
        example.tick(100);
        // The ticket stays with its owner offline, and later across a restart with nobody online.
        assertTrue(ticketAt(5, 5), "the owner is offline");
        example.restart();
        example.tick(5);
        assertTrue(ticketAt(5, 5), "after a restart, nobody online");
        example.join("Admin", false, true);
        // Turning chunk loading off drops the ticket. Turning it back on restores it after a few
        // ticks.
        admin("enableChunkLoading false");
        assertFalse(ticketAt(5, 5));
        admin("enableChunkLoading true");
        example.tick(5);
        assertTrue(ticketAt(5, 5));
        // Loader rent due every interval with no grace. The loader then stops and is left switched
        // off.
        for (String setting : List.of("interval 1", "grace 0", "enabled true"))
            run("Admin /telreren admin rent loaders set " + setting, "updated");
        until(() -> !ticketAt(5, 5));
        assertFalse(at(5, 5).forceLoaded, "unpaid loader rent");
    }

    @Test
    void rentIsShownDepositedAndARecoveryOutlivesARestartUntilTheDebtIsPaid() throws InterruptedException {
        confirm("Alice /telreren claim", "claimed");
        run("Alice /telreren name Home", "updated");
        for (String setting : List.of("interval 1", "grace 0", "enabled true"))
            run("Admin /telreren admin rent claims set " + setting, "updated");
        until(() -> at(0, 0) == null);
        // Recovery lists the lost chunk by dimension and chunk coordinates.
        assertTrue(run("Alice /telreren rent recovery").toString().contains("minecraft:overworld 0, 0"));
        example.restart();
        // A restart makes new player objects, so both fields are refreshed.
        alice = example.join("Alice", false, false);
        bob = example.join("Bob", false, false);
        // While recovery holds the chunk, Bob still may not break there, and claiming it is
        // refused.
        assertFalse(manager().may(bob, example.server().overworld(), 0, 0, ClaimPermission.BREAK));
        run("Bob /telreren claim", "rent_reserved");
        // Alice may not reclaim until her debt is covered.
        run("Alice /telreren claim", "rent_overdue");
        alice.giveExperiencePoints(100);
        run("Alice /telreren rent deposit 30", "rent_deposited");
        assertEquals(70, alice.totalExperience);
        confirm("Alice /telreren claim", "claimed");
        // Reclaiming restores the name set before the rent loss.
        assertEquals("Home", at(0, 0).name);
        // Of the 30 deposited, 20 remain after the reclaim.
        assertEquals(20, manager().rent().snapshot(alice, 0, "ok").balance());
        // More than her 70 experience is refused.
        run("Alice /telreren rent deposit 100000", "rent_xp");
    }

    @Test
    void areasAreListedRenamedAndSharedWithThoseWhoAcceptAnInvitation() {
        // Carol joins with the second flag true.
        ServerPlayer carol = example.join("Carol", true, false);
        confirm("Alice /telreren claim", "claimed");
        run("Alice /telreren area here name Home", "updated");
        assertTrue(run("Alice /telreren area list").getLast().startsWith("Alice chat: Home ("));
        assertTrue(run("Bob /telreren area here info").getLast().contains("VISITOR"));
        run("Alice /telreren area here group create Builders", "updated");
        run("Alice /telreren area here invite Carol member", "invite_sent");
        // Two pending offers to Carol. The second also names the group Builders.
        run("Alice /telreren area here invite Carol member Builders", "invite_sent");
        example.tick(60);
        run("Carol click Accept");
        assertEquals(ClaimRole.MEMBER, manager().role(carol, at(0, 0)));
        // Accepting applies the newer offer, putting Carol in the claim's Builders group.
        assertEquals(List.of(ClaimConsole.groupId(at(0, 0), "Builders")),
                at(0, 0).policy.person(carol.getStringUUID()).groups(), "the newer offer");
        assertTrue(run("Alice /telreren area here members").getLast().endsWith(" · MEMBER"));
        run("Alice /telreren untrust Carol", "updated");
        example.tick(60);
        run("Alice /telreren trust Carol manager", "invite_sent");
        run("Carol click Decline");
        // Declining the manager offer leaves Carol a visitor after the untrust.
        assertEquals(ClaimRole.VISITOR, manager().role(carol, at(0, 0)));

        assertTrue(run("Alice /telreren area here invite Bob manager").get(0).startsWith("Bob chat: "));
        String withdrawn = said("Bob", "better_claim.invitation.withdrawn", "Home");
        // Untrusting Bob while his offer is pending sends him the withdrawn notice for the area
        // named Home.
        assertTrue(run("Alice /telreren untrust Bob").contains(withdrawn));
        run("Alice /telreren area here invite Bob member Builders", "invite_sent");
        // Deleting the group his pending offer names also withdraws it.
        assertTrue(run("Alice /telreren area here group Builders delete confirm").contains(withdrawn));
        // Bob never accepted, so he may not list the members.
        run("Bob /telreren area here members", "not_owner");
    }

    @Test
    void rightsRulesGroupsAndPeopleAreSetAndReset() {
        confirm("Alice /telreren claim", "claimed");
        ServerLevel level = example.server().overworld();
        run("Alice /telreren permission visitor break allow", "updated");
        assertTrue(manager().may(bob, level, 0, 0, ClaimPermission.BREAK));
        // Inherit drops the set value. The check below shows a new claim's defaults: visitors may
        // not break, members may.
        run("Alice /telreren permission visitor break inherit", "updated");
        run("Alice /telreren permission member break deny", "updated");
        run("Alice /telreren permission member break inherit", "updated");
        assertEquals(List.of(false, true), List.of(at(0, 0).allows("", ClaimRole.VISITOR, ClaimPermission.BREAK),
                at(0, 0).allows("", ClaimRole.MEMBER, ClaimPermission.BREAK)), "inherit: the right of a new claim");
        run("Alice /telreren permission visitor break allow", "updated");
        run("Alice /telreren area here permission member chests deny", "updated");
        run("Alice /telreren area here rule mob_griefing allow", "updated");
        // Stored values read back as the strings "false" and "true".
        assertEquals(List.of("false", "true"), List.of(ClaimPolicyValues.stored(at(0, 0), "member", "", "chests"),
                ClaimPolicyValues.stored(at(0, 0), "rule", "", "mob_griefing")));
        run("Alice /telreren area here group create Friends", "updated");
        run("Alice /telreren area here group Friends permission containers allow", "updated");
        run("Alice /telreren area here group Friends add Bob", "updated");
        // Expects the group's containers right to grant CHESTS to Bob.
        assertTrue(manager().may(bob, level, 0, 0, ClaimPermission.CHESTS));
        run("Alice /telreren area here person Bob permission break deny", "updated");
        // A person's own deny outranks the visitor allow set earlier.
        assertFalse(manager().may(bob, level, 0, 0, ClaimPermission.BREAK), "his own right first");
        run("Alice /telreren area here person Bob group Friends remove", "updated");
        assertFalse(manager().may(bob, level, 0, 0, ClaimPermission.CHESTS));
        run("Alice /telreren area here person add Admin", "updated");
        run("Alice /telreren area here person Admin remove confirm", "updated");
        run("Alice /telreren area here group Friends rename Pals", "updated");
        // Pvp cannot be set as a role right, only as an area rule. As a rule it waits out the
        // delay, so it is reported as pending.
        run("Alice /telreren area here permission visitor pvp allow", "pvp_area_only");
        run("Alice /telreren area here rule pvp allow", "pvp_pending");
        run("Bob /telreren area here rule pvp allow", "not_owner");

        run("Alice /telreren area here reset groups people confirm", "rules_reset");
        assertEquals(List.of(), at(0, 0).policy.groups());
        assertEquals(Map.of(), at(0, 0).policy.person(bob.getStringUUID()).rights());
        // After the reset, Bob may no longer break even though visitors had been allowed to, and
        // mob griefing reads false again.
        assertFalse(manager().may(bob, level, 0, 0, ClaimPermission.BREAK));
        assertFalse(manager().rule(level, new BlockPos(0, 64, 0), ClaimRule.MOB_GRIEFING));
    }

    @Test
    void aWelcomeTitleIsWrittenStyledAndShownOnEntryWhileOn() {
        confirm("Alice /telreren claim", "claimed");
        run("Alice /telreren area here welcome title text Hello", "updated");
        // Quotes keep the space inside the subtitle.
        run("Alice /telreren area here welcome subtitle text \"Nice place\"", "updated");
        run("Alice /telreren area here welcome title color #FF8800", "updated");
        run("Alice /telreren area here welcome subtitle font minecraft:uniform", "updated");
        // A quoted font name with a space is refused.
        run("Alice /telreren area here welcome title font \"no font\"", "invalid");
        run("Alice /telreren area here welcome on", "updated");
        // Fields never set keep their defaults: the title font stays minecraft:default and the
        // subtitle colour stays 0xFFFFFF.
        assertEquals(new ClaimWelcomeStyle(new ClaimTextStyle(0xFF8800, "minecraft:default"),
                new ClaimTextStyle(0xFFFFFF, "minecraft:uniform")), at(0, 0).welcomeStyle);
        // Bob enters chunk 0,0 from block 100, 100. Once the welcome is off, only the move result
        // remains.
        run("Bob move 100 64 100");
        assertTrue(run("Bob move 8 64 8").containsAll(List.of("Bob title: Hello", "Bob subtitle: Nice place")));
        run("Bob move 100 64 100");
        run("Alice /telreren area here welcome off", "updated");
        assertEquals(List.of("Bob move 8 64 8: done"), run("Bob move 8 64 8"));
    }

    @Test
    void adminsKeepServerClaimsAndLoadersServerRulesAndTheSettings() {
        run("Alice /telreren server claim", "admin_only");
        run("Alice /telreren admin config set maxClaimsPerPlayer 1", "admin_only");
        confirm("Admin /telreren server claim", "claimed");
        assertTrue(at(0, 0).isServerClaim());
        // A server claim at chunk 0,0 makes Alice's claim there fail with owner_scope.
        run("Alice /telreren claim", "owner_scope");
        confirm("Admin /telreren server loader on", "loading_started");
        example.tick(5);
        assertTrue(ticketAt(0, 0));
        confirm("Admin /telreren server loader off", "loading_stopped");
        confirm("Admin /telreren server unclaim", "removed");

        run("Admin /telreren admin rule pvp deny", "updated");
        run("Admin /telreren admin permission break allow", "updated");
        ClaimServerRules rules = manager().serverRules();
        assertEquals(List.of(ClaimServerRules.Mode.DENY, ClaimServerRules.Mode.ALLOW),
                List.of(rules.setting(ClaimRule.PVP).mode(), rules.permissionMode(ClaimPermission.BREAK)));
        run("Admin /telreren admin reset confirm", "rules_reset");
        // Reset returns the break permission to OWNER mode.
        assertEquals(ClaimServerRules.Mode.OWNER, manager().serverRules().permissionMode(ClaimPermission.BREAK));

        admin("maxClaimsPerPlayer 1");
        // config get answers as "name = value".
        assertEquals(List.of("Admin chat: maxClaimsPerPlayer = 1"),
                run("Admin /telreren admin config get maxClaimsPerPlayer"));
        // A negative limit is refused.
        run("Admin /telreren admin config set maxClaimsPerPlayer -1", "invalid");
        run("Admin /telreren admin rent claims set cost 3", "updated");
        run("Admin /telreren admin rent loaders set payment ITEM", "updated");
        assertEquals(List.of(3, ClaimPayment.Mode.ITEM),
                List.of(TelreRenConfig.RENT_COST.get(), TelreRenConfig.LOADER_RENT_PAYMENT.get()));
    }

    @Test
    void aMapCommitRunsOnlyForTheQuoteItNamesAndRequestsAreBounded() {
        List<ClaimActionPayload.Chunk> chunks = List.of(new ClaimActionPayload.Chunk(0, 3));
        // The preview carries 41 and an empty text field. A commit must name that 41 in its text
        // field: "40" fails and "41" passes.
        ClaimActionPayload preview = new ClaimActionPayload(ClaimActionPayload.Action.PREVIEW_CLAIM, 0, 0, chunks, 41,
                "", false, "minecraft:overworld");
        List<ChunkPos> positions = ClaimMapQuotes.positions(preview);
        ClaimOperations.Preview quote = ClaimOperations.preview(alice, ClaimOperations.Action.CLAIM, positions, false);
        Function<String, String> commit = nonce -> ClaimMapQuotes.validate(alice, new ClaimActionPayload(
                ClaimActionPayload.Action.CLAIM, 0, 0, chunks, 7, nonce, false, "minecraft:overworld"),
                positions, quote);
        ClaimMapQuotes.remember(alice, preview, positions, quote);
        assertEquals("preview_changed", commit.apply("40"));
        // The quote is remembered again before the matching try, and after one success the same
        // text is refused.
        ClaimMapQuotes.remember(alice, preview, positions, quote);
        assertEquals("ok", commit.apply("41"));
        assertEquals("preview_changed", commit.apply("41"), "a quote serves one commit");

        // ACTION allows 20 requests and refuses the 21st. MAP is counted apart, so it still allows
        // 5 after that.
        for (int i = 0; i < 20; i++) assertTrue(ClaimRequestLimiter.allow(bob, ClaimRequestLimiter.Kind.ACTION));
        assertFalse(ClaimRequestLimiter.allow(bob, ClaimRequestLimiter.Kind.ACTION));
        for (int i = 0; i < 5; i++) assertTrue(ClaimRequestLimiter.allow(bob, ClaimRequestLimiter.Kind.MAP));
        assertFalse(ClaimRequestLimiter.allow(bob, ClaimRequestLimiter.Kind.MAP));
        // After 20 ticks ACTION requests are allowed again.
        example.tick(20);
        assertTrue(ClaimRequestLimiter.allow(bob, ClaimRequestLimiter.Kind.ACTION));
    }

    @Test
    void textIsRenderedFromTheLangForClientsWithoutTheMod() {
        Map<String, String> lang = Map.of("better_claim.a", "%2$s before %1$s: 100%%", "better_claim.b", "[%s]");
        Component text = Component.translatable("better_claim.a", Component.translatable("better_claim.b", 3),
                Component.translatable("block.minecraft.stone")).append(Component.literal("!"));
        // Key a has positional arguments: %2$s is the stone key, which is absent from the map and
        // so stays a key. %1$s is b rendered as "[3]", and %% is a literal percent sign. The
        // appended "!" is kept after them.
        assertEquals("block.minecraft.stone before [3]: 100%!", ClaimMessages.render(text, lang).getString());
        Component unknown = Component.translatable("better_claim.c");
        // A key missing from the map renders as the key itself.
        assertEquals("better_claim.c", ClaimMessages.render(unknown, lang).getString());
    }
}
