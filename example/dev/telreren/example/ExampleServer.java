package dev.telreren.example;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundClearDialogPacket;
import net.minecraft.network.protocol.common.ClientboundShowDialogPacket;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dialog.ActionButton;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.dialog.DialogAction;
import net.minecraft.server.dialog.Input;
import net.minecraft.server.dialog.MultiActionDialog;
import net.minecraft.server.dialog.action.CustomAll;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.server.dialog.input.BooleanInput;
import net.minecraft.server.dialog.input.SingleOptionInput;
import net.minecraft.server.dialog.input.TextInput;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

/**
 * The start: a server on a world folder with TelreRen loaded, driven by typed lines (see the README). It plays the
 * clients too: players without the mod are links whose packets are printed, the one modded player is the local client.
 * The mods load for both sides (Dist.CLIENT), as this process also runs that client.
 */
public final class ExampleServer {
    private final Path world;
    private MinecraftServer server;
    private final Map<UUID, Seat> seats = new LinkedHashMap<>();
    private Minecraft client;
    private Consumer<String> echo = line -> {};
    private List<String> printed;

    /** A player as its client sees it: the dialog it has open, and (modded) the screen last printed. */
    private static final class Seat {
        final String name;
        final boolean modded;
        Dialog dialog;
        Screen screen;

        Seat(String name, boolean modded) {
            this.name = name;
            this.modded = modded;
        }
    }

    private ExampleServer(Path world) {
        this.world = world;
    }

    public static ExampleServer start(Path world) {
        ModLoader.loadMods(Dist.CLIENT);
        ExampleServer example = new ExampleServer(world);
        example.boot();
        return example;
    }

    private void boot() {
        try {
            server = new MinecraftServer(world);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.initServer();
    }

    public MinecraftServer server() { return server; }

    public ServerPlayer player(String name) { return server.getPlayerList().getPlayerByName(name); }

    public ServerPlayer join(String name, boolean modded, boolean op) {
        if (player(name) != null) throw new IllegalStateException(name + " is already online");
        if (modded && modded() != null) throw new IllegalStateException(modded().name + " already plays the local modded client");
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (op) server.getPlayerList().op(new NameAndId(profile));
        Seat seat = new Seat(name, modded);
        seats.put(profile.id(), seat);
        if (modded) {
            if (client == null) client = Minecraft.getInstance();
            client.connect(server, profile);
        } else {
            Connection link = new Connection(Set.of());
            link.setSink(packet -> show(seat, packet));
            server.getPlayerList().join(link, profile);
        }
        for (int i = 0; i < 200 && server.getPlayerList().getPlayer(profile.id()) == null; i++) tick(1);
        ServerPlayer player = server.getPlayerList().getPlayer(profile.id());
        if (player == null) throw new IllegalStateException(name + " was not placed");
        return player;
    }

    public void leave(String name) {
        ServerPlayer player = player(name);
        if (player == null) throw new IllegalStateException("no player " + name);
        Seat seat = seats.remove(player.getUUID());
        if (seat != null && seat.modded) client.disconnect();
        else player.connection.disconnect();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick(() -> true);
    }

    private void tick(BooleanSupplier haveTime) {
        server.tickServer(haveTime);
        if (client != null) client.tick();
        flush();
    }

    public ExampleServer restart() {
        stop();
        boot();
        return this;
    }

    public void stop() {
        if (modded() != null) client.disconnect();
        seats.clear();
        server.stopServer();
    }

    /** One typed line; returns what was printed for it. */
    public List<String> run(String line) {
        List<String> out = printed = new ArrayList<>();
        try {
            perform(line.strip());
            flush();
        } catch (RuntimeException e) {
            print("! " + (e.getMessage() == null ? e : e.getMessage()));
        } finally {
            printed = null;
        }
        return out;
    }

    private void perform(String line) {
        List<String> words = line.isEmpty() ? List.of() : List.of(line.split("\\s+"));
        if (words.isEmpty() || words.getFirst().startsWith("#")) return;
        String verb = words.getFirst(), arg = words.size() > 1 ? words.get(1) : "";
        switch (verb) {
            case "join" -> { join(arg, words.contains("mod"), words.contains("op")); return; }
            case "leave" -> { leave(arg); return; }
            case "wait" -> { tick((int) Math.round(Double.parseDouble(arg) * 20)); return; }
            case "restart" -> { restart(); return; }
            case "stop" -> { stop(); return; }
            default -> { }
        }
        ServerPlayer player = player(verb);
        if (player == null) {
            if (!HostActions.perform(this, null, words, this::print)) print("! unknown line: " + line);
            return;
        }
        Seat seat = seats.get(player.getUUID());
        String rest = line.substring(verb.length()).strip();
        if (arg.startsWith("/")) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest);
        else if (arg.equals("dialog")) press(player, seat, words.subList(2, words.size()));
        else if (List.of("screen", "click", "type", "key").contains(arg)) onScreen(seat, words, rest.substring(arg.length()).strip());
        else if (!HostActions.perform(this, player, words.subList(1, words.size()), this::print)) print("! unknown line: " + line);
    }

