/*
 * Runs a server on a world folder and drives it with typed lines. `main` reads standard input on a
 * daemon thread into a queue, ticks 20 times a second on the main thread, and runs queued lines
 * between ticks. Each line goes through `run` and `perform`, which hands it to join, leave,
 * restart or stop, a server command, a dialog press, tab suggestions, the modded client's screen,
 * or `HostActions`. Players without the mod get a `Connection` whose outgoing packets `show`
 * prints and whose open dialog it records on their `Seat`. The one modded player uses the local
 * `Minecraft` client, whose shown packets and screen changes `flush` prints after each tick.
 */
package dev.telreren.example;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.*;
import net.minecraft.network.protocol.game.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dialog.*;
import net.minecraft.server.dialog.action.CustomAll;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.server.dialog.input.*;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

/**
 * The start: a server on a world folder with TelreRen loaded, driven by typed lines (see the README). It plays the
 * clients too: a player without the mod is a link whose packets are printed, the one modded player is the local
 * client (so the mods load for both sides, Dist.CLIENT).
 */
public final class ExampleServer {
    /**
     * `flush` compares `echo` with this value by identity: while `echo` is still `NO_ECHO`, screen
     * changes are described only when a `run` call is collecting output.
     */
    private static final Consumer<String> NO_ECHO = line -> {};
    /**
     * A value runs lazily up to whitespace followed by another `key=`, or to the end. So "Save
     * name=My home public=true" gives name "My home" and public "true".
     */
    private static final Pattern VALUE = Pattern.compile("(\\S+)=(.*?)(?=\\s+\\S+=|$)");
    private final Path world;
    /**
     * Keyed by the profile UUID and kept in join order; `join` allows at most one modded seat,
     * which `modded` finds.
     */
    private final Map<UUID, Seat> seats = new LinkedHashMap<>();
    private MinecraftServer server;
    private Minecraft client;
    /**
     * Only `main` replaces this, with standard output.
     */
    private Consumer<String> echo = NO_ECHO;
    /**
     * Non-null only while `run` is executing; `print` appends here as well as echoing.
     */
    private List<String> printed;

    /** What a player's client has open: a dialog, and (the modded one) the screen last printed. */
    private static final class Seat {
        final String name;
        final boolean modded;
        /**
         * Set by `show` when a dialog packet arrives, and cleared by a clear packet or by `press`
         * when the dialog's after-action is not NONE.
         */
        Dialog dialog;
        /**
         * The screen `describe` last printed; `flush` compares the client's current screen with it
         * by identity.
         */
        Screen screen;
        /**
         * Set after a click, drag or typing, so the next `flush` re-describes the screen even when
         * the screen object is unchanged.
         */
        boolean stale;

        Seat(String name, boolean modded) { this.name = name; this.modded = modded; }
    }

    private ExampleServer(Path world) { this.world = world; }

    public static ExampleServer start(Path world) {
        ModLoader.loadMods(Dist.CLIENT);
        // `putIfAbsent` keeps a value already given on the command line. The folder is the world's
        // parent, so "world" resolves to the working directory.
        System.getProperties().putIfAbsent("minecraft.gameDir", world.toAbsolutePath().getParent().toString()); // the local client's folder
        return new ExampleServer(world).boot();
    }

