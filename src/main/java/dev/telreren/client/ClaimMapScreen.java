/*
 * Renders a zoomable, pannable chunk map with a side panel where the player selects chunks to
 * claim, unclaim, force-load or unload, gets a priced preview from the server and commits the
 * batch. init lays out the map, panel and buttons and sends a REQUEST for nearby data. Each tick
 * polls ClaimClientState for previews, results, loader state and reservations, and retries or
 * refreshes on tick counters. Left-button gestures edit the ClaimSelection, while right- or
 * middle-button drags pan by moving centerX/centerZ one whole cell at a time. Outgoing previews
 * and commits carry fresh nonces, and replies are only accepted when their nonce matches
 * previewNonce or submitNonce.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimDuration;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRole;
import dev.telreren.network.ChunkLoaderStatePayload;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimPreviewPayload;
import dev.telreren.network.ClaimReservationPayload;
import dev.telreren.network.ClaimResultPayload;
import dev.telreren.network.ClaimSnapshotPayload;

import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * View, gesture and submission state all live in instance fields. init can run again on the same
 * instance, for example after a resize or when a child screen that was given this instance
 * returns. For that reason init only moves the center the first time.
 */
public final class ClaimMapScreen extends ScaledClaimScreen {
    /**
     * cell is the pixel size of one chunk. firstX/firstZ is the chunk in grid column/row 0, which
     * screenX places one cell outside the map's top-left corner. columns and rows include two
     * spare cells so partly visible edge cells are covered while panning.
     */
    private int centerX, centerZ, cell = 18, selectedX, selectedZ, mapX, mapY, mapW, mapH,
            columns, rows, firstX, firstZ, sideX, sideW, modeY, selectionY;
    private boolean initializedCenter;
    private boolean panning;
    private boolean serverClaims;
    private boolean leftMapDown;
    /**
     * Set when the left button goes down while a pan owns the mouse, so that press cannot start a
     * selection until it is released.
     */
    private boolean blockLeftUntilRelease;
    /**
     * Selection snapshot taken at a left press, used to roll back a selection drag that a pan or
     * re-init interrupts.
     */
    private ClaimSelection.State beforeGesture;
    private int beforeGestureX, beforeGestureZ;
    private boolean loaderTab;
    private Button claimsTabButton, loadersTabButton;
    /**
     * Last loader state seen by tick; a change triggers a map refresh and, on the loader tab, a
     * new preview.
     */
    private ChunkLoaderStatePayload lastLoading;
    private int panButton;
    /**
     * Sub-cell pixel offset of the map; mouseDraggedScaled folds whole cells into the center, so
     * this stays under one cell in size.
     */
    private double panX, panZ;
    private int refreshTicks;
    /**
     * previewNonce identifies the newest preview request; previewTicks counts ticks since it was
     * sent, for the 200-tick retry.
     */
    private int previewNonce, previewTicks;
    private boolean previewPending;
    /**
     * Last preview whose nonce matched previewNonce; it stays shown until invalidatePreview
     * replaces the nonce.
     */
    private ClaimPreviewPayload displayedPreview;
    private Button confirmButton, discardButton, settingsButton, claimButton, unclaimButton, ownerButton, centerButton, zoomInButton, zoomOutButton, rentButton;
    /**
     * pending is taken once from selection.chunks() and is used everywhere below as the set of
     * selected chunks.
     */
    private final ClaimSelection selection = new ClaimSelection(); private final Set<ClaimActionPayload.Chunk> pending = selection.chunks();
    /**
     * submitting stays true from commit until a matching result or a 200-tick timeout, and blocks
     * selection changes and most buttons meanwhile.
     */
    private boolean submitting; private int submitNonce, submitTicks;

    public ClaimMapScreen() {
        super(Component.translatable("better_claim.map.title"), 800, 560);
    }

