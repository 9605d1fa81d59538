// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.Connection;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.Channel;

/**
 * The client without a window: joins a server of this process as one player, draws frames into a recording
 * GuiGraphicsExtractor, and is driven by clicks, typing and key presses. Made after the mods load (it registers
 * their keys and HUD layers); runs on the thread calling tick(), work from other threads waits for the next tick.
 */
public class Minecraft {
    private static Minecraft instance;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final File gameDirectory = new File(System.getProperty("minecraft.gameDir", "."));
    public LocalPlayer player;
    public ClientLevel level;
    private final TextureManager textures = new TextureManager();
    private final ForgeLayeredDraw layers = new ForgeLayeredDraw();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;
    private ClientPacketListener connection;
    private InputType lastInputType = InputType.NONE;
    private double mouseX = -1, mouseY = -1;

    private Minecraft() {
        instance = this;
        loadLanguage();
        RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent(options));
        AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent(layers));
    }

    /** The client's language: every loaded mod's assets/<mod>/lang/<code>.json. */
    private void loadLanguage() {
        Map<String, String> texts = new HashMap<>();
        for (ModContainer mod : ModLoader.mods()) {
            getResourceManager().getResource(Identifier.fromNamespaceAndPath(mod.getModId(), "lang/" + options.languageCode + ".json"))
                    .ifPresent(resource -> {
                        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                            JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        }
        Language.inject(new Language() {
            public String getOrDefault(String key, String defaultValue) { return texts.getOrDefault(key, defaultValue); }
        });
    }

    public static synchronized Minecraft getInstance() { return instance != null ? instance : new Minecraft(); }
    public ClientPacketListener getConnection() { return connection; }
    public ResourceManager getResourceManager() { return ResourceManager.CLASS_PATH; }
    public TextureManager getTextureManager() { return textures; }
    public InputType getLastInputType() { return lastInputType; }
    public boolean isPaused() { return false; }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** Logs in as this profile with the mod's channels; the player joins on a later server tick. */
    public ClientPacketListener connect(MinecraftServer server, GameProfile profile) {
        disconnect();
        Connection link = new Connection(Channel.names());
        ClientPacketListener listener = connection = new ClientPacketListener(link, server, profile.id());
        link.setSink(packet -> tasks.add(() -> listener.handle(packet)));
        Channel.setClientPlayer(listener::serverPlayer);
        server.execute(() -> server.getPlayerList().join(link, profile));
        return listener;
    }

    /** Leaves the server (also done when the server drops the player). */
    public void disconnect() {
        ClientPacketListener listener = connection;
        if (listener == null) return;
        ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player, listener.getConnection()));
        listener.getConnection().setSink(packet -> {});
        ServerPlayer self = listener.serverPlayer();
        if (self != null) listener.server().execute(self.connection::disconnect);
        Channel.setClientPlayer(() -> null);
        gui.setScreen(null);
        connection = null;
        player = null;
        level = null;
    }

    /** Queued work, the player and level as the server has them, the screen, then ClientTickEvent.Post. */
    public void tick() {
        thread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ServerPlayer self = connection == null ? null : connection.serverPlayer();
        if (self == null && player != null) disconnect();
        if (self != null) {
            if (level == null || level.server() != self.level()) player = new LocalPlayer(level = new ClientLevel(self.level()), self.getGameProfile());
            player.setPos(self.position());
        }
        if (gui.screen() != null) gui.screen().tick();
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    /** A frame: the HUD layers in game, then the open screen with the mouse where it last was. */
    public GuiGraphicsExtractor render() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Gui.WIDTH, Gui.HEIGHT);
        if (level != null) layers.render(graphics, DeltaTracker.ZERO);
        graphics.nextStratum();
        if (gui.screen() != null) gui.screen().extractRenderState(graphics, (int) mouseX, (int) mouseY, 0);
        return graphics;
    }

    /**
     * The texts the HUD layers draw, then the open screen: title, the texts it draws, its images (texture and where),
     * its filled areas by colour (how many, and the box around them), its widgets and their states.
     */
    public List<String> describeScreen() {
        List<String> lines = new ArrayList<>();
        GuiGraphicsExtractor hud = new GuiGraphicsExtractor(Gui.WIDTH, Gui.HEIGHT);
        if (level != null) layers.render(hud, DeltaTracker.ZERO);
        for (Drawn d : hud.drawn()) if (d.kind().equals("text") && !d.text().isBlank()) lines.add("hud: " + d.text());
        if (gui.screen() == null) return lines;
        lines.add("screen: " + gui.screen().getTitle().getString());
        List<Drawn> drawn = render().drawn();
        for (Drawn d : drawn) if (d.kind().equals("text") && d.source() == null && !d.text().isBlank()) lines.add("text: " + d.text());
        Map<Integer, float[]> fills = new LinkedHashMap<>(); // colour: count, x0, y0, x1, y1
        for (Drawn d : drawn) {
            if (d.stratum() == 0) continue; // the HUD's
            if (d.kind().equals("blit")) lines.add("image: " + d.text() + " at " + box(d.x0(), d.y0(), d.x1(), d.y1()));
            if (!d.kind().equals("fill")) continue;
            float[] f = fills.computeIfAbsent(d.color(), c -> new float[] {0, d.x0(), d.y0(), d.x1(), d.y1()});
            f[0]++;
            f[1] = Math.min(f[1], d.x0()); f[2] = Math.min(f[2], d.y0()); f[3] = Math.max(f[3], d.x1()); f[4] = Math.max(f[4], d.y1());
        }
        fills.forEach((color, f) -> lines.add(String.format("fill #%08X: %d in %s", color, (int) f[0], box(f[1], f[2], f[3], f[4]))));
        int fields = 0;
        for (Drawn d : drawn) {
            if (!(d.source() instanceof AbstractWidget widget) || !d.kind().equals("widget")) continue;
            lines.add((widget instanceof EditBox box ? "field " + ++fields + ": " + d.text() + (box.getHint() == null ? "" : " [" + box.getHint().getString()
                + "]") + " = \"" + box.getValue() + "\"" : "button: " + d.text()) + (widget.active ? "" : " (inactive)") + (widget.isFocused() ? " (focused)" : ""));
        }
        return lines;
    }

    private static String box(float x0, float y0, float x1, float y1) { return (int) x0 + "," + (int) y0 + " to " + (int) x1 + "," + (int) y1; }

    /** Clicks the first active widget with this label, else the first whose label holds it. */
    public boolean click(String label) { return find(label, false) != null; }

    /** Clicks a text field (by label, hint or number in describeScreen) and types the text in place of its value. */
    public boolean type(String field, String text) {
        Drawn box = find(field, true);
        if (box == null) return false;
        ((EditBox) box.source()).setValue("");
        text.codePoints().forEach(c -> { if (gui.screen() != null) gui.screen().charTyped(new CharacterEvent(c, 0)); });
        return true;
    }

    /** Presses a mouse button at one point of the screen, moves to another and lets go. */
    public void drag(double fromX, double fromY, double toX, double toY, int button) {
        MouseButtonInfo info = new MouseButtonInfo(button, 0);
        lastInputType = InputType.MOUSE;
        if (gui.screen() != null) gui.screen().mouseMoved(mouseX = fromX, mouseY = fromY);
        if (gui.screen() != null) gui.screen().mouseClicked(new MouseButtonEvent(fromX, fromY, info), false);
        if (gui.screen() != null && (toX != fromX || toY != fromY)) {
            gui.screen().mouseMoved(mouseX = toX, mouseY = toY);
            gui.screen().mouseDragged(new MouseButtonEvent(toX, toY, info), toX - fromX, toY - fromY);
        }
        if (gui.screen() != null) gui.screen().mouseReleased(new MouseButtonEvent(toX, toY, info));
    }

    private Drawn find(String name, boolean field) {
        String wanted = name.strip().toLowerCase();
        List<Drawn> found = render().drawn().stream().filter(d -> d.kind().equals("widget")
            && (field ? d.source() instanceof EditBox : ((AbstractWidget) d.source()).active)).toList();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < found.size(); i++) {
                Drawn d = found.get(i);
                Component hint = field ? ((EditBox) d.source()).getHint() : null;
                for (String shown : List.of(d.text().toLowerCase(), hint == null ? "" : hint.getString().toLowerCase(), field ? "" + (i + 1) : "")) {
                    if (shown.isEmpty() || (pass == 0 ? !shown.equals(wanted) : !shown.contains(wanted))) continue;
                    drag((d.x0() + d.x1()) / 2, (d.y0() + d.y1()) / 2, (d.x0() + d.x1()) / 2, (d.y0() + d.y1()) / 2, 0);
                    return d;
                }
            }
        }
        return null;
    }
}