    /**
     * Called by both `start` and `restart`; each call builds a new `MinecraftServer` on the same
     * folder.
     */
    private ExampleServer boot() {
        try {
            server = new MinecraftServer(world);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.initServer();
        return this;
    }

    public MinecraftServer server() { return server; }

    public ServerPlayer player(String name) { return server.getPlayerList().getPlayerByName(name); }

    public ServerPlayer join(String name, boolean modded, boolean op) {
        if (player(name) != null) throw new IllegalStateException(name + " is already online");
        if (modded && modded() != null) throw new IllegalStateException(modded().name + " plays the local modded client");
        // The UUID is derived from the name alone, so the same name gets the same id, and the same
        // ops and seats, across restarts.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (op) server.getPlayerList().op(new NameAndId(profile));
        Seat seat = new Seat(name, modded);
        // The seat is registered before connecting, so packets sent while the player is being
        // placed already reach `show` or `flush` with this seat.
        seats.put(profile.id(), seat);
        if (modded) {
            client = Minecraft.getInstance();
            client.connect(server, profile);
        } else {
            Connection link = new Connection(Set.of());
            // Every packet the server sends on this link is printed as that player's client would
            // show it.
            link.setSink(packet -> show(seat, packet));
            server.getPlayerList().join(link, profile);
        }
        // At the server's pace, as a player waits to be placed (the mod may wait for the player's files), for up to 10 s
        for (long next = System.nanoTime(), end = next + 10_000_000_000L; next < end && server.getPlayerList().getPlayer(profile.id()) == null; ) next = tickAt(next);
        // If the player is still missing, this throws with the message "NAME was not placed",
        // which `run` prints as an error line.
        return Objects.requireNonNull(server.getPlayerList().getPlayer(profile.id()), name + " was not placed");
    }

    public void leave(String name) {
        ServerPlayer player = Objects.requireNonNull(player(name), "no player " + name);
        // The seat is removed first. The modded player leaves through the local client and any
        // other player through its server connection.
        Seat seat = seats.remove(player.getUUID());
        if (seat != null && seat.modded) client.disconnect();
        else player.connection.disconnect();
    }

    public void tick(int ticks) {
        // Every tick is told it has time, and no tick waits for real time. So "wait 2" passed to
        // `run` does 40 ticks at once, while `main` spreads a wait over real ticks.
        for (int i = 0; i < ticks; i++) tick(() -> true);
    }

    /** A tick at 20 a second: it has until the next one is due, then waits for it; returns when that is. */
    private long tickAt(long next) {
        // 50,000,000 ns is one twentieth of a second.
        long end = next + 50_000_000L;
        tick(() -> System.nanoTime() < end);
        // A negative wait returns at once, so an overrunning tick does not sleep. Returning `end`
        // rather than the current time keeps later ticks on the original schedule.
        LockSupport.parkNanos(end - System.nanoTime());
        return end;
    }

    private void tick(BooleanSupplier haveTime) {
        server.tickServer(haveTime);
        // The client ticks after the server so it handles this tick's packets, and `flush` then
        // prints what it shows.
        if (client != null) client.tick();
        flush();
    }

    public ExampleServer restart() {
        stop();
        return boot();
    }

    public void stop() {
        // The local client disconnects before the server stops. Clearing `seats` makes `modded`
        // return null from then on.
        if (modded() != null) client.disconnect();
        seats.clear();
        server.stopServer();
    }

    /** One typed line; returns what was printed for it. */
    public List<String> run(String line) {
        // The list is installed only for this call; the `finally` block resets it, so output from
        // ticks in `main` is only echoed.
        List<String> out = printed = new ArrayList<>();
        try {
            // Only leading space is removed, so "alice suggest /tp " asks for completions after
            // the trailing space.
            perform(line.stripLeading()); // a trailing space is typed text (suggest)
            // An extra client tick lets the client react to what this line sent before `flush`
            // prints it.
            if (modded() != null) client.tick();
            flush();
        } catch (RuntimeException e) {
            // Any runtime failure becomes one "! " line, using the exception's own text when it
            // has no message.
            print("! " + (e.getMessage() == null ? e : e.getMessage()));
        } finally {
            printed = null;
        }
        return out;
    }

    private void perform(String line) {
        // An empty line splits into one empty word, so `verb` is empty and the line is ignored.
        // `arg` is "" when there is no second word.
        List<String> words = List.of(line.split("\\s+"));
        String verb = words.getFirst(), arg = words.size() > 1 ? words.get(1) : "";
        if (verb.isEmpty() || verb.startsWith("#")) return;
        switch (verb) {
            case "join" -> join(arg, words.contains("mod"), words.contains("op"));
            case "leave" -> leave(arg);
            // "wait 1.5" is 30 ticks. Anything that is not a valid wait line reaches `fail`, which
            // throws the usage message.
            case "wait" -> tick(waitTicks(line) >= 0 ? waitTicks(line) : fail("wait SECONDS"));
            case "restart" -> restart();
            case "stop" -> stop();
            default -> {
                ServerPlayer player = player(verb);
                // For "alice dialog Save name=x", `rest` is "dialog Save name=x" and `after` is
                // "Save name=x".
                String rest = line.substring(verb.length()).strip(), after = rest.substring(arg.length()).strip();
                if (player == null) {
                    // A first word that names no online player is treated as a host happening, and
                    // the whole word list goes to `HostActions`.
                    if (!HostActions.perform(this, null, words, this::print)) print("! unknown line: " + line);
                } else if (arg.startsWith("/")) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest);
                else if (arg.equals("dialog")) press(player, seats.get(player.getUUID()), after);
                else if (arg.equals("suggest")) print(verb + " suggestions: " + String.join(", ", suggest(player, line.substring(line.indexOf(arg, verb.length()) + arg.length()).stripLeading())));
                else if (List.of("screen", "click", "drag", "type", "key").contains(arg)) onScreen(seats.get(player.getUUID()), arg, after);
                else if (!HostActions.perform(this, player, words.subList(1, words.size()), this::print)) print("! unknown line: " + line);
            }
        }
    }