    @Override protected void init() {
        // Widgets are rebuilt on every init, so any gesture in progress is dropped and a
        // half-finished selection drag is rolled back.
        resetMouseGesture();
        if (!initializedCenter && minecraft.player != null) { centerX = minecraft.player.chunkPosition().x(); centerZ = minecraft.player.chunkPosition().z(); selectedX = centerX; selectedZ = centerZ; initializedCenter = true; }
        // The side panel takes about 24.5% of the canvas, clamped to 194–280 px. With an 800×560
        // canvas: sideW = 196, mapW = 800−196−72 = 532, mapH = 560−126 = 434, sideX = 26+532+20 =
        // 578.
        sideW = Math.clamp(Math.round(canvasWidth() * 0.245F), 194, 280); mapX = 26; mapY = 74; mapW = canvasWidth() - sideW - 72; mapH = canvasHeight() - 126; sideX = mapX + mapW + 20;
        // cell is raised to at least minimumCell so a small saved zoom cannot show too many chunks
        // for the map size.
        modeY = mapY + 92; selectionY = modeY + 100; cell = Math.max(cell, minimumCell()); updateViewport();
        addRenderableWidget(ClaimUi.mapButton(Component.literal("×"), b -> onClose(), canvasWidth() - 48, 29, 24, 24, () -> false));
        centerButton = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.center"), b -> recenter(), mapX + 8, mapY + 8, 90, 22, () -> false));
        zoomInButton = addRenderableWidget(ClaimUi.mapButton(Component.literal("+"), b -> zoom(1), mapX + 8, mapY + 34, 43, 22, () -> false));
        zoomOutButton = addRenderableWidget(ClaimUi.mapButton(Component.literal("−"), b -> zoom(-1), mapX + 55, mapY + 34, 43, 22, () -> false));
        // Two side-by-side buttons with 10 px margins and a 4 px gap fill sideW exactly: 10 + half
        // + 4 + half + 10.
        int half = (sideW - 24) / 2;
        claimsTabButton = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.claims_tab"), b -> chooseTab(false), sideX + 10, modeY + 7, half, 22, () -> !loaderTab));
        loadersTabButton = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.loaders_tab"), b -> chooseTab(true), sideX + 14 + half, modeY + 7, half, 22, () -> loaderTab));
        // The same two buttons serve both tabs: on the loader tab they pick LOAD/UNLOAD instead of
        // CLAIM/UNCLAIM.
        claimButton = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.claim"), b -> chooseMode(loaderTab ? ClaimActionPayload.Action.LOAD : ClaimActionPayload.Action.CLAIM), sideX + 10, modeY + 35, half, 23, () -> selection.mode() == ClaimActionPayload.Action.CLAIM || selection.mode() == ClaimActionPayload.Action.LOAD));
        unclaimButton = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.unclaim"), b -> chooseMode(loaderTab ? ClaimActionPayload.Action.UNLOAD : ClaimActionPayload.Action.UNCLAIM), sideX + 14 + half, modeY + 35, half, 23, () -> selection.mode() == ClaimActionPayload.Action.UNCLAIM || selection.mode() == ClaimActionPayload.Action.UNLOAD));
        // Admin-only toggle between player and server claims. The selection and result are cleared
        // first because pending chunks were chosen for the other owner.
        ownerButton = addRenderableWidget(ClaimUi.mapButton(Component.empty(), b -> { if (!submitting && isAdmin()) { clearSelection(); ClaimClientState.clearResult(); serverClaims = !serverClaims; updateLoaderControls(); } }, sideX + 10, modeY + 62, sideW - 20, 20, () -> serverClaims));
        ownerButton.visible = isAdmin(); ownerButton.setTooltip(Tooltip.create(Component.translatable("better_claim.map.owner_hint")));
        int bottom = mapY + mapH;
        // Starts inactive; renderScaled recomputes active every frame from the selection and
        // preview.
        confirmButton = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.confirm"), b -> commit(), sideX + 10, bottom - 92, sideW - 20, 28, () -> true)); confirmButton.active = false;
        // With nothing selected and an own reservation open, this button sends CANCEL_RESERVATION
        // with a fresh request id as its int argument; otherwise it just clears the selection.
        discardButton = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.discard"), b -> { if (pending.isEmpty() && ClaimClientState.ownReservation()) TelreRenClient.send(new ClaimActionPayload(ClaimActionPayload.Action.CANCEL_RESERVATION, centerX, centerZ, List.of(), ClaimClientState.nextRequestId())); else clearSelection(); }, sideX + 10, bottom - 58, sideW - 20, 22, () -> false));
        // The areas screen gets server mode only if the user is still an admin.
        settingsButton = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.settings"), b -> minecraft.gui.setScreen(new ClaimAreasScreen(this, serverClaims && isAdmin())), sideX + 10, bottom - 30, sideW - 20, 22, () -> false));
        // Shares discard's y position; updateBankControls moves confirm and discard up whenever
        // this button is visible.
        rentButton = addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.rent.bank_title"), b -> minecraft.gui.setScreen(new ClaimRentScreen(this)), sideX + 10, bottom - 58, sideW - 20, 22));
        // These calls depend on the tab, rent, confirm and discard buttons created above, so they
        // must stay after them.
        updateLoaderControls(); updateBankControls(); request();
    }

    /**
     * Ignored while submitting. Changing the mode drops the selection and last result so no stale
     * message or quote carries over.
     */
    private void chooseMode(ClaimActionPayload.Action mode) {
        if (submitting) return;
        clearSelection(); ClaimClientState.clearResult(); selection.setMode(mode);
    }

    private void chooseTab(boolean loading) {
        // The loader tab is refused when loaderControlsAvailable is false; the claims tab can
        // always be chosen.
        if (submitting || loading && !loaderControlsAvailable()) return;
        clearSelection(); ClaimClientState.clearResult();
        // Switching tab also resets the mode to that tab's add action.
        loaderTab = loading; selection.setMode(loading ? ClaimActionPayload.Action.LOAD : ClaimActionPayload.Action.CLAIM);
    }

    /**
     * Resets pan and centers on the player's chunk; drawMap calls updateViewport every frame, so
     * the grid follows on the next render.
     */
    private void recenter() {
        if (minecraft.player == null) return;
        clearSelection();
        panX = panZ = 0;
        centerX = minecraft.player.chunkPosition().x();
        centerZ = minecraft.player.chunkPosition().z();
        request();
    }

    /**
     * Keeps about 58 cells across the longer map side at most. For a 532×434 map, ceil(532/58.0) =
     * 10, so cell cannot go below 10 px.
     */
    private int minimumCell() { return Math.max(6, (int) Math.ceil(Math.max(mapW, mapH) / 58.0)); }

    /**
     * Ignored during a selection drag or pan, where a size change would shift the chunk under the
     * cursor.
     */
    private void zoom(int change) {
        if (selection.isDragging() || panning) return;
        // Steps of 3 px between minimumCell and max(36, minimumCell); e.g. 18 → 21 on +1. The pan
        // offset is reset because it was measured in the old cell size.
        cell = Math.clamp(cell + change * 3, minimumCell(), Math.max(36, minimumCell()));
        panX = panZ = 0; updateViewport(); request();
    }

    /**
     * Example with mapW 532 and cell 18: columns = ceil(29.56)+2 = 32, firstX = centerX−15−1.
     * screenX(centerX) is then mapX+270, near the middle of the map.
     */
    private void updateViewport() {
        columns = (int) Math.ceil((double) mapW / cell) + 2; rows = (int) Math.ceil((double) mapH / cell) + 2;
        firstX = centerX - (columns - 2) / 2 - 1; firstZ = centerZ - (rows - 2) / 2 - 1;
    }
    private void request() {
        // View radius is half the larger grid side plus one, clamped to 16..31; 32 columns gives
        // 17.
        TelreRenClient.send(new ClaimActionPayload(ClaimActionPayload.Action.REQUEST, centerX, centerZ, List.of(), Math.clamp(Math.max(columns, rows) / 2 + 1, 16, 31)));
    }

    /**
     * Sends a per-chunk setting as the int argument, with the target chunk as the only list entry.
     */
    public void sendSettings(ClaimActionPayload.Action action, int option, int chunkX, int chunkZ) {
        TelreRenClient.send(new ClaimActionPayload(action, centerX, centerZ, List.of(new ClaimActionPayload.Chunk(chunkX, chunkZ)), option));
    }

