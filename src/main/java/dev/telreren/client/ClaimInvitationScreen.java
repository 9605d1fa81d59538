package dev.telreren.client;

import dev.telreren.claim.ClaimDuration;
import dev.telreren.claim.ClaimRole;
import dev.telreren.network.ClaimInvitationPayload;
import dev.telreren.network.ClaimInvitationUpdate;
import dev.telreren.network.ClaimSharingPayload;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

// Invitations to areas, queued as they come and shown one at a time when no other screen is open.
public final class ClaimInvitationScreen extends ScaledClaimScreen {
    /**
     * until is a wall-clock deadline in milliseconds.
     */
    private record Queued(ClaimInvitationPayload invitation, long until) {}

    private static final Deque<Queued> QUEUE = new ArrayDeque<>();
    /**
     * Counted down once per showNext call. While it is above zero, no invitation opens.
     */
    private static int later;
    private final Queued current;
    private Button accept, decline;
    private boolean waiting;
    private int requestId, ticks, closing = -1;
    private Component status = Component.empty();

    private ClaimInvitationScreen(Queued current) {
        super(Component.translatable("better_claim.invitation.title"), 800, 560);
        this.current = current;
    }

    static void receive(ClaimInvitationPayload invitation) {
        // A re-sent invitation replaces the queued one and gets a fresh deadline instead of being
        // queued twice.
        QUEUE.removeIf(q -> q.invitation().invitationId().equals(invitation.invitationId()));
        // The long factor keeps seconds * 1000 from overflowing int.
        QUEUE.add(new Queued(invitation, System.currentTimeMillis() + invitation.seconds() * 1000L));
    }

    // What became of an invitation: it leaves the queue, and the open screen showing it says so and closes.
    static void receive(ClaimInvitationUpdate update) {
        QUEUE.removeIf(q -> q.invitation().invitationId().equals(update.invitationId()));
        if (Minecraft.getInstance().gui.screen() instanceof ClaimInvitationScreen screen
                && screen.current.invitation().invitationId().equals(update.invitationId()))
            screen.finish(update.status());
    }

    static void showNext(Minecraft minecraft) {
        // Without a connection, the queue and delay are dropped so invitations from a left server
        // never show.
        if (minecraft.getConnection() == null) {
            QUEUE.clear();
            later = 0;
        }
        long now = System.currentTimeMillis();
        // Expired invitations leave before one is picked, so an invitation past its deadline never
        // opens.
        QUEUE.removeIf(q -> q.until() <= now);
        // An invitation opens only in game with no other screen up, and the head of the queue goes
        // first.
        if (later > 0) later--;
        else if (minecraft.player != null && minecraft.gui.screen() == null && !QUEUE.isEmpty())
            minecraft.gui.setScreen(new ClaimInvitationScreen(QUEUE.poll()));
    }

    private void finish(String outcome) {
        waiting = false;
        status = Component.translatable("better_claim.invitation.status." + outcome);
        // The outcome stays on screen for 40 ticks before tick() closes it.
        closing = 40;
    }

    @Override
    protected void init() {
        // Three buttons and four 12-px gaps fill the width. For example, width 480 gives (480 -
        // 48) / 3 = 144 each.
        int width = Math.min(480, canvasWidth() - 52), x = (canvasWidth() - width) / 2, third = (width - 48) / 3;
        accept = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.invitation.accept"),
                b -> answer(true), x + 12, 318, third, 26, () -> true));
        decline = addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.invitation.decline"),
                b -> answer(false), x + 24 + third, 318, third, 26));
        addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.invitation.later"),
                b -> onClose(), x + 36 + third * 2, 318, third, 26));
    }

    private void answer(boolean yes) {
        // Refuses a second answer while one is pending or the screen is closing.
        if (waiting || closing >= 0) return;
        var invitation = current.invitation();
        requestId = ClaimClientState.nextRequestId();
        waiting = true;
        ticks = 0;
        status = Component.translatable("better_claim.map.saving");
        // Accept and decline use only the place, area, role and invitation id; the other fields
        // are sent empty.
        ClaimPlayerList.send(new ClaimSharingPayload(requestId, yes ? ClaimSharingPayload.Action.ACCEPT
                : ClaimSharingPayload.Action.DECLINE, invitation.dimension(), invitation.x(), invitation.z(),
                invitation.area(), List.of(), "", 0, invitation.role(), List.of(), ClaimRole.VISITOR, List.of(),
                invitation.invitationId()));
    }

    @Override
    public void tick() {
        // closing is -1 until finish() runs. When it reaches 0, onClose() does not queue the
        // invitation again.
        if (closing >= 0) {
            if (--closing <= 0) onClose();
        } else if (current.until() <= System.currentTimeMillis()) {
            finish("expired");
        } else if (waiting && ++ticks >= 200) {
            waiting = false;
            status = Component.translatable("better_claim.message.timeout");
        }
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        var invitation = current.invitation();
        int width = Math.min(480, canvasWidth() - 52), x = (canvasWidth() - width) / 2;
        frame(g, Component.translatable("better_claim.invitation.subtitle"));
        ClaimUi.panel(g, x, 120, width, 240);
        int y = wrap(g, Component.translatable("better_claim.invitation.text", invitation.inviter(),
                invitation.areaName().isBlank() ? Component.translatable("better_claim.map.unnamed") : invitation.areaName(),
                ClaimPlayerList.role(invitation.role())), x + 12, 136, width - 24, ClaimUi.TEXT, 240);
        if (!invitation.groups().isEmpty())
            y = wrap(g, Component.translatable("better_claim.invitation.groups", String.join(", ", invitation.groups())),
                    x + 12, y + 4, width - 24, ClaimUi.MUTED, 270);
        // The time left can drop below zero before tick() notices; format() shows that as zero.
        wrap(g, Component.translatable("better_claim.invitation.place", invitation.dimension(), invitation.x(),
                invitation.z(), ClaimDuration.format((current.until() - System.currentTimeMillis()) / 1000L)),
                x + 12, y + 4, width - 24, ClaimUi.MUTED, 300);
        accept.active = decline.active = !waiting && closing < 0;
        footer(g, status, ClaimUi.GOLD);
        renderChildren(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Put off, not answered: it waits in the queue and shows again a minute later
        if (closing < 0 && current.until() > System.currentTimeMillis()) {
            // addFirst puts it ahead of invitations that arrived later.
            QUEUE.addFirst(current);
            later = 1200;
        }
        minecraft.gui.setScreen(null);
    }
}
