/*
 * Admin settings screen built from a server snapshot. The constructor and applySnapshot copy flags
 * and payment modes into fields, and init builds every text box and button of every page at once.
 * page(), safetyPage() and rentPage() then choose which widgets are visible and clickable, because
 * widgets of different pages share screen positions. renderScaled relabels the toggle buttons from
 * the boolean fields each frame and draws the labels, previews and field frames around the
 * widgets. save() parses all boxes into an AdminActionPayload and sends it, and applySnapshot
 * later sets the status to saved or invalid from the snapshot's accepted flag.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimDuration;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRentConfig;
import dev.telreren.claim.ClaimRentSettings;
import dev.telreren.claim.ClaimSafetySettings;
import dev.telreren.network.AdminActionPayload;
import dev.telreren.network.AdminSnapshotPayload;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class ClaimAdminScreen extends ScaledClaimScreen {
    /**
     * Last snapshot applied. New boxes take their first values from it, and draft building falls
     * back to its values for fields of payment modes that are not selected.
     */
    private AdminSnapshotPayload current;
    /**
     * These fields are reassigned on every init and are all listed in fields(), which drives
     * hiding, hit tests and frame drawing.
     */
    private EditBox limitBox, costBox, radiusBox, itemBox, itemCountBox, loaderLimitBox, serverLimitBox, loaderCostBox, loaderItemBox, loaderItemCountBox;
    private EditBox claimDelayBox, combatDelayBox, pvpDelayBox;
    private EditBox rentCostBox, rentIntervalBox, rentGraceBox, rentRecoveryBox, rentItemBox;
    private EditBox loaderRentCostBox, loaderRentIntervalBox, loaderRentGraceBox, loaderRentItemBox;
    /**
     * loaderRentPage picks the loader sub-tab inside the rent page. No page switch resets it, so
     * going back to rent reopens the last sub-tab.
     */
    private boolean loaderRentPage, loaderRentEnabled;
    private ClaimPayment.Mode loaderRentMode;
    private Button rentClaimsButton, rentLoadersButton, loaderRentEnabledButton, loaderRentPaymentButton;
    private boolean safetyPage, rentPage, rentEnabled;
    private Button rentEnabledButton, rentPaymentButton;
    private ClaimPayment.Mode rentMode;
    private Button loadingButton, serverLoadingButton, adjacentButton, explosionButton, bypassButton, paymentButton, loaderPaymentButton, claimDoublingButton, loaderDoublingButton;
    /**
     * rentPage and safetyPage take precedence over loaderPage in restorePage, renderScaled and the
     * footer. loaderPage only picks between claim and loader content when both are false.
     */
    private boolean loading, serverLoading, loaderPage, adjacent, explosions, bypass, claimDoubling, loaderDoubling;
    private ClaimPayment.Mode claimMode, loaderMode;
    /**
     * Feedback drawn in gold at the bottom of the payment column; empty until a save or snapshot
     * sets it.
     */
    private Component status = Component.empty();

    /**
     * Only flags and modes are copied here. Numbers and item ids are read from current when init
     * first builds the boxes.
     */
    public ClaimAdminScreen(AdminSnapshotPayload snapshot) {
        super(Component.translatable("better_claim.admin.title"), 800, 560);
        this.current = snapshot;
        adjacent = snapshot.adjacent(); explosions = snapshot.explosions(); bypass = snapshot.operatorBypass(); loading = snapshot.chunkLoading();
        claimMode = snapshot.claimPayment().mode(); loaderMode = snapshot.loaderPayment().mode();
        claimDoubling = snapshot.claimPayment().doubling(); loaderDoubling = snapshot.loaderPayment().doubling(); serverLoading = snapshot.serverChunkLoading();
        rentEnabled = snapshot.rent().enabled(); rentMode = snapshot.rent().settings().mode();
        loaderRentEnabled = snapshot.loaderRent().enabled(); loaderRentMode = snapshot.loaderRent().settings().mode();
    }

    /**
     * The rules column takes three fifths of the width left after 64 px of margins and gap. For a
     * canvas 800 wide, (800 - 64) * 3 / 5 = 441, so the payment column starts at 479 and is 800 -
     * 479 - 26 = 295 wide.
     */
    private int rulesWidth() { return (canvasWidth() - 64) * 3 / 5; }
    private int paymentX() { return 38 + rulesWidth(); }
    private int paymentWidth() { return canvasWidth() - paymentX() - 26; }

    @Override protected void init() {
        // Opens the policy screen on its rights tab with this screen as parent. Its state supplier
        // is fixed to false, unlike the tab buttons, whose supplier follows the open page.
        addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.policy.server_rules"),
                b -> minecraft.gui.setScreen(new ClaimPolicyScreen(this, null, ClaimPolicyScreen.Tab.RIGHTS)),
                canvasWidth() - 300, 29, 164, 24, () -> false));
        int rulesWidth = rulesWidth(), rightX = paymentX();
        int boxWidth = 126, boxX = rulesWidth - 112, topY = 74, innerX = rightX + 12, innerWidth = paymentWidth() - 24;
        // Four tabs share the width minus 88 px: 26 px margins on each side plus three 12 px gaps.
        // The last tab therefore ends 26 px from the right edge; for a width of 800 each tab is
        // (800 - 88) / 4 = 178 wide.
        int half = (canvasWidth() - 88) / 4; addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.claims_tab"), b -> page(false), 26, topY, half, 28, () -> !loaderPage && !safetyPage && !rentPage));
        addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.loaders_tab"), b -> page(true), 38 + half, topY, half, 28, () -> loaderPage && !safetyPage && !rentPage));
        addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.admin.safety"), b -> safetyPage(), 50 + half * 2, topY, half, 28, () -> safetyPage));
        addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.admin.rent"), b -> rentPage(), 62 + half * 3, topY, half, 28, () -> rentPage));
        // Several widgets share coordinates across pages: limitBox and loadingButton sit at y 164,
        // and costBox and itemCountBox at y 246. Only the page methods keep one of each pair
        // visible and active.
        limitBox = box(limitBox, current.limit(), "limit", boxX, 164, boxWidth, 6);
        radiusBox = box(radiusBox, current.radius(), "radius", boxX, 208, boxWidth, 3);
        // The state is inverted: this button reads on when adjacent is false, matching the
        // separate_bases label drawn beside it.
        adjacentButton = toggleButton(() -> adjacent = !adjacent, boxX, 252, boxWidth, () -> !adjacent);
        explosionButton = toggleButton(() -> explosions = !explosions, boxX, 296, boxWidth, () -> explosions);
        bypassButton = toggleButton(() -> bypass = !bypass, boxX, 340, boxWidth, () -> bypass);
        loadingButton = toggleButton(() -> loading = !loading, boxX, 164, boxWidth, () -> loading);
        loaderLimitBox = box(loaderLimitBox, current.loaderLimit(), "loader_limit", boxX, 208, boxWidth, 3);
        serverLimitBox = box(serverLimitBox, current.serverLoaderLimit(), "server_loader_limit", boxX, 252, boxWidth, 6);
        serverLoadingButton = toggleButton(() -> serverLoading = !serverLoading, boxX, 296, boxWidth, () -> serverLoading);
        // Safety delays reuse the rows of the claim page; they are only shown by safetyPage().
        claimDelayBox = box(claimDelayBox, current.safety().claimSeconds(), "claim_delay", boxX, 164, boxWidth, 4);
        combatDelayBox = box(combatDelayBox, current.safety().combatSeconds(), "combat_delay", boxX, 208, boxWidth, 3);
        pvpDelayBox = box(pvpDelayBox, current.safety().pvpSeconds(), "pvp_delay", boxX, 252, boxWidth, 4);
        // The two rent sub-tab buttons split the rules column minus 36 px, which covers the side
        // margins and a 12 px gap between them.
        int toggleHalf = (rulesWidth - 36) / 2;
        rentClaimsButton = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.claims_tab"), b -> chooseRent(false), 38, 160, toggleHalf, 26, () -> !loaderRentPage));
        rentLoadersButton = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.loaders_tab"), b -> chooseRent(true), 50 + toggleHalf, 160, toggleHalf, 26, () -> loaderRentPage));
        rentEnabledButton = toggleButton(() -> rentEnabled = !rentEnabled, boxX, 204, boxWidth, () -> rentEnabled);
        rentCostBox = box(rentCostBox, current.rent().settings().cost(), "rent_cost", boxX, 248, boxWidth, 6);
        rentIntervalBox = box(rentIntervalBox, current.rent().settings().intervalSeconds(), "rent_interval", boxX, 292, boxWidth, 8);
        rentGraceBox = box(rentGraceBox, current.rent().settings().graceSeconds(), "rent_grace", boxX, 336, boxWidth, 8);
        rentRecoveryBox = box(rentRecoveryBox, current.rent().recoverySeconds(), "rent_recovery", boxX, 380, boxWidth, 8);
        // After cycling the mode, rentPage() runs again so the item box shows or hides at once.
        // The claim and loader payment buttons below do the same through page(loaderPage).
        rentPaymentButton = toggleButton(() -> { rentMode = rentMode.next(); rentPage(); }, innerX, 184, innerWidth, () -> true);
        rentItemBox = box(rentItemBox, current.rent().settings().item(), "item", innerX, 246, innerWidth, 256);
        loaderRentEnabledButton = toggleButton(() -> loaderRentEnabled = !loaderRentEnabled, boxX, 204, boxWidth, () -> loaderRentEnabled);
        loaderRentCostBox = box(loaderRentCostBox, current.loaderRent().settings().cost(), "loader_rent_cost", boxX, 248, boxWidth, 6);
        loaderRentIntervalBox = box(loaderRentIntervalBox, current.loaderRent().settings().intervalSeconds(), "rent_interval", boxX, 292, boxWidth, 8);
        loaderRentGraceBox = box(loaderRentGraceBox, current.loaderRent().settings().graceSeconds(), "rent_grace", boxX, 336, boxWidth, 8);
        loaderRentPaymentButton = toggleButton(() -> { loaderRentMode = loaderRentMode.next(); rentPage(); }, innerX, 184, innerWidth, () -> true);
        loaderRentItemBox = box(loaderRentItemBox, current.loaderRent().settings().item(), "item", innerX, 246, innerWidth, 256);
        paymentButton = toggleButton(() -> { claimMode = claimMode.next(); page(loaderPage); }, innerX, 184, innerWidth, () -> true);
        loaderPaymentButton = toggleButton(() -> { loaderMode = loaderMode.next(); page(loaderPage); }, innerX, 184, innerWidth, () -> true);
        // XP cost and item count share one slot. page() shows the cost box in XP mode and the
        // count box in ITEM mode; the item id box sits lower, at y 308.
        costBox = box(costBox, current.xpCost(), "cost", innerX, 246, innerWidth, 6);
        itemCountBox = box(itemCountBox, current.claimPayment().items(), "item_count", innerX, 246, innerWidth, 6);
        itemBox = box(itemBox, current.claimPayment().itemId(), "item", innerX, 308, innerWidth, 256);
        loaderCostBox = box(loaderCostBox, current.loaderCost(), "loader_cost", innerX, 246, innerWidth, 6);
        loaderItemCountBox = box(loaderItemCountBox, current.loaderPayment().items(), "item_count", innerX, 246, innerWidth, 6);
        loaderItemBox = box(loaderItemBox, current.loaderPayment().itemId(), "item", innerX, 308, innerWidth, 256);
        // Both doubling toggles sit at the same spot; page() shows the one for the open tab, and
        // only when its mode is not FREE.
        claimDoublingButton = toggleButton(() -> claimDoubling = !claimDoubling, innerX, 410, innerWidth, () -> claimDoubling);
        loaderDoublingButton = toggleButton(() -> loaderDoubling = !loaderDoubling, innerX, 410, innerWidth, () -> loaderDoubling);
        addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.admin.save"), b -> save(), innerX, canvasHeight() - 90, innerWidth, 26, () -> true));
        addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.admin.close"), b -> onClose(), canvasWidth() - 122, 29, 84, 24, () -> false));
        // Freshly added widgets are visible and active, so after a resize or re-init the last page
        // must be reapplied, or the widgets of all pages would overlap.
        restorePage();
    }

    // Keeps the typed text of an existing box when the screen is re-initialised.
    private EditBox box(EditBox old, Object initial, String key, int x, int y, int width, int max) {
        // On the first init old is null and the snapshot value is used. Afterwards the typed text
        // carries over even when it is not a valid number.
        String content = old == null ? initial.toString() : old.getValue();
        // The borderless box sits 8 px inside the 26 px frame that drawTextField paints, so only
        // that frame is seen. Its message is the translated field name.
        EditBox box = addRenderableWidget(new EditBox(font, x + 8, y + 8, width - 16, 12, Component.translatable("better_claim.admin." + key)));
        // The maximum length is set before the value, so carried-over text longer than max is cut
        // to max characters.
        box.setBordered(false); box.setTextColor(ClaimUi.TEXT); box.setTextColorUneditable(ClaimUi.MUTED); box.setMaxLength(max); box.setValue(content); return box;
    }
    /**
     * Toggle buttons start with an empty message; renderScaled sets their text every frame from
     * the state they toggle.
     */
    private Button toggleButton(Runnable action, int x, int y, int width, BooleanSupplier state) { return addRenderableWidget(ClaimUi.mapButton(Component.empty(), b -> action.run(), x, y, width, 26, state)); }
    /**
     * A new box must be added here, or it gets no frame, no custom click handling and is not
     * hidden by the safety and rent pages.
     */
    private EditBox[] fields() { return new EditBox[] { limitBox, costBox, radiusBox, itemBox, itemCountBox, loaderLimitBox, serverLimitBox, loaderCostBox, loaderItemBox, loaderItemCountBox, claimDelayBox, combatDelayBox, pvpDelayBox, rentCostBox, rentIntervalBox, rentGraceBox, rentRecoveryBox, rentItemBox, loaderRentCostBox, loaderRentIntervalBox, loaderRentGraceBox, loaderRentItemBox }; }
    // A left click anywhere on a field's drawn frame focuses it and is forwarded into the text area.
    @Override protected boolean mouseClickedScaled(MouseButtonEvent click, boolean doubled) { for (EditBox box : fields()) if (box.visible && box.active && click.button() == 0 && click.x() >= box.getX() - 8 && click.x() < box.getX() + box.getWidth() + 8 && click.y() >= box.getY() - 8 && click.y() < box.getY() + 18) { setFocused(box); setDragging(true); return box.mouseClicked(new MouseButtonEvent(Math.clamp(click.x(), box.getX(), box.getX() + box.getWidth() - 1), box.getY() + 5, click.buttonInfo()), doubled); } return super.mouseClickedScaled(click, doubled); }
    /**
     * Hidden widgets are also made inactive. That stops clicks, and it makes the frame hit test in
     * mouseClickedScaled skip them.
     */
    private static void visible(boolean visible, AbstractWidget... widgets) { for (AbstractWidget widget : widgets) { widget.active = visible; widget.visible = visible; } }
    /**
     * All rent and safety widgets are hidden first, then the claim or loader set is shown. Amount
     * fields follow the selected mode: a claim in ITEM mode shows itemBox and itemCountBox but not
     * costBox, while FREE shows none of them and hides the doubling toggle too. Clearing focus
     * stops keystrokes from reaching a box that just disappeared.
     */
    private void page(boolean loaders) { safetyPage = false; rentPage = false; visible(false, rentEnabledButton, rentPaymentButton, rentCostBox, rentIntervalBox, rentGraceBox, rentRecoveryBox, rentItemBox, rentClaimsButton, rentLoadersButton, loaderRentEnabledButton, loaderRentPaymentButton, loaderRentCostBox, loaderRentIntervalBox, loaderRentGraceBox, loaderRentItemBox, claimDelayBox, combatDelayBox, pvpDelayBox); loaderPage = loaders; visible(!loaders, limitBox, radiusBox, adjacentButton, explosionButton, bypassButton, paymentButton); visible(loaders, loadingButton, serverLoadingButton, loaderLimitBox, serverLimitBox, loaderPaymentButton); visible(!loaders && claimMode == ClaimPayment.Mode.XP, costBox); visible(!loaders && claimMode == ClaimPayment.Mode.ITEM, itemBox, itemCountBox); visible(loaders && loaderMode == ClaimPayment.Mode.XP, loaderCostBox); visible(loaders && loaderMode == ClaimPayment.Mode.ITEM, loaderItemBox, loaderItemCountBox); visible(!loaders && claimMode != ClaimPayment.Mode.FREE, claimDoublingButton); visible(loaders && loaderMode != ClaimPayment.Mode.FREE, loaderDoublingButton); setFocused(null); }

    private void safetyPage() {
        // page(false) resets both page flags and hides the rent widgets, so the safety flag must
        // be set after it.
        page(false);
        safetyPage = true;
        // page(false) left the claim boxes and buttons visible, so every box and the remaining
        // buttons are hidden before the three delay boxes are shown.
        for (EditBox box : fields()) visible(false, box);
        visible(false, adjacentButton, explosionButton, bypassButton, paymentButton, loaderPaymentButton, claimDoublingButton, loaderDoublingButton);
        visible(true, claimDelayBox, combatDelayBox, pvpDelayBox);
    }

    private void rentPage() {
        // The rent page starts from the same cleared state as the safety page, then shows only its
        // own widgets.
        page(false);
        rentPage = true;
        for (EditBox box : fields()) visible(false, box);
        visible(false, adjacentButton, explosionButton, bypassButton, paymentButton, loaderPaymentButton, claimDoublingButton, loaderDoublingButton);
        visible(true, rentClaimsButton, rentLoadersButton);
        // Only the claims sub-tab has a recovery box; loader rent has no recovery field.
        visible(!loaderRentPage, rentEnabledButton, rentPaymentButton, rentCostBox, rentIntervalBox, rentGraceBox, rentRecoveryBox);
        // The item id box shows only in ITEM mode, as on the payment pages.
        visible(!loaderRentPage && rentMode == ClaimPayment.Mode.ITEM, rentItemBox);
        visible(loaderRentPage, loaderRentEnabledButton, loaderRentPaymentButton, loaderRentCostBox, loaderRentIntervalBox, loaderRentGraceBox);
        visible(loaderRentPage && loaderRentMode == ClaimPayment.Mode.ITEM, loaderRentItemBox);
    }

    /**
     * Switching the sub-tab rebuilds the whole rent page, so widgets of the other sub-tab are
     * hidden.
     */
    private void chooseRent(boolean loaders) { loaderRentPage = loaders; rentPage(); }
    /**
     * Rent wins over safety, and safety over the claim or loader tab, the same order renderScaled
     * checks.
     */
    private void restorePage() { if (rentPage) rentPage(); else if (safetyPage) safetyPage(); else page(loaderPage); }
    /**
     * Throws NumberFormatException on empty text, non-digits or values beyond int range.
     * draftSettings relies on this to abort the whole save.
     */
    private static int number(EditBox box) { return Integer.parseInt(box.getValue().trim()); }
    /**
     * A parse failure or a value outside minimum..100000 gives the fallback instead of throwing.
     * With minimum 1, a count box holding "0" or "200000" returns the fallback count.
     */
    private static int inactiveNumber(EditBox box, int fallback, int minimum) { try { int value = number(box); return value >= minimum && value <= 100000 ? value : fallback; } catch (NumberFormatException exception) { return fallback; } }
    // Fields of an unselected payment mode fall back to the last known values instead of failing.
    private static ClaimPayment draftPayment(ClaimPayment.Mode mode, EditBox xpBox, EditBox itemBox, EditBox countBox, ClaimPayment fallback, boolean doubling) { String item = itemBox.getValue().trim(); if (mode != ClaimPayment.Mode.ITEM && Identifier.tryParse(item) == null) item = fallback.itemId(); return new ClaimPayment(mode, mode == ClaimPayment.Mode.XP ? number(xpBox) : inactiveNumber(xpBox, fallback.xp(), 0), item, mode == ClaimPayment.Mode.ITEM ? number(countBox) : inactiveNumber(countBox, fallback.items(), 1), doubling); }
    /**
     * Rent and safety boxes are parsed strictly even when rent is off or the page is hidden, so
     * one bad value anywhere fails the whole draft. Rent item texts of non-ITEM modes fall back to
     * the snapshot's item when they do not parse as an identifier, the same rule draftPayment
     * applies.
     */
    AdminActionPayload draftSettings() { ClaimPayment claim = draftPayment(claimMode, costBox, itemBox, itemCountBox, current.claimPayment(), claimDoubling); ClaimPayment loader = draftPayment(loaderMode, loaderCostBox, loaderItemBox, loaderItemCountBox, current.loaderPayment(), loaderDoubling); String rentItem = rentItemBox.getValue().trim(); if (rentMode != ClaimPayment.Mode.ITEM && Identifier.tryParse(rentItem) == null) rentItem = current.rent().settings().item(); String loaderRentItem = loaderRentItemBox.getValue().trim(); if (loaderRentMode != ClaimPayment.Mode.ITEM && Identifier.tryParse(loaderRentItem) == null) loaderRentItem = current.loaderRent().settings().item(); return new AdminActionPayload(number(limitBox), claim, number(radiusBox), adjacent, explosions, bypass, loading, number(loaderLimitBox), loader, number(serverLimitBox), serverLoading, new ClaimSafetySettings(number(claimDelayBox), number(combatDelayBox), number(pvpDelayBox)), new ClaimRentConfig(rentEnabled, new ClaimRentSettings(rentMode, rentItem, number(rentCostBox), number(rentIntervalBox), number(rentGraceBox)), number(rentRecoveryBox)), new ClaimRentConfig(loaderRentEnabled, new ClaimRentSettings(loaderRentMode, loaderRentItem, number(loaderRentCostBox), number(loaderRentIntervalBox), number(loaderRentGraceBox)))); }
    /**
     * Failed validity or usable checks are sent into the same catch as parse errors, so both end
     * with the invalid status and nothing is sent. On success the status reads saving until a
     * snapshot is applied.
     */
    private void save() { try { AdminActionPayload packet = draftSettings(); if (!packet.valid() || !packet.claimPayment().usable() || !packet.loaderPayment().usable() || !packet.rent().usable() || !packet.loaderRent().usable()) throw new NumberFormatException(); TelreRenClient.send(packet); status = Component.translatable("better_claim.admin.saving"); } catch (NumberFormatException exception) { status = Component.translatable("better_claim.admin.invalid"); } }

    /**
     * A rejected snapshot replaces current but leaves typed values and toggles as they are, so the
     * admin can correct them. An accepted one overwrites every box and flag, then reapplies the
     * page, because changed modes change which fields show.
     */
    public void applySnapshot(AdminSnapshotPayload snapshot) { current = snapshot; status = Component.translatable(snapshot.accepted() ? "better_claim.admin.saved" : "better_claim.admin.invalid"); if (!snapshot.accepted()) return; limitBox.setValue(Integer.toString(snapshot.limit())); radiusBox.setValue(Integer.toString(snapshot.radius())); costBox.setValue(Integer.toString(snapshot.xpCost())); loaderCostBox.setValue(Integer.toString(snapshot.loaderCost())); itemBox.setValue(snapshot.claimPayment().itemId()); itemCountBox.setValue(Integer.toString(snapshot.claimPayment().items())); loaderItemBox.setValue(snapshot.loaderPayment().itemId()); loaderItemCountBox.setValue(Integer.toString(snapshot.loaderPayment().items())); adjacent = snapshot.adjacent(); explosions = snapshot.explosions(); bypass = snapshot.operatorBypass(); loading = snapshot.chunkLoading(); claimMode = snapshot.claimPayment().mode(); loaderMode = snapshot.loaderPayment().mode(); claimDoubling = snapshot.claimPayment().doubling(); loaderDoubling = snapshot.loaderPayment().doubling(); serverLoading = snapshot.serverChunkLoading(); loaderLimitBox.setValue(Integer.toString(snapshot.loaderLimit())); serverLimitBox.setValue(Integer.toString(snapshot.serverLoaderLimit())); claimDelayBox.setValue(Integer.toString(snapshot.safety().claimSeconds())); combatDelayBox.setValue(Integer.toString(snapshot.safety().combatSeconds())); pvpDelayBox.setValue(Integer.toString(snapshot.safety().pvpSeconds())); rentEnabled = snapshot.rent().enabled(); rentMode = snapshot.rent().settings().mode(); rentCostBox.setValue(Integer.toString(snapshot.rent().settings().cost())); rentIntervalBox.setValue(Integer.toString(snapshot.rent().settings().intervalSeconds())); rentRecoveryBox.setValue(Integer.toString(snapshot.rent().recoverySeconds())); rentGraceBox.setValue(Integer.toString(snapshot.rent().settings().graceSeconds())); rentItemBox.setValue(snapshot.rent().settings().item()); loaderRentEnabled = snapshot.loaderRent().enabled(); loaderRentMode = snapshot.loaderRent().settings().mode(); loaderRentCostBox.setValue(Integer.toString(snapshot.loaderRent().settings().cost())); loaderRentIntervalBox.setValue(Integer.toString(snapshot.loaderRent().settings().intervalSeconds())); loaderRentGraceBox.setValue(Integer.toString(snapshot.loaderRent().settings().graceSeconds())); loaderRentItemBox.setValue(snapshot.loaderRent().settings().item()); restorePage(); }

    @Override protected void renderScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int rulesWidth = rulesWidth(), rightX = paymentX(), innerWidth = paymentWidth() - 24;
        // Drawing goes back to front: background, frame, header, section cards, labels and
        // previews, field frames, and renderChildren last so widget text lands on top of the
        // frames.
        graphics.fill(0, 0, canvasWidth(), canvasHeight(), 0xff0e1722); ClaimUi.mapFrame(graphics, 12, 18, canvasWidth() - 24, canvasHeight() - 32);
        ClaimUi.header(graphics, font, title, Component.translatable("better_claim.admin.subtitle"), 27, 34, canvasWidth() - 316);
        // The left card is titled rent on the rent page and rules otherwise. The right card is
        // titled safety only on the safety page.
        section(graphics, 26, rulesWidth, rentPage ? "better_claim.admin.rent" : "better_claim.admin.rules");
        section(graphics, rightX, paymentWidth(), safetyPage ? "better_claim.admin.safety" : "better_claim.admin.payment_section");
        ClaimPayment.Mode activeMode = loaderPage ? loaderMode : claimMode;
        // Each label sits 9 px below its widget's row, for example at 213 for the row at 204. Both
        // enabled buttons are relabelled even though only the one for the open sub-tab is visible.
        if (rentPage) { label(graphics, loaderRentPage ? "loader_rent_enabled" : "rent_enabled", 38, 213); label(graphics, loaderRentPage ? "loader_rent_cost" : "rent_cost", 38, 257); label(graphics, "rent_interval", 38, 301); label(graphics, "rent_grace", 38, 345); if (!loaderRentPage) { label(graphics, "rent_recovery", 38, 389); durationPreview(graphics, rentRecoveryBox); } durationPreview(graphics, loaderRentPage ? loaderRentIntervalBox : rentIntervalBox); durationPreview(graphics, loaderRentPage ? loaderRentGraceBox : rentGraceBox); rentEnabledButton.setMessage(toggle(rentEnabled)); loaderRentEnabledButton.setMessage(toggle(loaderRentEnabled)); if (loaderRentPage) drawWrapped(graphics, Component.translatable("better_claim.admin.loader_rent_help"), 38, 387, rulesWidth - 24, ClaimUi.MUTED); }
        else if (safetyPage) { label(graphics, "claim_delay", 38, 173); label(graphics, "combat_delay", 38, 217); label(graphics, "pvp_delay", 38, 261); durationPreview(graphics, claimDelayBox); durationPreview(graphics, combatDelayBox); durationPreview(graphics, pvpDelayBox); drawWrapped(graphics, Component.translatable("better_claim.admin.safety_zero"), 38, 307, rulesWidth - 24, ClaimUi.GOLD); }
        else if (loaderPage) { label(graphics, "loading", 38, 173); label(graphics, "loader_limit", 38, 217); label(graphics, "server_loader_limit", 38, 261); label(graphics, "server_loading", 38, 305); ClaimUi.rule(graphics, 38, 340, rulesWidth - 24); drawWrapped(graphics, Component.translatable("better_claim.admin.loader_help"), 38, 354, rulesWidth - 24, ClaimUi.MUTED); loadingButton.setMessage(toggle(loading)); serverLoadingButton.setMessage(Component.translatable(serverLoading ? "better_claim.admin.running" : "better_claim.admin.paused")); }
        else { label(graphics, "limit", 38, 173); label(graphics, "radius", 38, 217); label(graphics, "separate_bases", 38, 261); label(graphics, "explosions", 38, 305); label(graphics, "bypass", 38, 349); adjacentButton.setMessage(toggle(!adjacent)); explosionButton.setMessage(toggle(explosions)); bypassButton.setMessage(toggle(bypass)); }
        // The apply hint and its rule are drawn on every page, 131 and 116 px above the bottom.
        ClaimUi.rule(graphics, 38, canvasHeight() - 131, rulesWidth - 24); drawWrapped(graphics, Component.translatable("better_claim.admin.apply_hint"), 38, canvasHeight() - 116, rulesWidth - 24, ClaimUi.MUTED);
        if (rentPage) {
            // The preview payment is built only to look up the typed item id. usable() picks
            // between its item name and item_unknown, which is drawn in light red, cut to the
            // inner width.
            ClaimPayment.Mode rentActiveMode = loaderRentPage ? loaderRentMode : rentMode; label(graphics, "payment", rightX + 12, 165); rentPaymentButton.setMessage(paymentLabel(rentMode)); loaderRentPaymentButton.setMessage(paymentLabel(loaderRentMode)); if (rentActiveMode == ClaimPayment.Mode.ITEM) { label(graphics, "item", rightX + 12, 228); ClaimPayment previewPayment = new ClaimPayment(rentActiveMode, 0, (loaderRentPage ? loaderRentItemBox : rentItemBox).getValue().trim(), 1); Component item = previewPayment.usable() ? previewPayment.itemName() : Component.translatable("better_claim.admin.item_unknown"); graphics.text(font, font.plainSubstrByWidth(item.getString(), innerWidth), rightX + 12, 282, previewPayment.usable() ? ClaimUi.MUTED : 0xffffa8a8, true); drawWrapped(graphics, Component.translatable("better_claim.admin.item_hint"), rightX + 12, 305, innerWidth, ClaimUi.MUTED); } else drawWrapped(graphics, Component.translatable(rentActiveMode == ClaimPayment.Mode.FREE ? "better_claim.admin.rent_free_help" : "better_claim.admin.rent_xp_help"), rightX + 12, 232, innerWidth, ClaimUi.MUTED); drawWrapped(graphics, Component.translatable(loaderRentPage ? "better_claim.admin.rent_change_help" : "better_claim.admin.rent_recovery_help"), rightX + 12, 365, innerWidth, ClaimUi.MUTED);
        } else if (safetyPage) drawWrapped(graphics, Component.translatable("better_claim.admin.safety_help"), rightX + 12, 165, innerWidth, ClaimUi.MUTED);
        else {
        // Both payment buttons and both doubling buttons are relabelled every frame, whichever of
        // them is visible.
        label(graphics, "payment", rightX + 12, 165); paymentButton.setMessage(paymentLabel(claimMode)); loaderPaymentButton.setMessage(paymentLabel(loaderMode)); claimDoublingButton.setMessage(Component.translatable("better_claim.admin.doubling", toggle(claimDoubling))); loaderDoublingButton.setMessage(Component.translatable("better_claim.admin.doubling", toggle(loaderDoubling)));
        // In FREE mode, the free help text takes the place of the amount label, since page() shows
        // no amount box then.
        if (activeMode != ClaimPayment.Mode.FREE) label(graphics, activeMode == ClaimPayment.Mode.XP ? "xp_count" : "item_count", rightX + 12, 228); else drawWrapped(graphics, Component.translatable("better_claim.admin.free_help"), rightX + 12, 232, innerWidth, ClaimUi.MUTED);
        // Same item preview as on the rent page, drawn 62 px lower because the amount box takes
        // the slot at 246.
        if (activeMode == ClaimPayment.Mode.ITEM) { label(graphics, "item", rightX + 12, 290); ClaimPayment previewPayment = new ClaimPayment(activeMode, 0, (loaderPage ? loaderItemBox : itemBox).getValue().trim(), 1); Component item = previewPayment.usable() ? previewPayment.itemName() : Component.translatable("better_claim.admin.item_unknown"); graphics.text(font, font.plainSubstrByWidth(item.getString(), innerWidth), rightX + 12, 344, previewPayment.usable() ? ClaimUi.MUTED : 0xffffa8a8, true); drawWrapped(graphics, Component.translatable("better_claim.admin.item_hint"), rightX + 12, 371, innerWidth, ClaimUi.MUTED); }
        if (activeMode != ClaimPayment.Mode.FREE) drawWrapped(graphics, Component.translatable("better_claim.admin.doubling_hint"), rightX + 12, 392, innerWidth, ClaimUi.MUTED);
        }
        // Frames are drawn only for visible boxes and before renderChildren, so the box text is
        // drawn over its frame.
        for (EditBox box : fields()) if (box.visible) drawTextField(graphics, box); drawWrapped(graphics, status, rightX + 12, canvasHeight() - 116, innerWidth, ClaimUi.GOLD);
        // The footer hint is chosen with the same page precedence as restorePage.
        ClaimUi.rule(graphics, 26, canvasHeight() - 38, canvasWidth() - 52); graphics.text(font, Component.translatable(rentPage ? "better_claim.admin.rent_zero" : safetyPage ? "better_claim.admin.safety_zero" : loaderPage ? "better_claim.admin.loader_zero" : "better_claim.admin.zero"), 27, ClaimUi.footerContentY(canvasHeight(), font.lineHeight), ClaimUi.MUTED, true); renderChildren(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Each card starts at y 118 and ends 52 px above the bottom, since 118 + (height - 170) =
     * height - 52. It carries an icon, the gold title and a rule below them.
     */
    private void section(GuiGraphicsExtractor graphics, int x, int width, String key) { ClaimUi.card(graphics, x, 118, width, canvasHeight() - 170); ClaimUi.chunkIcon(graphics, x + 12, 131, ClaimUi.GOLD); graphics.text(font, Component.translatable(key), x + 28, 131, ClaimUi.GOLD, true); ClaimUi.rule(graphics, x + 12, 148, width - 24); }
    /**
     * Unparsable or negative text clears the tooltip and draws nothing. Otherwise the formatted
     * duration appears at y + 21, just below the frame that ends at y + 18, cut to the frame's
     * width, and is also set as the box's tooltip.
     */
    private void durationPreview(GuiGraphicsExtractor graphics, EditBox box) { int seconds; try { seconds = number(box); } catch (NumberFormatException exception) { box.setTooltip(null); return; } if (seconds < 0) { box.setTooltip(null); return; } Component duration = ClaimDuration.format(seconds); graphics.text(font, font.plainSubstrByWidth(duration.getString(), box.getWidth() + 16), box.getX() - 8, box.getY() + 21, ClaimUi.MUTED, true); box.setTooltip(Tooltip.create(duration)); }
    /**
     * The frame reaches 8 px beyond the box on each side and is 26 px tall, the same area the
     * click hit test uses. The border turns gold while the box is focused.
     */
    private void drawTextField(GuiGraphicsExtractor graphics, EditBox box) { int left = box.getX() - 8, top = box.getY() - 8, width = box.getWidth() + 16; graphics.fill(left, top, left + width, top + 26, 0xff101c28); ClaimUi.border(graphics, left, top, width, 26, box.isFocused() ? ClaimUi.GOLD : 0xff556374); }
    /**
     * Each wrapped line moves down by the font's line height plus 3 px.
     */
    private void drawWrapped(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color) { for (FormattedCharSequence line : font.split(text, width)) { graphics.text(font, line, x, y, color, true); y += font.lineHeight + 3; } }
    private void label(GuiGraphicsExtractor graphics, String key, int x, int y) { graphics.text(font, Component.translatable("better_claim.admin." + key), x, y, ClaimUi.TEXT, true); }
    /**
     * Locale.ROOT keeps the lower-casing independent of the user's locale; mode XP gives the key
     * better_claim.payment.xp.
     */
    private static Component paymentLabel(ClaimPayment.Mode mode) { return Component.translatable("better_claim.payment." + mode.name().toLowerCase(Locale.ROOT)); }
    private static Component toggle(boolean value) { return Component.translatable(value ? "better_claim.admin.on" : "better_claim.admin.off"); }

    /**
     * Closing clears the screen rather than going back to an earlier one; only the policy screen
     * opened from here gets this screen as its parent.
     */
    @Override public void onClose() { minecraft.gui.setScreen(null); }
}