    /**
     * String-valued variant of the same message; the int argument is fixed at 0.
     */
    public void sendSettings(ClaimActionPayload.Action action, String value, int chunkX, int chunkZ) {
        TelreRenClient.send(new ClaimActionPayload(action, centerX, centerZ, List.of(new ClaimActionPayload.Chunk(chunkX, chunkZ)), 0, value));
    }

    /**
     * enabled travels as the string "true" or "false". For example, permission ordinal 3 sends 19
     * for MEMBER and 3 for any other role.
     */
    public void sendRight(ClaimRole role, ClaimPermission permission, boolean enabled, int x, int z) {
        // member rights are encoded with an offset of 16 on the permission index
        TelreRenClient.send(new ClaimActionPayload(ClaimActionPayload.Action.SET_RIGHT, centerX, centerZ, List.of(new ClaimActionPayload.Chunk(x, z)), (role == ClaimRole.MEMBER ? 16 : 0) + permission.ordinal(), Boolean.toString(enabled)));
    }

    /**
     * Commits only a non-empty, finished selection with no submission running, and only when the
     * current preview says "ok".
     */
    private void commit() {
        if (pending.isEmpty() || submitting || selection.isDragging()) return;
        ClaimPreviewPayload quote = currentPreview(); if (quote == null || !quote.status().equals("ok")) return;
        ClaimClientState.clearResult();
        // submitNonce gets a fresh id; tick accepts the result whose requestId equals it.
        submitting = true; submitTicks = 0; submitNonce = ClaimClientState.nextRequestId();
        // pending is copied so later edits cannot change the sent batch. The accepted preview's
        // nonce goes along as the string argument.
        TelreRenClient.send(new ClaimActionPayload(selection.mode(), centerX, centerZ, List.copyOf(pending), submitNonce, Integer.toString(quote.nonce())).forServer(serverClaims));
    }

    /**
     * No-op while submitting, so the chunks stay on screen until the result arrives.
     */
    private void clearSelection() { if (submitting) return; selection.clear(); invalidatePreview(); }
    /**
     * Drawing a new previewNonce makes any late reply for an older selection fail the nonce match
     * in currentPreview.
     */
    private void invalidatePreview() { displayedPreview = null; previewPending = false; previewTicks = 0; ClaimClientState.clearPreview(); previewNonce = ClaimClientState.nextRequestId(); }
    /**
     * Adopts the stored preview only if its nonce matches and marks the request answered.
     * Otherwise it returns the last adopted preview, which may be null.
     */
    private ClaimPreviewPayload currentPreview() { ClaimPreviewPayload current = ClaimClientState.preview(); if (current != null && current.nonce() == previewNonce) { displayedPreview = current; previewPending = false; } return displayedPreview; }

    private void requestPreview() {
        // An empty selection needs no quote, so the old one is discarded.
        if (pending.isEmpty()) { invalidatePreview(); return; }
        // Only one preview request is in flight at a time. tick clears previewPending after 200
        // ticks to allow a retry.
        currentPreview(); if (previewPending) return;
        previewNonce = ClaimClientState.nextRequestId(); previewPending = true; previewTicks = 0;
        // Any mode other than LOAD, UNLOAD or CLAIM is previewed as an unclaim.
        ClaimActionPayload.Action action = switch (selection.mode()) { case LOAD -> ClaimActionPayload.Action.PREVIEW_LOAD; case UNLOAD -> ClaimActionPayload.Action.PREVIEW_UNLOAD; case CLAIM -> ClaimActionPayload.Action.PREVIEW_CLAIM; default -> ClaimActionPayload.Action.PREVIEW_UNCLAIM; };
        TelreRenClient.send(new ClaimActionPayload(action,
                centerX,
                centerZ,
                List.copyOf(pending),
                previewNonce).forServer(serverClaims));
    }

    @Override public void tick() {
        currentPreview();
        // Resends an unanswered preview after 200 ticks, unless a commit or drag is running.
        if (previewPending && ++previewTicks >= 200 && !submitting && !selection.isDragging()) { previewPending = false; requestPreview(); }
        updateBankControls();
        // When admin rights disappear, server mode is dropped. submitting is reset first because
        // clearSelection does nothing while it is set.
        if (serverClaims && !isAdmin()) { submitting = false; clearSelection(); serverClaims = false; }
        // On a loader-state change, the map is refreshed, except on the first observation when
        // lastLoading is null. A loader-tab selection is also re-previewed.
        updateLoaderControls(); ChunkLoaderStatePayload loading = ClaimClientState.loading(); if (!loading.equals(lastLoading)) { if (lastLoading != null) request(); lastLoading = loading; if (loaderTab && !pending.isEmpty() && !selection.isDragging() && !submitting) requestPreview(); }
        ClaimResultPayload result = ClaimClientState.result();
        // On a matching result: success clears the selection, while failure keeps the chunks and
        // asks for a fresh quote; the map is then refreshed. With no result after 200 ticks, the
        // next branch records a "timeout" result and does the same refresh and re-preview.
        if (submitting && result != null && result.requestId() == submitNonce) { submitting = false; if (successful(result.status())) clearSelection(); else { invalidatePreview(); requestPreview(); } request(); }
        else if (submitting && ++submitTicks >= 200) { submitting = false; ClaimClientState.applyResult(new ClaimResultPayload(submitNonce, "timeout")); invalidatePreview(); request(); requestPreview(); }
        // The map is refreshed every 20 ticks while any reservation is shown or the player has
        // one, otherwise every 100. A finished selection is re-previewed at the same time.
        if (++refreshTicks >= (ClaimClientState.reservations() != null && !ClaimClientState.reservations().cells().isEmpty() || ClaimClientState.ownReservation() ? 20 : 100)) { refreshTicks = 0; request(); if (!pending.isEmpty() && !submitting && !selection.isDragging()) requestPreview(); }
    }

