/*
 * Shows the settings page for one claim area: policy links on the left, and on the right renaming,
 * the welcome message and a list of players the area is shared with. Writes and refreshes go out
 * as area action packets addressed by the area first passed in. poll matches replies from
 * ClaimClientState by request id, replaces the shown area, gives up after 200 ticks and asks again
 * every 200 ticks while idle. Only one area request is outstanding at a time, though a write may
 * replace a pending refresh. The player list runs its own request cycle and gets its snapshots
 * through sharing.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimSharing;
import dev.telreren.claim.ClaimTextStyle;
import dev.telreren.claim.ClaimWelcomeStyle;
import dev.telreren.network.ClaimAreaActionPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimSharingPayload;
import dev.telreren.network.ClaimSnapshotPayload;
import dev.telreren.network.ClaimWelcomeActionPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ClaimSettingsScreen extends ScaledClaimScreen {
    private static final List<ClaimPolicyScreen.Tab> SECTIONS = List.of(
            ClaimPolicyScreen.Tab.RIGHTS, ClaimPolicyScreen.Tab.RULES, ClaimPolicyScreen.Tab.GROUPS);
    private final ClaimAreasScreen parent;
    /**
     * Area as first opened; every request is addressed with its dimension, coordinates and id,
     * even after area is replaced.
     */
    private final ClaimAreaSnapshotPayload.Area target;
    /**
     * Latest copy from the server; null when a reply lists no areas, which makes editable false
     * and the screen read-only.
     */
    private ClaimAreaSnapshotPayload.Area area;
    private int requestId;
    private int requestTicks;
    private int refreshTicks;
    /**
     * waiting marks an unanswered request; refreshing says it is a GET, which a write may replace.
     */
    private boolean waiting;
    private boolean refreshing;
    private Component status = Component.empty();
    private final Button[] policyButtons = new Button[SECTIONS.size()];
    private Button welcomeButton;
    private Button renameButton;
    private Button directory;
    private final ClaimPlayerList players;
    private EditBox nameBox;
    private EditBox memberBox;

    public ClaimSettingsScreen(ClaimAreasScreen parent, ClaimAreaSnapshotPayload.Area area) {
        super(Component.translatable("better_claim.settings.title"), 800, 560);
        this.parent = parent;
        target = area;
        this.area = area;
        players = new ClaimPlayerList(area, ClaimSharing.PAGE, this::openPlayers);
    }

    private int navigationWidth() {
        // The left column takes three fifths of the canvas less margins: with width 800, (800 -
        // 64) * 3 / 5 = 441, so details start at 479 and are 800 - 479 - 26 = 295 wide.
        return (canvasWidth() - 64) * 3 / 5;
    }

    private int detailsX() {
        return 38 + navigationWidth();
    }

    private int detailsWidth() {
        return canvasWidth() - detailsX() - 26;
    }

    @Override
    protected void init() {
        var left = navigationWidth();
        var right = detailsX();
        var width = detailsWidth();
        addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.settings.back"),
                b -> onClose(), canvasWidth() - 122, 29, 84, 24, () -> false));
        for (int i = 0; i < SECTIONS.size(); ++i) {
            var tab = SECTIONS.get(i);
            policyButtons[i] = addRenderableWidget(ClaimUi.mapButton(Component.translatable(
                            "better_claim.policy." + tab.name().toLowerCase(Locale.ROOT)), b -> openPolicy(tab),
                    38, 115 + i * 78, left - 24, 32, () -> false));
            policyButtons[i].active = canOpenPolicy(tab);
        }
        // init runs again when the screen is rebuilt, so typed text is read from the old boxes
        // before new ones replace them.
        String name = nameBox == null ? null : nameBox.getValue();
        var member = memberBox == null ? "" : memberBox.getValue();
        nameBox = textField("better_claim.settings.name", right + 12, 115, width - 24);
        var shown = claim();
        // Keeps the typed name if there is one, else the claim's name, else empty when no claim is
        // known.
        nameBox.setValue(name != null ? name : shown == null ? "" : shown.name());
        renameButton = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.settings.rename"),
                b -> send(ClaimAreaActionPayload.Action.RENAME, nameBox.getValue().trim()),
                right + 12, 149, width - 24, 26, () -> false));
        welcomeButton = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.welcome.open"),
                b -> minecraft.gui.setScreen(new ClaimWelcomeScreen(this)),
                right + 12, 194, width - 24, 26, () -> false));
        memberBox = textField("better_claim.settings.member", right + 12, 300, width - 24);
        memberBox.setValue(member);
        memberBox.setHint(ClaimPlayerList.tr("filter"));
        memberBox.setResponder(players::filter);
        // The filter is set before the rows exist, so the first request sent by players.init
        // already carries the restored query.
        players.filter(member);
        players.init(b -> addRenderableWidget(b), right + 12, 331, width - 24, 30);
        directory = addRenderableWidget(ClaimUi.mapButton(ClaimPlayerList.tr("title"),
                b -> openPlayers(null), right + 12, 426, width - 24, 26, () -> false));
        // Asks for the current area state each time the screen is built.
        send(ClaimAreaActionPayload.Action.GET, "");
    }

    String playerFilter() {
        return memberBox.getValue();
    }

    private void openPlayers(ClaimSharingPayload.Player player) {
        // The sharing screen gets the list's last snapshot, which may be null; the directory
        // button passes no player.
        if (editable())
            minecraft.gui.setScreen(new ClaimSharingScreen(this, area, player, players.data));
    }

    void sharing(ClaimSharingPayload.Snapshot snapshot) {
        players.apply(snapshot);
    }

    private boolean canOpenPolicy(ClaimPolicyScreen.Tab tab) {
        // Rights and rules need an editable area; groups also require the viewer to be the owner.
        return editable() && (tab == ClaimPolicyScreen.Tab.RIGHTS
                || tab == ClaimPolicyScreen.Tab.RULES || area.owner());
    }

    private void openPolicy(ClaimPolicyScreen.Tab tab) {
        if (canOpenPolicy(tab))
            minecraft.gui.setScreen(new ClaimPolicyScreen(this, area, tab));
    }

    private EditBox textField(String key, int x, int y, int width) {
        EditBox box = addRenderableWidget(new EditBox(font, x + 8, y + 8, width - 16, 12, Component.translatable(key)));
        box.setBordered(false);
        box.setTextColor(ClaimUi.TEXT);
        box.setTextColorUneditable(ClaimUi.MUTED);
        box.setMaxLength(32);
        return box;
    }

    @Override
    protected boolean mouseClickedScaled(MouseButtonEvent event, boolean doubleClick) {
        // A left click anywhere in the 26 px frame drawn around an active box, 8 px past its
        // edges, focuses that box.
        for (EditBox box : new EditBox[] { nameBox, memberBox }) {
            if (!box.active || event.button() != 0 || event.x() < box.getX() - 8 || event.x() >= box.getX()
                    + box.getWidth() + 8 || event.y() < box.getY() - 8 || event.y() >= box.getY() + 18) continue;
            setFocused(box);
            setDragging(true);
            // The click is sent again inside the box, with x clamped to its width and y set 5 px
            // below its top, so the box's own hit test accepts it and places the caret by x.
            return box.mouseClicked(new MouseButtonEvent(
                    Math.clamp(event.x(), box.getX(), box.getX() + box.getWidth() - 1),
                    box.getY() + 5,
                    event.buttonInfo()), doubleClick);
        }
        return super.mouseClickedScaled(event, doubleClick);
    }

    void send(ClaimAreaActionPayload.Action action, String value) {
        send(action, 0, value);
    }

    private void send(ClaimAreaActionPayload.Action action, int option, String value) {
        // A pending write blocks every request and a pending GET blocks another GET; only a write
        // may replace an unanswered refresh, whose reply then no longer matches requestId.
        if (waiting && (!refreshing || action == ClaimAreaActionPayload.Action.GET)) return;
        refreshing = action == ClaimAreaActionPayload.Action.GET;
        waiting = true;
        requestTicks = 0;
        requestId = ClaimClientState.nextRequestId();
        // Refreshes clear the status; writes show a saving notice until the reply.
        status = action == ClaimAreaActionPayload.Action.GET ? Component.empty()
                : Component.translatable("better_claim.map.saving");
        TelreRenClient.send(new ClaimAreaActionPayload(requestId, action, target.dimension(),
                target.claim().x(), target.claim().z(), target.id(), option, value));
    }

    ClaimSnapshotPayload.ShownClaim claim() {
        return area == null ? null : area.claim();
    }

    ClaimWelcomeStyle welcomeStyle() {
        return area == null ? ClaimWelcomeStyle.DEFAULT : area.welcomeStyle();
    }

    void sendWelcome(boolean subtitle, String text, ClaimTextStyle style) {
        // Welcome changes follow the rule for writes: blocked by a pending write, allowed over a
        // pending refresh.
        if (waiting && !refreshing) return;
        refreshing = false;
        waiting = true;
        requestTicks = 0;
        requestId = ClaimClientState.nextRequestId();
        status = Component.translatable("better_claim.map.saving");
        TelreRenClient.send(new ClaimWelcomeActionPayload(requestId, target.dimension(),
                target.claim().x(), target.claim().z(), target.id(), subtitle, text, style));
    }

    boolean editable() {
        return area != null && area.editable();
    }

    Component areaLabel() {
        var c = claim();
        if (c == null) return Component.translatable("better_claim.message.area_changed");
        // Blank names show the unnamed label; server claims show the server label in place of an
        // owner name.
        String name = c.name().isBlank() ? Component.translatable("better_claim.map.unnamed").getString() : c.name();
        return Component.literal(name + " · " + (c.isServerClaim()
                ? Component.translatable("better_claim.map.server_chunk").getString() : c.ownerName()));
    }

    Component status() {
        return status;
    }

    @Override
    public void tick() {
        poll();
        players.tick();
    }

    void poll() {
        var reply = ClaimClientState.areas();
        // Only the reply matching the current request id is taken, and only while waiting, so
        // reading the same reply again does nothing.
        if (waiting && reply != null && reply.requestId() == requestId) {
            waiting = false;
            refreshTicks = 0;
            // The first area in the reply replaces the shown one; an empty reply sets it to null.
            area = reply.areas().isEmpty() ? null : reply.areas().getFirst();
            status = reply.status().equals("ok") ? Component.empty()
                    : Component.translatable("better_claim.message." + reply.status());
        }
        // A request unanswered after 200 ticks is dropped with a timeout notice and no longer
        // blocks sending.
        if (waiting && ++requestTicks >= 200) {
            waiting = false;
            refreshTicks = 0;
            status = Component.translatable("better_claim.message.timeout");
        }
        // Counts ticks since the last reply or timeout; every 200 an idle screen asks for fresh
        // area data, and a busy one just restarts the count.
        if (++refreshTicks >= 200) {
            refreshTicks = 0;
            if (!waiting) send(ClaimAreaActionPayload.Action.GET, "");
        }
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int left = navigationWidth();
        int right = detailsX();
        int width = detailsWidth();
        g.fill(0, 0, canvasWidth(), canvasHeight(), 0xFF0E1722);
        ClaimUi.mapFrame(g, 12, 18, canvasWidth() - 24, canvasHeight() - 32);
        ClaimUi.header(g, font, title, Component.literal(font.plainSubstrByWidth(areaLabel().getString(), canvasWidth() - 164)),
                27, 34, canvasWidth() - 138);
        section(g, 26, 74, left, canvasHeight() - 126, "better_claim.settings.management");
        section(g, right, 74, width, 158, "better_claim.settings.name");
        section(g, right, 244, width, canvasHeight() - 296, "better_claim.sharing.title");
        ClaimUi.rule(g, right + 12, 184, width - 24);
        ClaimSnapshotPayload.ShownClaim shown = claim();
        boolean edit = editable();
        // Button states are worked out again every frame because area may change or become null
        // after any reply.
        welcomeButton.active = shown != null;
        for (int i = 0; i < SECTIONS.size(); ++i) {
            policyButtons[i].active = canOpenPolicy(SECTIONS.get(i));
            drawWrapped(g, Component.translatable("better_claim.settings.link."
                    + SECTIONS.get(i).name().toLowerCase(Locale.ROOT)), 40, 155 + i * 78, left - 28, 3, ClaimUi.MUTED);
        }
        ClaimUi.rule(g, 38, canvasHeight() - 112, left - 24);
        drawWrapped(g, Component.translatable("better_claim.settings.management_hint"),
                38, canvasHeight() - 99, left - 24, 3, ClaimUi.MUTED);
        g.text(font, ClaimPlayerList.tr("online"), right + 12, 284, ClaimUi.MUTED, true);
        g.text(font, Component.literal(font.plainSubstrByWidth(players.notice.getString(), width - 24)), right + 12, 340, ClaimUi.MUTED, true);
        // Name, filter, rename and directory controls share one flag, so a read-only area disables
        // them together.
        nameBox.active = memberBox.active = renameButton.active = directory.active = edit;
        drawTextField(g, nameBox);
        drawTextField(g, memberBox);
        int y = 461;
        // Status wraps to the details width and stops once the next line would start below
        // canvasHeight - 67.
        for (var line : font.split(status, width - 24)) {
            g.text(font, line, right + 12, y, ClaimUi.GOLD, true);
            y += font.lineHeight + 3;
            if (y > canvasHeight() - 67) break;
        }
        ClaimUi.rule(g, 26, canvasHeight() - 38, canvasWidth() - 52);
        g.text(font, Component.translatable("better_claim.settings.area_hint", area == null ? 0 : area.chunks()), 27,
                ClaimUi.footerContentY(canvasHeight(), font.lineHeight), ClaimUi.MUTED, true);
        renderChildren(g, mouseX, mouseY, partialTick);
    }

    private void drawWrapped(GuiGraphicsExtractor g, Component text, int x, int y, int width, int maxLines, int color) {
        int lines = 0;
        for (var line : font.split(text, width)) {
            // Draws at most maxLines lines; the check fails only after that many have been drawn.
            if (lines++ >= maxLines) break;
            g.text(font, line, x, y, color, true);
            y += font.lineHeight + 3;
        }
    }

    private void section(GuiGraphicsExtractor g, int x, int y, int width, int height, String key) {
        ClaimUi.card(g, x, y, width, height);
        ClaimUi.chunkIcon(g, x + 12, y + 13, ClaimUi.GOLD);
        g.text(font, Component.translatable(key), x + 28, y + 13, ClaimUi.GOLD, true);
        ClaimUi.rule(g, x + 12, y + 30, width - 24);
    }

    private void drawTextField(GuiGraphicsExtractor g, EditBox box) {
        int x = box.getX() - 8;
        int y = box.getY() - 8;
        int width = box.getWidth() + 16;
        g.fill(x, y, x + width, y + 26, 0xFF101C28);
        // The frame colour shows the state: grey when inactive, gold when focused, otherwise the
        // default border.
        ClaimUi.border(g, x, y, width, 26, !box.active ? 0xFF39424D
                : box.isFocused() ? ClaimUi.GOLD : 0xFF556374);
    }

    @Override
    public void onClose() {
        // Closing goes back to the parent areas screen rather than leaving the menus.
        minecraft.gui.setScreen(parent);
    }
}
