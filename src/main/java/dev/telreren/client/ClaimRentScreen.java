/*
 * Shows one rent type's account at a time from ClaimClientState, which keeps a separate reply per
 * type. send asks the server with a fresh id: an amount of 0 only refreshes and a positive amount
 * deposits, and only one request is out at once. tick accepts the matching reply, times out after
 * 200 ticks, refreshes every 200 ticks, and moves to the other tab when the shown type is disabled
 * but the other is enabled.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimDuration;
import dev.telreren.claim.ClaimRentText;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.network.ClaimRentActionPayload;
import dev.telreren.network.ClaimRentSnapshotPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// The rent bank: the claim and loader rent accounts, with deposits into the one shown.
public final class ClaimRentScreen extends ScaledClaimScreen {
    private final Screen parent;
    /**
     * Starts on claims; tick moves to loaders if only those are enabled.
     */
    private ClaimRentType type = ClaimRentType.CLAIMS;
    private Button claimsTab, loadersTab, deposit;
    private EditBox amount;
    private int requestId, requestTicks, refreshTicks;
    private boolean waiting;
    private Component status = Component.empty();

    public ClaimRentScreen(Screen parent) {
        super(Component.translatable("better_claim.rent.bank_title"), 800, 560);
        this.parent = parent;
    }

    @Override
    protected void init() {
        back();
        // The tabs split the canvas less 26 pixels at each side and a 12-pixel gap (26 + half + 12
        // + half + 26 = canvasWidth); the deposit panel starts 12 pixels right of the left column.
        int half = (canvasWidth() - 64) / 2, x = 38 + left(), width = canvasWidth() - x - 26;
        claimsTab = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.claims_tab"),
                b -> choose(ClaimRentType.CLAIMS), 26, 74, half, 26, () -> type == ClaimRentType.CLAIMS));
        loadersTab = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.map.loaders_tab"),
                b -> choose(ClaimRentType.LOADERS), 38 + half, 74, half, 26, () -> type == ClaimRentType.LOADERS));
        // Six characters are enough for the 100000 limit.
        amount = field(amount, "1", Component.translatable("better_claim.rent.amount"), x + 12, 170, width - 24, 6);
        deposit = addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.rent.deposit"),
                b -> deposit(), x + 12, 206, width - 24, 26));
        addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.rent.refresh"),
                b -> send(0), x + 12, 238, width - 24, 26));
        send(0);
    }

    private void choose(ClaimRentType value) {
        if (type == value) return;
        type = value;
        // Clears any pending request so send goes out for the new type; a late reply to the old
        // one is ignored because its id no longer matches.
        waiting = false;
        status = Component.empty();
        send(0);
    }

    private void deposit() {
        int value;
        try {
            value = Integer.parseInt(amount.getValue().trim());
        } catch (NumberFormatException e) {
            // Text that is not a number becomes 0, which the range check rejects.
            value = 0;
        }
        if (value < 1 || value > 100_000) status = message("rent_amount");
        else send(value);
    }

    private void send(int value) {
        // Refresh and deposit presses are ignored while a request is out.
        if (waiting) return;
        requestId = ClaimClientState.nextRequestId();
        waiting = true;
        requestTicks = refreshTicks = 0;
        // Only deposits say they are saving; a plain refresh keeps the last status.
        if (value > 0) status = Component.translatable("better_claim.map.saving");
        TelreRenClient.send(new ClaimRentActionPayload(requestId, type, value));
    }

    private static boolean enabled(ClaimRentType type) {
        var rent = ClaimClientState.rent(type);
        return rent != null && rent.enabled();
    }

    @Override
    public void tick() {
        var other = type == ClaimRentType.CLAIMS ? ClaimRentType.LOADERS : ClaimRentType.CLAIMS;
        // enabled is false until a reply for that type arrives, so no switch happens before the
        // other type is known.
        if (!enabled(type) && enabled(other)) choose(other);
        var reply = ClaimClientState.rent(type);
        if (waiting && reply != null && reply.requestId() == requestId) {
            waiting = false;
            status = message(reply.status());
        } else if (waiting && ++requestTicks >= 200) {
            waiting = false;
            status = Component.translatable("better_claim.message.timeout");
        }
        // send does nothing while waiting and the counter keeps rising, so a refresh that falls
        // due during a request goes out on the first tick after it ends.
        if (++refreshTicks >= 200) send(0);
    }

    private static Component amount(ClaimRentSnapshotPayload rent, long value) {
        // Values above Integer.MAX_VALUE show as that maximum, and zero shows as a plain 0 instead
        // of a payment display.
        int shown = (int) Math.min(value, Integer.MAX_VALUE);
        return shown == 0 ? Component.literal("0") : rent.settings().payment(shown).display(shown);
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        boolean claims = enabled(ClaimRentType.CLAIMS), loaders = enabled(ClaimRentType.LOADERS);
        int left = left(), x = 38 + left, width = canvasWidth() - x - 26, bottom = canvasHeight() - 60;
        frame(g, ClaimRentText.subtitle(claims, loaders));
        // The claims tab also stays when neither type is enabled, so the screen always has a tab.
        claimsTab.visible = claimsTab.active = claims || !loaders;
        loadersTab.visible = loadersTab.active = loaders;
        section(g, 26, 112, left, canvasHeight() - 164, Component.translatable(type.text("title")));
        section(g, x, 112, width, canvasHeight() - 164, Component.translatable("better_claim.rent.deposit"));
        var rent = ClaimClientState.rent(type);
        // Deposits need the type enabled and usable, with no request out.
        deposit.active = rent != null && rent.enabled() && rent.usable() && !waiting;
        if (rent == null) {
            g.text(font, ClaimPlayerList.tr("loading"), 38, 154, ClaimUi.MUTED, true);
        } else {
            var settings = rent.settings();
            // Cost per interval is chunks times the per-chunk cost, computed in long, so 40 chunks
            // at 5 show 200; a negative next time shows the no_claims text, and a negative grace
            // falls back to the settings' grace.
            Component[] lines = {
                    Component.translatable("better_claim.rent.balance", amount(rent, rent.balance())),
                    Component.translatable("better_claim.rent.debt", amount(rent, rent.debt())),
                    Component.translatable("better_claim.rent.rented", rent.chunks()),
                    Component.translatable("better_claim.rent.cost", amount(rent, (long) rent.chunks() * settings.cost()),
                            ClaimDuration.format(settings.intervalSeconds())),
                    Component.translatable("better_claim.rent.next", rent.nextSeconds() < 0
                            ? Component.translatable(type.text("no_claims")) : ClaimDuration.format(rent.nextSeconds())),
                    Component.translatable("better_claim.rent.grace", ClaimDuration.format(rent.graceSeconds() < 0
                            ? settings.graceSeconds() : rent.graceSeconds()))};
            int y = 154;
            // Each line starts 6 pixels below where the previous wrap ended, with bottom passed as
            // the limit.
            for (Component line : lines) y = wrap(g, line, 38, y, left - 24, ClaimUi.TEXT, bottom) + 6;
            // The key reads, for example, loader_rent_disabled for disabled loader rent, or
            // rent_invalid for claim rent that is enabled but not usable.
            if (!rent.enabled() || !rent.usable())
                wrap(g, message((type.loaders() ? "loader_" : "") + (rent.enabled() ? "rent_invalid" : "rent_disabled")),
                        38, y + 6, left - 24, 0xFFFFA8A8, bottom);
        }
        g.text(font, Component.translatable("better_claim.rent.amount"), x + 12, 154, ClaimUi.MUTED, true);
        drawField(g, amount);
        wrap(g, status, x + 12, 278, width - 24, ClaimUi.GOLD, bottom);
        footer(g, ClaimRentText.hint(claims, loaders), ClaimUi.MUTED);
        renderChildren(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
