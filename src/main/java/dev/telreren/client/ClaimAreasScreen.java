/*
 * Shows one page of areas at a time, and each row opens that area's settings screen. Every request
 * carries a fresh id from ClaimClientState, and tick takes the shared latest reply only when its
 * id matches, so replies to older pages or searches are dropped. A request with no matching reply
 * gives up after 200 ticks, and an idle screen asks again every 200 ticks, which keeps the list
 * current. Paging and the empty text both depend on the last accepted reply's total.
 */
package dev.telreren.client;

import dev.telreren.network.ClaimAreaActionPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.server.ClaimAreaActions;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// The areas the player may manage, or the server's areas for an admin, searched and paged by the server.
public final class ClaimAreasScreen extends ScaledClaimScreen {
    /**
     * Uses the server's page size, so each reply fills at most this many rows.
     */
    private static final int PAGE_SIZE = ClaimAreaActions.PAGE;
    private final Screen parent;
    private final boolean server;
    private final Button[] rows = new Button[PAGE_SIZE];
    private Button previous, next;
    private EditBox search;
    /**
     * The last reply accepted; null until the first one arrives.
     */
    private ClaimAreaSnapshotPayload shown;
    private int page, requestId, requestTicks, refreshTicks;
    private boolean waiting;
    private Component status = Component.empty();

    public ClaimAreasScreen(Screen parent, boolean server) {
        super(Component.translatable(server ? "better_claim.areas.server_title" : "better_claim.areas.title"), 800, 560);
        this.parent = parent;
        this.server = server;
    }

    @Override
    protected void init() {
        back();
        search = field(search, "", Component.translatable("better_claim.areas.search"), 38, 112, canvasWidth() - 76, 64);
        search.setHint(Component.translatable("better_claim.areas.search"));
        // a new search goes out half a second after the last key
        search.setResponder(text -> { page = 0; refreshTicks = 190; });
        for (int i = 0; i < PAGE_SIZE; i++) {
            int slot = i;
            rows[i] = addRenderableWidget(ClaimUi.button(Component.empty(), b -> open(slot),
                    38, 150 + i * 34, canvasWidth() - 76, 30));
        }
        previous = addRenderableWidget(ClaimUi.button(Component.literal("‹"), b -> turn(-1), 38, canvasHeight() - 84, 30, 24));
        next = addRenderableWidget(ClaimUi.button(Component.literal("›"), b -> turn(1), canvasWidth() - 68, canvasHeight() - 84, 30, 24));
        show();
        request();
    }

    /**
     * Index of the last page from the reply's total: with a page of 10, a total of 25 gives 24 /
     * 10 = 2, and a total of 0 gives -1 / 10 = 0 because integer division truncates toward zero.
     */
    private int last() {
        return shown == null ? 0 : Math.max(0, (shown.total() - 1) / PAGE_SIZE);
    }

    private void turn(int by) {
        // Clamps to the last known page and asks again even when the page does not change.
        page = Math.clamp(page + by, 0, last());
        request();
    }

    private void request() {
        // A new id makes tick ignore any reply still due for the previous request.
        requestId = ClaimClientState.nextRequestId();
        waiting = true;
        requestTicks = refreshTicks = 0;
        TelreRenClient.send(new ClaimAreaActionPayload(requestId, server ? ClaimAreaActionPayload.Action.SERVER_LIST
                : ClaimAreaActionPayload.Action.LIST, "", 0, 0, "", page, search.getValue().trim()));
    }

    private void open(int slot) {
        // Slots past the rows the reply held do nothing.
        if (shown != null && slot < shown.areas().size())
            minecraft.gui.setScreen(new ClaimSettingsScreen(this, shown.areas().get(slot)));
    }

    @Override
    public void tick() {
        var reply = ClaimClientState.areas();
        if (waiting && reply != null && reply.requestId() == requestId) {
            waiting = false;
            shown = reply;
            // Takes the page from the reply, so the server's page replaces the one asked for.
            page = reply.page();
            status = message(reply.status());
            show();
        } else if (waiting && ++requestTicks >= 200) {
            waiting = false;
            status = Component.translatable("better_claim.message.timeout");
        }
        // Both counters restart together in request, so when a request times out this line sends a
        // new one in the same tick.
        if (++refreshTicks >= 200 && !waiting) request();
    }

    private String label(ClaimAreaSnapshotPayload.Area area) {
        var claim = area.claim();
        return Component.translatable("better_claim.areas.row",
                claim.name().isBlank() ? Component.translatable("better_claim.map.unnamed") : claim.name(),
                claim.isServerClaim() ? Component.translatable("better_claim.map.server_chunk") : claim.ownerName(),
                area.dimension(), claim.x(), claim.z(), area.chunks()).getString();
    }

    // The rows of the page shown, set when it arrives and when the screen is laid out.
    private void show() {
        int count = shown == null ? 0 : shown.areas().size();
        for (int i = 0; i < PAGE_SIZE; i++) {
            // Rows beyond the reply's list are hidden and disabled.
            rows[i].visible = rows[i].active = i < count;
            if (i >= count) continue;
            String text = label(shown.areas().get(i));
            int width = rows[i].getWidth() - 12;
            // Text wider than the button is cut to 10 pixels less than the space and given an
            // ellipsis.
            rows[i].setMessage(Component.literal(font.width(text) <= width ? text : font.plainSubstrByWidth(text, width - 10) + "…"));
        }
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        frame(g, Component.translatable(server ? "better_claim.areas.server_subtitle" : "better_claim.areas.subtitle"));
        section(g, 26, 74, canvasWidth() - 52, canvasHeight() - 126, Component.translatable("better_claim.areas.list"));
        drawField(g, search);
        // Shown only after a reply: a blank search means there are no areas, otherwise nothing
        // matched.
        if (shown != null && shown.areas().isEmpty())
            g.centeredText(font, Component.translatable(search.getValue().isBlank() ? "better_claim.areas.empty"
                    : "better_claim.areas.no_results"), canvasWidth() / 2, 200, ClaimUi.TEXT);
        previous.active = page > 0;
        next.active = page < last();
        g.centeredText(font, Component.translatable("better_claim.areas.page", page + 1, last() + 1),
                canvasWidth() / 2, canvasHeight() - 76, ClaimUi.MUTED);
        // With no status, the footer shows the hint in muted text instead.
        footer(g, status.getString().isEmpty() ? Component.translatable("better_claim.areas.hint") : status,
                status.getString().isEmpty() ? ClaimUi.MUTED : ClaimUi.GOLD);
        renderChildren(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