    /** The completions the server's dispatcher offers for the typed text (a leading / aside), as Tab asks for them. */
    private List<String> suggest(ServerPlayer player, String typed) {
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        // One leading slash is dropped before parsing. `join` blocks until the dispatcher's
        // completion future finishes.
        return dispatcher.getCompletionSuggestions(dispatcher.parse(typed.startsWith("/") ? typed.substring(1) : typed,
                player.createCommandSourceStack())).join().getList().stream().map(Suggestion::getText).toList();
    }

    /** The local client: what its screen shows, a click (on a label, or at X Y), a drag, typing into a field (by label, hint or number), a key press. */
    private void onScreen(Seat seat, String verb, String rest) {
        if (!seat.modded) throw new IllegalStateException(seat.name + " has no screens (joined without the mod)");
        // The first word is the label for typing and the key name for a key press.
        String first = rest.split(" ")[0];
        switch (verb) {
            case "screen" -> describe(seat);
            case "click", "drag", "type" -> {
                // Numbers are read only when the whole text is numbers: "click 10 20" gives [10,
                // 20], and "click Done" gives an empty array.
                double[] at = rest.matches("[-\\d.]+(\\s+[-\\d.]+)*") ? Arrays.stream(rest.split("\\s+")).mapToDouble(Double::parseDouble).toArray() : new double[0];
                // With two numbers the first and last pair are the same point, so a click is a
                // drag from and to that point. With four numbers it drags from the first pair to
                // the second, using button 0.
                if (!verb.equals("type") && at.length == (verb.equals("drag") ? 4 : 2)) client.drag(at[0], at[1], at[at.length - 2], at[at.length - 1], 0); // the mouse, in screen coordinates
                else if (verb.equals("drag") || !(verb.equals("click") ? client.click(rest) : client.type(first, rest.substring(first.length()).strip())))
                    fail("nothing to " + verb + " on " + seat.name + "'s screen: " + rest);
                // This is reached only when nothing failed; it forces the next `flush` to print
                // the screen again.
                seat.stale = true;
            }
            default -> {
                // A key matches by its full name or by the part after a dot, so "inventory" finds
                // "key.inventory". One tick follows so the press takes effect and is flushed.
                Arrays.stream(client.options.keyMappings).filter(k -> k.getName().equals(first) || k.getName().endsWith("." + first))
                        .findFirst().orElseThrow(() -> new IllegalStateException("no key " + first)).click();
                tick(1);
            }
        }
    }

    /**
     * It is generic so it can sit where a value is expected, as in the wait case and the `value`
     * switch; it never returns.
     */
    private static <T> T fail(String message) {
        throw new IllegalStateException(message);
    }