    /** The local client: what its screen shows, a click, typing into a field, a key press. */
    private void onScreen(Seat seat, List<String> words, String rest) {
        if (!seat.modded) throw new IllegalStateException(seat.name + " has no screens (joined without the mod)");
        switch (words.get(1)) {
            case "screen" -> describe(seat);
            case "click" -> { if (!client.click(rest)) print("! no \"" + rest + "\" to click on " + seat.name + "'s screen"); }
            case "type" -> {
                String field = words.get(2), text = rest.substring(field.length()).strip();
                if (!client.type(field, text)) print("! no field \"" + field + "\" on " + seat.name + "'s screen");
            }
            default -> {
                KeyMapping key = Arrays.stream(client.options.keyMappings).filter(k -> k.getName().equals(words.get(2))
                        || k.getName().endsWith("." + words.get(2))).findFirst().orElseThrow(() -> new IllegalStateException("no key " + words.get(2)));
                key.click();
                tick(1);
            }
        }
    }

    /** Presses a button of the open dialog as a client does: its custom action gets every input's value. */
    private void press(ServerPlayer player, Seat seat, List<String> words) {
        Dialog dialog = seat.dialog;
        if (dialog == null) throw new IllegalStateException(seat.name + " has no dialog open");
        int first = 0;
        while (first < words.size() && !words.get(first).contains("=")) first++;
        String label = String.join(" ", words.subList(0, first));
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = first; i < words.size(); i++) {
            String word = words.get(i);
            if (word.contains("=")) values.put(word.substring(0, word.indexOf('=')).toLowerCase(), word.substring(word.indexOf('=') + 1));
            else values.computeIfPresent(List.copyOf(values.keySet()).getLast(), (k, v) -> v + " " + word);
        }
        List<ActionButton> buttons = buttons(dialog);
        ActionButton button = buttons.stream().filter(b -> b.button().label().getString().equalsIgnoreCase(label)).findFirst()
                .or(() -> buttons.stream().filter(b -> b.button().label().getString().toLowerCase().contains(label.toLowerCase())).findFirst())
                .orElseThrow(() -> new IllegalStateException("no button \"" + label + "\" in " + seat.name + "'s dialog"));
        CompoundTag tag = null;
        if (button.action().orElse(null) instanceof CustomAll custom) {
            tag = custom.additions().map(CompoundTag::copy).orElseGet(CompoundTag::new);
            for (Input input : dialog.common().inputs()) {
                String value = values.remove(input.key().toLowerCase());
                if (value == null) value = values.remove(label(input).toLowerCase().replace(' ', '_'));
                tag.put(input.key(), value(input, value));
            }
            if (!values.isEmpty()) throw new IllegalStateException("no input " + values.keySet() + " in " + seat.name + "'s dialog");
        }
        if (dialog.common().afterAction() != DialogAction.NONE) seat.dialog = null;
        if (tag != null) player.connection.handleCustomClickAction(
                new ServerboundCustomClickActionPacket(((CustomAll) button.action().get()).id(), Optional.of(tag)));
    }

    private static net.minecraft.nbt.Tag value(Input input, String typed) {
        return switch (input.control()) {
            case TextInput text -> StringTag.valueOf(typed == null ? text.initial() : typed.substring(0, Math.min(typed.length(), text.maxLength())));
            case BooleanInput check -> ByteTag.valueOf(typed == null ? check.initial() : List.of("true", "on", "yes").contains(typed.toLowerCase()));
            case SingleOptionInput choice -> StringTag.valueOf(choice.entries().stream().filter(e -> typed == null ? e.initial()
                    : e.id().equalsIgnoreCase(typed) || e.display().map(Component::getString).orElse("").equalsIgnoreCase(typed))
                    .map(SingleOptionInput.Entry::id).findFirst().orElseGet(() -> {
                        if (typed != null) throw new IllegalStateException("no option " + typed + " for " + input.key());
                        return choice.entries().getFirst().id();
                    }));
            default -> throw new IllegalStateException("input " + input.key() + " can't be set here");
        };
    }

    private static List<ActionButton> buttons(Dialog dialog) {
        List<ActionButton> buttons = new ArrayList<>();
        if (dialog instanceof MultiActionDialog multi) {
            buttons.addAll(multi.actions());
            multi.exitAction().ifPresent(buttons::add);
        }
        return buttons;
    }

    private static String label(Input input) {
        return switch (input.control()) {
            case TextInput text -> text.label().getString();
            case BooleanInput check -> check.label().getString();
            case SingleOptionInput choice -> choice.label().getString();
            default -> input.key();
        };
    }

    /** What a client shows of a packet, as NAME kind: text. */
    private void show(Seat seat, Packet<?> packet) {
        switch (packet) {
            case ClientboundSystemChatPacket chat -> print(seat.name + (chat.overlay() ? " actionbar: " : " chat: ") + chat.content().getString());
            case ClientboundSetTitleTextPacket title -> print(seat.name + " title: " + title.text().getString());
            case ClientboundSetSubtitleTextPacket title -> print(seat.name + " subtitle: " + title.text().getString());
            case ClientboundClearDialogPacket clear -> {
                seat.dialog = null;
                print(seat.name + " dialog: (closed)");
            }
            case ClientboundShowDialogPacket open -> {
                Dialog dialog = seat.dialog = open.dialog().value();
                print(seat.name + " dialog: == " + dialog.common().title().getString() + " ==");
                dialog.common().body().forEach(b -> print(seat.name + " dialog: | "
                        + (b instanceof PlainMessage text ? text.contents().getString() : b)));
                for (Input input : dialog.common().inputs()) print(seat.name + " dialog: ? " + label(input) + " (" + input.key() + ") = " + switch (input.control()) {
                    case TextInput text -> "\"" + text.initial() + "\"";
                    case BooleanInput check -> check.initial();
                    case SingleOptionInput choice -> String.join(" | ", choice.entries().stream().map(e -> (e.initial() ? "*" : "")
                            + e.display().map(Component::getString).orElse(e.id())).toList());
                    default -> input.control();
                });
                buttons(dialog).forEach(b -> print(seat.name + " dialog: [" + b.button().label().getString() + "]"));
            }
            default -> { }
        }
    }

    /** The modded client's shown packets and, when it changed, its screen. */
    private void flush() {
        Seat seat = modded();
        if (seat == null || client.getConnection() == null) return;
        client.getConnection().takeShown().forEach(packet -> show(seat, packet));
        if (client.gui.screen() != seat.screen) describe(seat);
    }

    private void describe(Seat seat) {
        seat.screen = client.gui.screen();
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

    /** args[0]: the world folder. Typed lines are run on the server thread between ticks, 20 ticks a second. */
    public static void main(String[] args) throws InterruptedException {
        ExampleServer example = start(Path.of(args.length > 0 ? args[0] : "world"));
        example.echo = System.out::println;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // the end of the input stops the server
            }
            lines.add("stop");
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        long next = System.nanoTime();
        for (int resume = 0; example.server.isRunning(); ) {
            for (String line; example.server.getTickCount() >= resume && example.server.isRunning() && (line = lines.poll()) != null; ) {
                if (line.strip().startsWith("wait ")) resume = example.server.getTickCount()
                        + (int) Math.round(Double.parseDouble(line.strip().substring(5).strip()) * 20);
                else example.run(line);
            }
            if (!example.server.isRunning()) break;
            long end = next += 50_000_000L;
            example.tick(() -> System.nanoTime() < end);
            TimeUnit.NANOSECONDS.sleep(Math.max(0, next - System.nanoTime()));
        }
    }
}