    public ClaimSnapshotPayload.ShownClaim selectedClaim() { return claimAt(selectedX, selectedZ); }
    /**
     * Without a loaded level there is no dimension to look up, so the result is null.
     */
    private ClaimSnapshotPayload.ShownClaim claimAt(int x, int z) { return minecraft.level == null ? null : ClaimClientState.claimAt(minecraft.level.dimension().identifier().toString(), x, z); }
    /**
     * Falls back to the snapshot's dimension, then to "", when no level is loaded.
     */
    private String currentDimension() { return minecraft.level != null ? minecraft.level.dimension().identifier().toString() : ClaimClientState.snapshot() == null ? "" : ClaimClientState.snapshot().dimension(); }

    @Override protected void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, canvasWidth(), canvasHeight(), 0xFF0E1722); ClaimUi.mapFrame(g, 12, 18, canvasWidth() - 24, canvasHeight() - 32); ClaimUi.header(g, font, title, Component.translatable("better_claim.map.subtitle"), 27, 34, canvasWidth() - 64);
        ClaimUi.border(g, mapX - 2, mapY - 2, mapW + 4, mapH + 4, 0xFF080F17); ClaimUi.border(g, mapX - 1, mapY - 1, mapW + 2, mapH + 2, 0xFF536170);
        // The scissor clips cells that the extra columns and pan offset push past the map edges.
        g.fill(mapX, mapY, mapX + mapW, mapY + mapH, 0xFF15202A); g.enableScissor(mapX, mapY, mapX + mapW, mapY + mapH); drawMap(g);
        // The hover marker is hidden while panning and over the map's own buttons.
        if (inMap(mouseX, mouseY) && !overMapControls(mouseX, mouseY)) { if (!panning) ClaimMapMarkers.hovered(g, screenX(chunkX(mouseX)), screenY(chunkZ(mouseY)), cell); } g.disableScissor();
        g.fill(sideX - 11, mapY - 2, sideX - 9, mapY + mapH + 2, 0xFFB39B60); drawSide(g);
        if (confirmButton != null) {
            ClaimPreviewPayload preview=currentPreview();
            // LOAD additionally requires loading to be enabled for the current owner type. The
            // preview status must be exactly "ok".
            confirmButton.active = !pending.isEmpty() && !submitting && !selection.isDragging()
                    && (selection.mode() != ClaimActionPayload.Action.LOAD || ClaimClientState.loading().enabledFor(serverClaims))
                    && preview != null && ("ok".equals(preview.status()));
            // The label names the mode and includes the pending count, or shows the saving text
            // while a commit runs.
            confirmButton.setMessage(submitting ? Component.translatable("better_claim.map.saving") : Component.translatable(switch (selection.mode()) { case LOAD -> "better_claim.map.confirm_load"; case UNLOAD -> "better_claim.map.confirm_unload"; case CLAIM -> "better_claim.map.confirm_claim"; default -> "better_claim.map.confirm_unclaim"; }, pending.size()));
        }
        if (discardButton != null) {
            discardButton.active = (!pending.isEmpty() || ClaimClientState.ownReservation()) && !submitting;
            // The same button reads as a reservation cancel when nothing is selected and an own
            // reservation exists, matching its click handler.
            discardButton.setMessage(Component.translatable(pending.isEmpty()&&ClaimClientState.ownReservation() ? "better_claim.safety.cancel" : "better_claim.map.discard"));
        }
        if (settingsButton!=null) settingsButton.active = !submitting;
        unclaimButton.active = ownerButton.active = claimButton.active = !submitting;
        // On the loader tab, the add button is disabled when loading is off for the current owner
        // type.
        if (loaderTab && !ClaimClientState.loading().enabledFor(serverClaims)) claimButton.active = false;
        ownerButton.visible = isAdmin(); ownerButton.setMessage(Component.translatable(serverClaims ? "better_claim.map.owner_server" : "better_claim.map.owner_player"));
        updateLoaderControls(); updateBankControls(); claimsTabButton.active = loadersTabButton.active = !submitting;
        claimButton.setMessage(Component.translatable(loaderTab ? "better_claim.map.load" : "better_claim.map.claim"));
        unclaimButton.setMessage(Component.translatable(loaderTab ? "better_claim.map.unload" : "better_claim.map.unclaim"));
        ClaimUi.rule(g, 26, canvasHeight() - 38, canvasWidth() - 52);
        ClaimMapLegend.draw(g, font, 27, canvasHeight(), canvasWidth() - 54);
        // Widgets draw after the panels, and the hover tooltips draw last so they sit on top.
        renderChildren(g, mouseX, mouseY, partialTick); drawHover(g, mouseX, mouseY); drawPriceHover(g,mouseX,mouseY);
    }

    private void drawMap(GuiGraphicsExtractor g) {
        // Layers are drawn in this order: terrain, grid, claims, reservations, selection, then the
        // player dot. Grid lines are skipped below 12 px cells; each loop draws one more line than
        // cells.
        updateViewport();
        ClientLevel level = minecraft.level; ClaimSnapshotPayload snapshot = ClaimClientState.snapshot();
        if (level != null) drawTerrain(g, level);
        for (int column = 0; cell >= 12 && column <= columns; column++) { int x = screenX(firstX + column); g.fill(x, mapY, x + 1, mapY + mapH, 0x303F5367); }
        for (int row = 0; cell >= 12 && row <= rows; row++) { int y = screenY(firstZ + row); g.fill(mapX, y, mapX + mapW, y + 1, 0x303F5367); }
        // Claims are drawn only when the snapshot belongs to the loaded dimension. The loader
        // marker also requires loading to be enabled for that claim's owner type.
        if (snapshot!=null && level!=null && snapshot.dimension().equals(level.dimension().identifier().toString())) for (var claim: snapshot.claims()) { if (!visible(claim.x(),claim.z())) continue; int x=screenX(claim.x()), y=screenY(claim.z()); ClaimMapMarkers.claimed(g, x, y, cell, claim.role(), claim.isServerClaim()); if (claim.forceLoaded() && ClaimClientState.loading().enabledFor(claim.isServerClaim())) ClaimMapMarkers.loader(g, x, y, cell); }
        ClaimReservationPayload reservation = ClaimClientState.reservations(); if (reservation != null&&reservation.dimension().equals(currentDimension())) {
            for (ClaimReservationPayload.Cell cellState:reservation.cells()) if (visible(cellState.x(),cellState.z())) {
                int x=screenX(cellState.x()), y=screenY(cellState.z());
                // Recovery reservations get a separate tint and outline colour from ordinary
                // reservations.
                g.fill(x+1,y+1,x+cell-1,y+cell-1,cellState.recovery()?0x66E0A060:0x6690D8FF); outline(g,x,y,cell,cellState.recovery()?0xFFE0A060:ClaimMapMarkers.RESERVED);
                if (cell>=12) g.text(font,"…",x+cell/2-3,y+cell/2-4,0xFFFFFFFF,true);
            }
        }
        for (var selected:pending) if (visible(selected.x(),selected.z())) { int x=screenX(selected.x()),y=screenY(selected.z()); ClaimMapMarkers.selection(g,x,y,cell,selection.mode()); }
        // The dot has radius 2 at cells of 12 px or more, otherwise 1, and sits on a dark square
        // one pixel larger on each side.
        if (snapshot != null&&visible(snapshot.playerX(),snapshot.playerZ())) { int x=screenX(snapshot.playerX())+cell/2,y=screenY(snapshot.playerZ())+cell/2,radius=cell>=12?2:1; g.fill(x-radius-1,y-radius-1,x+radius+2,y+radius+2,0xFF101925); g.fill(x-radius,y-radius,x+radius+1,y+radius+1,0xFFFFFFFF); }
    }
    /**
     * Terrain textures cover 16×16-chunk regions at 16 texels per chunk in a 256×256 image. Each
     * overlapping region blits only its visible slice, scaled to cell px per chunk.
     */
    private void drawTerrain(GuiGraphicsExtractor g, ClientLevel level) {
        int endX = firstX + columns, endZ = firstZ + rows;
        // Example: firstX = −20 and columns = 32 give endX = 12, so regions −2..0. For region −2
        // the slice is chunks −20..−16, starting at u = (−20+32)·16 = 192, 64 texels wide, drawn
        // 4·cell px wide.
        for (int regionZ = Math.floorDiv(firstZ, 16); regionZ <= Math.floorDiv(endZ - 1, 16); regionZ++) for (int regionX = Math.floorDiv(firstX, 16); regionX <= Math.floorDiv(endX - 1, 16); regionX++) {
            Identifier texture = ExploredTerrainCache.texture(level, regionX, regionZ); if (texture == null) continue;
            int sourceX = Math.max(firstX, regionX * 16), sourceEndX = Math.min(endX, regionX * 16 + 16);
            int sourceZ = Math.max(firstZ, regionZ * 16), sourceEndZ = Math.min(endZ, regionZ * 16 + 16);
            g.blit(RenderPipelines.GUI_TEXTURED, texture, screenX(sourceX), screenY(sourceZ), (sourceX - regionX * 16) * 16, (sourceZ - regionZ * 16) * 16, (sourceEndX - sourceX) * cell, (sourceEndZ - sourceZ) * cell, (sourceEndX - sourceX) * 16, (sourceEndZ - sourceZ) * 16, 256, 256);
        }
    }

    /**
     * Half-open range over the whole grid, including the two spare off-map cells.
     */
    private boolean visible(int x,int z){ return x>=firstX&&x<firstX+columns&&z>=firstZ&&z<firstZ+rows; }
    /**
     * The −1 puts firstX one cell left of mapX; the rounded pan is added on top. chunkX below is
     * the inverse.
     */
    private int screenX(int x){ return mapX + (x - firstX - 1) * cell + (int) Math.round(panX); }
    private int screenY(int z){ return mapY + (z - firstZ - 1) * cell + (int) Math.round(panZ); }

    private void drawSide(GuiGraphicsExtractor g) {
        // The side panel has three stacked cards: details of the selected chunk, mode controls,
        // and the selection summary.
        int x = sideX, y = mapY; ClaimUi.card(g, x, y, sideW, 82);
        section(g, selectedClaim()!=null&&selectedClaim().isServerClaim()?"better_claim.map.server_chunk":"better_claim.map.details", x, y);
        g.text(font, Component.translatable("better_claim.map.coordinates", selectedX, selectedZ), x + 10, y + 35, ClaimUi.TEXT, true);
        ClaimSnapshotPayload.ShownClaim claim = selectedClaim(); ClaimReservationPayload.Cell reserved = ClaimClientState.reservationAt(currentDimension(), selectedX, selectedZ);
        // An unclaimed but reserved chunk shows the reserver and remaining time, with
        // rent-recovery wording when the reservation is a recovery.
        if (claim == null && reserved != null) { g.text(font, fit(Component.translatable(reserved.recovery()?"better_claim.rent.reserved_owner":"better_claim.safety.reserved_owner",reserved.owner()).getString(), sideW - 20), x + 10, y + 49, ClaimUi.TEXT, true); g.text(font, fit(Component.translatable(reserved.recovery()?"better_claim.rent.reserved_time":"better_claim.safety.reserved_time", ClaimDuration.format(ClaimClientState.remaining(reserved.seconds()))).getString(), sideW - 20), x + 10, y + 64, ClaimUi.MUTED, true); }
        else if (claim == null) g.text(font, Component.translatable("better_claim.map.free"), x + 10, y + 51, ClaimUi.MUTED, true);
        else { g.text(font, fit(claim.name().isBlank() ? Component.translatable("better_claim.map.unnamed").getString() : claim.name(), sideW - 20), x + 10, y + 49, ClaimUi.TEXT, true); if (!claim.isServerClaim()) g.text(font, fit(Component.translatable("better_claim.map.owner",claim.ownerName()).getString(), sideW - 20), x + 10, y + 64, ClaimUi.MUTED, true); }

        ClaimUi.card(g, x, modeY, sideW, 90);
        // Only non-admins see the pan hint; admins have the owner button in that row.
        if (!isAdmin()) g.text(font, Component.translatable("better_claim.map.pan_hint"), x + 10, modeY + 68, ClaimUi.MUTED, true);

        // The selection card stretches down to the map's bottom edge.
        ClaimUi.card(g, x, selectionY, sideW, mapY + mapH - selectionY);
        section(g, loaderTab ? "better_claim.map.loaders_tab" : "better_claim.map.selection_label", x, selectionY); ClaimSnapshotPayload snapshot = ClaimClientState.snapshot();
        g.text(font, Component.translatable("better_claim.map.pending", pending.size()), x + 10, selectionY + 37, ClaimUi.GOLD, true);
        if (snapshot != null) {
            ClaimPreviewPayload p = currentPreview(); boolean validPreview = p != null && !pending.isEmpty();
            ChunkLoaderStatePayload loading = ClaimClientState.loading();
            // The "after" count is the preview's result when one applies. Otherwise it is the
            // current total for the tab and owner, where player claims include own reserved
            // chunks. The limit shows ∞ for a server loader limit of 0, for server claims, and for
            // a player limit of 0.
            g.text(font, Component.translatable(loaderTab ? "better_claim.map.loader_after" : "better_claim.map.after",
                    validPreview ? p.resultingCount()
                            : loaderTab ? serverClaims ? snapshot.serverLoaders() : loading.owned()
                                    : serverClaims ? snapshot.serverOwned()
                                            : snapshot.owned()
                                                    + (ClaimClientState.reservations() == null ? 0 : ClaimClientState.reservations().ownChunks()),
                    loaderTab ? serverClaims ? loading.serverLimit()==0?"∞":loading.serverLimit() : loading.limit()
                            : !serverClaims && snapshot.limit() != 0 ? snapshot.limit() : "∞"), x + 10, selectionY + 50, ClaimUi.MUTED, true);
            ClaimPayment payment = selectedPayment();
            // Price of the next single chunk, given how many the player already counts for
            // payment.
            int nextCost = payment.total(ownedForPayment(), 1);
            Component unit = Component.translatable(payment.doubling() ? "better_claim.map.price_next" : "better_claim.map.price_each", payment.display(nextCost));
            // The total shows a dash with no selection, the preview's cost once a preview exists,
            // and an ellipsis while waiting.
            Component total = Component.translatable("better_claim.map.price_total", pending.isEmpty() ? Component.literal("—") : validPreview ? p.payment().display(p.cost()) : Component.literal("…"));
            g.text(font, fit(unit.getString(), sideW - 20), x + 10, selectionY + 63, ClaimUi.MUTED, true); g.text(font, fit(total.getString(), sideW - 20), x + 10, selectionY + 76, ClaimUi.TEXT, true);
        }
        ClaimPreviewPayload preview = currentPreview(); ClaimResultPayload result = ClaimClientState.result(); int statusColor = ClaimUi.MUTED;
        // Status precedence: dragging hint, then preview status (or "checking"), then own
        // reservation summary, then last result, then help text for the current tab and owner.
        Component status=selection.isDragging()?Component.translatable("better_claim.map.release") : !pending.isEmpty() ? (preview==null?Component.translatable("better_claim.map.checking"):Component.translatable("better_claim.message."+preview.status())) : ClaimClientState.ownReservation()?Component.translatable("better_claim.safety.own_pending",ClaimClientState.reservations().ownBatches(),ClaimClientState.reservations().ownChunks(),ClaimDuration.format(ClaimClientState.remaining(ClaimClientState.reservations().ownSeconds()))):result==null?Component.translatable(loaderTab&&serverClaims&&!ClaimClientState.loading().serverEnabled()?"better_claim.map.server_loaders_paused":(pending.isEmpty() ? (serverClaims ? "better_claim.map.server_help" : loaderTab ? "better_claim.map.loader_help" : "better_claim.map.empty") : "better_claim.map.checking")):Component.translatable("better_claim.message."+result.status());
        if (selection.isDragging()) statusColor = ClaimUi.MUTED;
        else if (!pending.isEmpty()) { statusColor = preview == null ? ClaimUi.MUTED : preview.status().equals("ok") ? 0xFFBFE6B8 : 0xFFFFA8A8; }
        else if (ClaimClientState.ownReservation()) statusColor=ClaimMapMarkers.RESERVED; else if (result != null) statusColor = successful(result.status()) ? 0xFFBFE6B8 : 0xFFFFA8A8;
        var lines = font.split(status, sideW - 20);
        // Only two status lines fit when the rent button is shown, because confirm moves up to
        // make room for it.
        for (int line = 0; line < Math.min(rentButton.visible?2:3, lines.size()); line++)
            g.text(font, lines.get(line), x + 10, selectionY + 94 + line * 10, statusColor, true);
        // The confirm tooltip repeats the status, so the reason confirm is disabled is visible on
        // hover.
        confirmButton.setTooltip(Tooltip.create(status));
    }

    /**
     * Section header: a 2×2 block of gold squares, the title, and a rule underneath.
     */
    private void section(GuiGraphicsExtractor g,String key,int x,int y){ g.fill(x+10,y+12,x+13,y+15,ClaimUi.GOLD); g.fill(x+15,y+12,x+18,y+15,ClaimUi.GOLD); g.fill(x+10,y+17,x+13,y+20,ClaimUi.GOLD); g.fill(x+15,y+17,x+18,y+20,ClaimUi.GOLD); g.text(font,Component.translatable(key),x+25,y+12,ClaimUi.GOLD,true); ClaimUi.rule(g,x+10,y+27,sideW-20); }

    private void drawHover(GuiGraphicsExtractor g,int mx,int my){
        // No tooltip while panning, dragging, or over the map's own buttons.
        if(panning||selection.isDragging()||!inMap(mx,my)||overMapControls(mx,my)) return;
        ClaimSnapshotPayload.ShownClaim claim=claimAt(chunkX(mx),chunkZ(my)); ClaimReservationPayload.Cell reserved=ClaimClientState.reservationAt(currentDimension(),chunkX(mx),chunkZ(my));
        // A reservation tooltip wins over any claim tooltip for the same chunk.
        if(reserved!=null){ ClaimUi.hint(g,font,font.split(Component.translatable(reserved.recovery()?"better_claim.rent.marker":"better_claim.safety.marker",reserved.owner(),ClaimDuration.format(ClaimClientState.remaining(reserved.seconds()))),250),mx,my,canvasWidth(),canvasHeight()); return; }
        // The force-loaded line is added only when loading is enabled for that claim's owner type.
        if(claim==null) return; Component name=claim.name().isBlank()?Component.translatable("better_claim.map.unnamed"):Component.literal(claim.name()); Component owner=claim.isServerClaim()?Component.translatable("better_claim.map.server_owner_hover"):Component.translatable("better_claim.map.owner",claim.ownerName()); boolean loaded=ClaimClientState.loading().enabledFor(claim.isServerClaim())&&claim.forceLoaded(); Component hint=Component.empty().append(name.copy().withColor(0xFFC95B)).append("\n").append(owner.copy().withColor(0x9FAFC3)); if(loaded) hint=hint.copy().append("\n").append(Component.translatable("better_claim.map.loaded").withColor(0xBBA7FF)); ClaimUi.hint(g,font,font.split(hint,250),mx,my,canvasWidth(),canvasHeight());
    }

    private void drawPriceHover(GuiGraphicsExtractor g,int mx,int my){
        // The band selectionY+60..88 covers the unit price line (y+63) and the total line (y+76),
        // split at y+73. The total tooltip needs a selection and a preview, and uses the preview's
        // payment.
        if(mx<sideX||mx>=sideX+sideW||my<selectionY+60||my>selectionY+88) return; ClaimPayment payment=selectedPayment(); ClaimPreviewPayload preview=currentPreview(); boolean total=my>=selectionY+73; if(total&&(pending.isEmpty()||preview==null)) return; if(total) payment=preview.payment();
        // Item payments also show the item id after the price.
        Component price=payment.display(total?preview.cost():payment.total(ownedForPayment(),1)); if(payment.mode()==ClaimPayment.Mode.ITEM) price=price.copy().append(" ("+payment.itemId()+")"); ClaimUi.hint(g,font,font.split(price,250),mx,my,canvasWidth(),canvasHeight());
    }
    /**
     * Removals and server-owned actions are free. Otherwise the price is the loader or claim price
     * for the current tab.
     */
    private ClaimPayment selectedPayment() { return serverClaims||selection.mode()==ClaimActionPayload.Action.UNCLAIM||selection.mode()==ClaimActionPayload.Action.UNLOAD?ClaimPayment.FREE:loaderTab?ClaimClientState.loading().loaderPayment():ClaimClientState.loading().claimPayment(); }
    /**
     * Same baseline as the "after" line: 0 for server mode, owned loaders on the loader tab, else
     * owned claims plus own reserved chunks.
     */
    private int ownedForPayment() { ClaimSnapshotPayload snapshot=ClaimClientState.snapshot(); if(snapshot==null||serverClaims)return 0; if(loaderTab)return ClaimClientState.loading().owned(); ClaimReservationPayload reservations=ClaimClientState.reservations(); return snapshot.owned()+(reservations==null?0:reservations.ownChunks()); }
    /**
     * Every other status, including "timeout", counts as a failure.
     */
    private static boolean successful(String status) { return status.equals("claimed")||status.equals("reserved")||status.equals("reservation_cancelled")||status.equals("removed")||status.equals("loading_started")||status.equals("loading_stopped"); }
    /**
     * Reserves 10 px for the ellipsis when the text is too wide.
     */
    private String fit(String value,int max){ return font.width(value)<=max?value:font.plainSubstrByWidth(value,max-10)+"…"; }

    /**
     * One-pixel frame inside the size×size square at x, y.
     */
    private static void outline(GuiGraphicsExtractor g,int x,int y,int size,int color){ g.fill(x,y,x+size,y+1,color); g.fill(x,y+size-1,x+size,y+size,color); g.fill(x,y,x+1,y+size,color); g.fill(x+size-1,y,x+size,y+size,color); }

    private boolean inMap(double x,double y){ return x>=mapX&&x<mapX+mapW&&y>=mapY&&y<mapY+mapH; }
    /**
     * Inverse of screenX; floor keeps points left of or above the map at lower indices. Example:
     * cell 18 and no pan, x = mapX+5 gives firstX+1, which screenX places at mapX.
     */
    private int chunkX(double x){ return firstX+1+(int)Math.floor((x-mapX-Math.round(panX))/cell); } private int chunkZ(double y){ return firstZ+1+(int)Math.floor((y-mapY-Math.round(panZ))/cell); }
    /**
     * Clamps the point to the map so a drag that leaves the map stays on the edge chunk.
     */
    private int clampedChunkX(double x){ return chunkX(Math.clamp(x,mapX,mapX+mapW-1)); } private int clampedChunkZ(double y){ return chunkZ(Math.clamp(y,mapY,mapY+mapH-1)); }
    private boolean isAdmin() { return ClaimClientState.snapshot()!=null&&ClaimClientState.snapshot().admin(); }
    /**
     * Server mode needs an admin and at least one server claim. Player mode needs loading enabled
     * and at least one owned claim.
     */
    private boolean loaderControlsAvailable() { ClaimSnapshotPayload snapshot=ClaimClientState.snapshot(); return snapshot!=null&&(serverClaims?isAdmin()&&snapshot.serverOwned()>0:ClaimClientState.loading().enabled()&&snapshot.owned()>0); }
    /**
     * The claims tab widens to full width when the loader tab is hidden. A loader tab that is no
     * longer available falls back to claims; submitting is reset so chooseTab does not return
     * early.
     */
    private void updateLoaderControls() { boolean available=loaderControlsAvailable(); claimsTabButton.visible=true; claimsTabButton.setWidth(available?(sideW-24)/2:sideW-20); loadersTabButton.visible=available; if(loaderTab&&!available){submitting=false; chooseTab(false);} }

    /**
     * The rent button shows only in player mode when rent is available, and then pushes confirm
     * and discard up by 28 px.
     */
    private void updateBankControls(){ rentButton.visible=!serverClaims&&ClaimClientState.rentAvailable(); int bottom=mapY+mapH; confirmButton.setY(bottom-(rentButton.visible?120:92)); discardButton.setY(bottom-(rentButton.visible?86:58)); rentButton.active=!submitting; }
    @Override protected boolean mouseClickedScaled(MouseButtonEvent event, boolean doubleClick) {
        // A left press during a pan is recorded but blocked until its release, so it cannot start
        // a selection mid-pan.
        if(panning){ if(event.button()==0){ leftMapDown=true; blockLeftUntilRelease=true; } return true; }
        // While the left button is held, presses are handled here even outside the map.
        if(leftMapDown||inMap(event.x(),event.y())&&!overMapControls(event.x(),event.y())) {
            if(submitting) return true;
            // A right or middle press starts a pan and rolls back any running selection drag. If
            // left is already down, it stays blocked until released.
            if (event.button()==2||event.button()==1){ if(selection.isDragging())restoreBeforeGesture(); blockLeftUntilRelease=leftMapDown; panning=true; panButton=event.button(); return true; }
            if(event.button()!=0) return false; if(blockLeftUntilRelease||leftMapDown) return true; leftMapDown=true;
            // The state before the gesture is saved so restoreBeforeGesture can undo it.
            beforeGesture=selection.save(); beforeGestureX=selectedX; beforeGestureZ=selectedZ;
            selection.press(event.button(),chunkX(event.x()),chunkZ(event.y()));
            // The pressed chunk becomes the details target. The old result and quote are dropped
            // since the selection is changing.
            selectedX=chunkX(event.x()); selectedZ=chunkZ(event.y()); ClaimClientState.clearResult(); invalidatePreview(); return true; }
        return super.mouseClickedScaled(event, doubleClick);
    }
    /**
     * The center and zoom buttons sit over the map and must not act as map clicks.
     */
    private boolean overMapControls(double x,double y){ return overButton(centerButton,x,y)||overButton(zoomInButton,x,y)||overButton(zoomOutButton,x,y); }
    private static boolean overButton(Button button,double x,double y){ return button!=null&&x>=button.getX()&&x<button.getX()+button.getWidth()&&y>=button.getY()&&y<button.getY()+button.getHeight(); }
    /**
     * No-op without a saved snapshot. After restoring, the preview is invalidated because the
     * selection changed.
     */
    private void restoreBeforeGesture(){ if(beforeGesture==null)return; selection.restore(beforeGesture); selectedX=beforeGestureX; selectedZ=beforeGestureZ; invalidatePreview(); }
    /**
     * Rolls back an unfinished selection drag and clears all press, pan and block flags.
     */
    private void resetMouseGesture(){ if(selection.isDragging())restoreBeforeGesture(); panning=blockLeftUntilRelease=leftMapDown=false; beforeGesture=null; }
    private void updateDrag(double x,double y){ selection.drag(clampedChunkX(x),clampedChunkZ(y)); }
    /**
     * Keeps the drag rectangle following the cursor even when no button-drag event arrives.
     */
    @Override protected void mouseMovedScaled(double x, double y){ if(selection.isDragging())updateDrag(x,y); super.mouseMovedScaled(x,y); }
    @Override protected boolean mouseDraggedScaled(MouseButtonEvent event, double dx, double dy) {
        if(blockLeftUntilRelease&&event.button()==0) return true;
        // Whole cells of pan move the center the opposite way, with the remainder kept in
        // panX/panZ. Example: cell 18 and panX 40 give stepX 2, centerX −= 2 and panX = 4; −40
        // gives −2 and −4. The center is held within MAX_VIEW_DISTANCE chunks of the player.
        if(panning&&event.button()==panButton){ panX+=dx; panZ+=dy; int stepX=(int)(panX/cell), stepZ=(int)(panZ/cell); if(stepX!=0||stepZ!=0){ centerX-=stepX; centerZ-=stepZ; if(minecraft.player!=null){ centerX=Math.clamp(centerX,minecraft.player.chunkPosition().x()-ClaimNetwork.MAX_VIEW_DISTANCE,minecraft.player.chunkPosition().x()+ClaimNetwork.MAX_VIEW_DISTANCE); centerZ=Math.clamp(centerZ,minecraft.player.chunkPosition().z()-ClaimNetwork.MAX_VIEW_DISTANCE,minecraft.player.chunkPosition().z()+ClaimNetwork.MAX_VIEW_DISTANCE); } panX-=stepX*cell; panZ-=stepZ*cell; updateViewport(); } return true; }
        if(selection.isDragging()){ updateDrag(event.x(),event.y()); return true; }
        return super.mouseDraggedScaled(event,dx,dy);
    }
    @Override protected boolean mouseReleasedScaled(MouseButtonEvent event) {
        // Releasing left ends the press and drops the snapshot. A blocked press is swallowed here
        // so it does nothing else.
        if(event.button()==0){ leftMapDown=false; beforeGesture=null; if(blockLeftUntilRelease){ blockLeftUntilRelease=false; return true; } }
        // After a pan the view has moved, so map data and the preview are requested again.
        if(panning&&event.button()==panButton){ panning=false; request(); requestPreview(); return true; }
        // When the selection reports a finished gesture, a quote is requested for the new
        // selection.
        if(selection.release(event.button(),clampedChunkX(event.x()),clampedChunkZ(event.y()))){ requestPreview(); return true; }
        return super.mouseReleasedScaled(event);
    }
    /**
     * Each scroll event over the map zooms by exactly one step, whatever its magnitude.
     */
    @Override protected boolean mouseScrolledScaled(double mx, double my, double scrollX, double scrollY) { if(inMap(mx,my)){zoom(scrollY>0?1:-1);return true;} return super.mouseScrolledScaled(mx,my,scrollX,scrollY); }
}