    /** Presses a button of the open dialog as a client does: its custom action carries every input's value. */
    private void press(ServerPlayer player, Seat seat, String rest) {
        Dialog dialog = Objects.requireNonNull(seat.dialog, seat.name + " has no dialog open");
        Matcher typed = VALUE.matcher(rest);
        // The label is the text before the first key=value pair, or the whole text when there are
        // no pairs. If a key is typed twice, the later value wins.
        boolean found = typed.find();
        String label = found ? rest.substring(0, typed.start()).strip() : rest;
        Map<String, String> values = new HashMap<>();
        for (; found; found = typed.find()) values.put(typed.group(1), typed.group(2));
        // This is the lower-cased label for the contains fallback: "save" finds a button labelled
        // "Save world" when no label equals it.
        String wanted = label.toLowerCase(Locale.ROOT);
        // The label as shown, else the first label that holds it (as the client's click does)
        ActionButton button = buttons(dialog).stream().filter(b -> b.button().label().getString().equalsIgnoreCase(label)).findFirst()
                .or(() -> buttons(dialog).stream().filter(b -> b.button().label().getString().toLowerCase(Locale.ROOT).contains(wanted)).findFirst())
                .orElseThrow(() -> new IllegalStateException("no button \"" + label + "\" in " + seat.name + "'s dialog"));
        // A button without a custom action sends nothing; it only closes the recorded dialog when
        // the dialog's after-action would.
        if (!(button.action().orElse(null) instanceof CustomAll custom)) {
            if (dialog.common().afterAction() != DialogAction.NONE) seat.dialog = null;
            return;
        }
        // The action's additions are copied so filling in input values does not change the dialog
        // held in the seat.
        CompoundTag tag = custom.additions().map(CompoundTag::copy).orElseGet(CompoundTag::new);
        // Each input takes its typed value or its initial one. Removing typed keys leaves only
        // names that match no input.
        for (Input input : dialog.common().inputs()) tag.put(input.key(), value(input, values.remove(input.key())));
        // This check comes before the dialog is closed and the packet is sent, so a misspelt key
        // leaves the dialog open and sends nothing.
        if (!values.isEmpty()) throw new IllegalStateException("no input " + values.keySet() + " in " + seat.name + "'s dialog");
        if (dialog.common().afterAction() != DialogAction.NONE) seat.dialog = null;
        // The packet goes straight into the player's server-side handler, as if the client had
        // sent it.
        player.connection.handleCustomClickAction(new ServerboundCustomClickActionPacket(custom.id(), Optional.of(tag)));
    }

    /** An input's value as the client sends it: as typed, else as the dialog set it. */
    private static Tag value(Input input, String typed) {
        return switch (input.control()) {
            case TextInput text -> StringTag.valueOf(typed == null ? text.initial() : typed);
            // `parseBoolean` reads anything other than "true" (in any case) as false.
            case BooleanInput check -> ByteTag.valueOf(typed == null ? check.initial() : Boolean.parseBoolean(typed));
            // With nothing typed, the entry marked initial is used, or else the first entry.
            case SingleOptionInput choice -> StringTag.valueOf(typed != null ? typed : choice.entries().stream()
                    .filter(SingleOptionInput.Entry::initial).findFirst().orElse(choice.entries().getFirst()).id());
            default -> fail("input " + input.key() + " can't be set here");
        };
    }

    /**
     * Only multi-action dialogs yield buttons, with the exit action last. Any other dialog gives
     * an empty list, so `press` reports no button.
     */
    private static List<ActionButton> buttons(Dialog dialog) {
        List<ActionButton> buttons = new ArrayList<>();
        if (dialog instanceof MultiActionDialog multi) {
            buttons.addAll(multi.actions());
            multi.exitAction().ifPresent(buttons::add);
        }
        return buttons;
    }

