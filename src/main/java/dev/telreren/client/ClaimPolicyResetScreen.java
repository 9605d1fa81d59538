/*
 * confirm sends one request tagged with a fresh id and locks the button until apply receives the
 * matching reply or tick gives up after 100 ticks. apply is called from outside with policy
 * replies; a success returns to the parent screen, and a failure stays and shows the reason.
 * Without an area the request is an admin reset that carries no location.
 */
package dev.telreren.client;

import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.server.ClaimConsole;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// Asks before resetting an area's rules and rights (and, for its owner, its groups and people),
// or the server rules when there is no area.
public final class ClaimPolicyResetScreen extends ScaledClaimScreen {
    private final Screen parent;
    private final ClaimAreaSnapshotPayload.Area area;
    /**
     * The two options start off and are only offered to the owner, so other players always send
     * false for both.
     */
    private boolean groups, people, waiting;
    private int requestId, ticks;
    private Button confirm;
    private Component status = Component.empty();

    public ClaimPolicyResetScreen(Screen parent, ClaimAreaSnapshotPayload.Area area) {
        super(Component.translatable("better_claim.reset.title"), 800, 560);
        this.parent = parent;
        this.area = area;
    }

    /**
     * At most 460 pixels wide, less on a canvas too narrow to keep 26 pixels on each side.
     */
    private int boxWidth() { return Math.min(460, canvasWidth() - 52); }

    @Override
    protected void init() {
        back();
        // half fits two buttons with 12 pixels at each edge and between them: 12 + half + 12 +
        // half + 12 = width.
        int width = boxWidth(), x = (canvasWidth() - width) / 2, half = (width - 36) / 2;
        if (area != null && area.owner()) {
            addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.reset.groups"),
                    b -> groups = !groups, x + 12, 236, width - 24, 24, () -> groups));
            addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.reset.people"),
                    b -> people = !people, x + 12, 266, width - 24, 24, () -> people));
        }
        confirm = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.reset.confirm"),
                b -> confirm(), x + 12, 310, half, 26, () -> true));
        addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.reset.cancel"),
                b -> onClose(), x + 24 + half, 310, half, 26));
    }

    private void confirm() {
        // A second press while waiting, or with no world loaded, sends nothing.
        if (waiting || minecraft.level == null) return;
        requestId = ClaimClientState.nextRequestId();
        waiting = true;
        ticks = 0;
        status = Component.translatable("better_claim.map.saving");
        // The flags travel as "true" or "false" strings, and both forms end with the word confirm.
        ClaimNetwork.sendToServer(area == null
                ? new ClaimPolicyActionPayload(requestId, ClaimPolicyActionPayload.Action.ADMIN_RESET, "", 0, 0, "",
                        "", "", "confirm")
                : new ClaimPolicyActionPayload(requestId, ClaimPolicyActionPayload.Action.RESET, area.dimension(),
                        area.claim().x(), area.claim().z(), area.id(), Boolean.toString(groups),
                        Boolean.toString(people), "confirm"));
    }

    // The reply to the reset: back to the policy editor, which loads the reset policy, or the reason it failed.
    public void apply(ClaimPolicySnapshotPayload reply) {
        // Drops replies for other requests and any reply that arrives after the timeout.
        if (!waiting || reply.requestId() != requestId) return;
        waiting = false;
        // Success is judged from the reply's status through ClaimConsole.Result.
        if (new ClaimConsole.Result(reply.status()).success()) onClose();
        else status = message(reply.status());
    }

    @Override
    public void tick() {
        // 100 ticks is five seconds at 20 ticks a second; after that a late reply is dropped.
        if (waiting && ++ticks > 100) {
            waiting = false;
            status = Component.translatable("better_claim.message.timeout");
        }
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int width = boxWidth(), x = (canvasWidth() - width) / 2;
        // Frames with the area's name, a fallback for a blank name, or the server title when there
        // is no area.
        frame(g, area == null ? Component.translatable("better_claim.reset.server")
                : area.claim().name().isBlank() ? Component.translatable("better_claim.map.unnamed")
                : Component.literal(area.claim().name()));
        ClaimUi.panel(g, x, 120, width, 232);
        g.text(font, Component.translatable(area == null ? "better_claim.reset.server" : "better_claim.reset.area"),
                x + 12, 134, ClaimUi.GOLD, true);
        wrap(g, Component.translatable(area == null ? "better_claim.reset.server_hint" : "better_claim.reset.hint"),
                x + 12, 156, width - 24, ClaimUi.TEXT, 230);
        // Disabled while a request is out.
        confirm.active = !waiting;
        footer(g, status, ClaimUi.GOLD);
        renderChildren(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