    /** What a client shows of a packet, as NAME kind: text. */
    private void show(Seat seat, Packet<?> packet) {
        // This prefix goes on every dialog line, for example "bob dialog: [Save]".
        String to = seat.name + " dialog: ";
        switch (packet) {
            // Overlay messages are printed as "actionbar", and other system chat as "chat".
            case ClientboundSystemChatPacket chat -> print(seat.name + (chat.overlay() ? " actionbar: " : " chat: ") + chat.content().getString());
            case ClientboundSetTitleTextPacket title -> print(seat.name + " title: " + title.text().getString());
            case ClientboundSetSubtitleTextPacket title -> print(seat.name + " subtitle: " + title.text().getString());
            case ClientboundClearDialogPacket clear -> {
                seat.dialog = null;
                print(to + "(closed)");
            }
            case ClientboundShowDialogPacket open -> {
                Dialog dialog = seat.dialog = open.dialog().value();
                print(to + "== " + dialog.common().title().getString() + " ==");
                // Plain message bodies print their text; any other body prints its `toString`.
                dialog.common().body().forEach(b -> print(to + "| " + (b instanceof PlainMessage text ? text.contents().getString() : b)));
                // Prints lines such as `? name = "Home" (Name)`. Option lists mark the initial
                // entry with "*".
                for (Input input : dialog.common().inputs()) print(to + "? " + input.key() + " = " + switch (input.control()) {
                    case TextInput text -> "\"" + text.initial() + "\" (" + text.label().getString() + ")";
                    case BooleanInput check -> check.initial() + " (" + check.label().getString() + ")";
                    case SingleOptionInput choice -> choice.entries().stream().map(e -> (e.initial() ? "*" : "") + e.id()
                            + e.display().map(d -> " " + d.getString()).orElse("")).toList() + " (" + choice.label().getString() + ")";
                    default -> input.control();
                });
                buttons(dialog).forEach(b -> print(to + "[" + b.button().label().getString() + "]"));
            }
            // All other packets are ignored.
            default -> { }
        }
    }

    /** The modded client's shown packets and, when it changed or was clicked, its screen. */
    private void flush() {
        Seat seat = modded();
        // Nothing is printed before the modded player joins or while the client has no connection.
        if (seat == null || client.getConnection() == null) return;
        client.getConnection().takeShown().forEach(packet -> show(seat, packet));
        // The screen is re-described when it changed or was acted on, and only when someone will
        // see it: inside `run`, or once `main` has set `echo`.
        if ((client.gui.screen() != seat.screen || seat.stale) && (printed != null || echo != NO_ECHO)) describe(seat);
    }

    private void describe(Seat seat) {
        seat.screen = client.gui.screen();
        seat.stale = false;
        // "(none)" is printed and `describeScreen` is still consulted, so any lines it returns
        // follow.
        if (seat.screen == null) print(seat.name + " screen: (none)");
        client.describeScreen().forEach(line -> print(seat.name + " screen: " + line));
    }

    private Seat modded() {
        return seats.values().stream().filter(seat -> seat.modded).findFirst().orElse(null);
    }

    private void print(String line) {
        if (printed != null) printed.add(line);
        echo.accept(line);
    }

    /** The ticks of a "wait SECONDS" line (-1: not one). */
    private static int waitTicks(String line) {
        // This accepts "wait 2", "wait .5" and "wait 1.5". "wait 0.5" gives 10 ticks, and "wait
        // 0.01" rounds to 0 ticks rather than -1.
        return line.strip().matches("wait\\s+\\d*\\.?\\d+") ? (int) Math.round(Double.parseDouble(line.strip().substring(4)) * 20) : -1;
    }

    /** args[0]: the world folder. Typed lines run on the server thread between ticks, 20 ticks a second; "wait" holds them. */
    public static void main(String[] args) {
        // The world folder defaults to "world" in the working directory.
        ExampleServer example = start(Path.of(args.length > 0 ? args[0] : "world"));
        example.echo = System.out::println;
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // The reader is a daemon thread, so a blocked read does not keep the JVM running after the
        // server stops.
        Thread.ofPlatform().name("Server console handler").daemon().start(() -> {
            try {
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(lines::add);
            } finally {
                // "stop" is queued when input ends or reading fails.
                lines.add("stop"); // the end of the input stops the server
            }
        });
        long next = System.nanoTime();
        // `waiting` counts down once per tick; queued lines are taken only when it is zero.
        for (int waiting = 0; example.server.isRunning(); waiting = Math.max(0, waiting - 1)) {
            // `poll` never blocks, so all available lines run before the next tick unless a wait
            // line sets `waiting`.
            for (String line; waiting == 0 && example.server.isRunning() && (line = lines.poll()) != null; ) {
                // A wait line only sets the count and is not run: "wait 1" holds the following
                // lines for 20 real ticks.
                waiting = Math.max(0, waitTicks(line));
                if (waitTicks(line) < 0) example.run(line);
            }
            // A "stop" line ends the server, and the loop exits without ticking it again.
            if (!example.server.isRunning()) break;
            next = example.tickAt(next);
        }
    }
}
