/*
 * Shows a claim entry title and subtitle in the middle of the HUD for a fixed number of client
 * ticks, with a fade-in and a fade-out. show() stores the styled text and restarts the countdown.
 * tick() counts it down on each unpaused client tick and clears everything when the player or
 * level goes away. The registered layer draws from that shared static state, with an alpha derived
 * from the remaining time.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimTextStyle;
import dev.telreren.network.ClaimEntryTitlePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;

public final class ClaimEntryTitleOverlay {
    private static final int FADE_IN = 10;
    private static final int HOLD = 60;
    private static final int FADE_OUT = 15;
    /**
     * 10 + 60 + 15 = 85 ticks in all.
     */
    private static final int DURATION = FADE_IN + HOLD + FADE_OUT;
    private static ClaimEntryTitlePayload current;
    /**
     * Level captured when the title was shown; a title never draws in, or survives into, a
     * different level.
     */
    private static ClientLevel level;
    private static Component title = Component.empty();
    private static Component subtitle = Component.empty();
    private static int remaining;
    /**
     * The probe counters advance only when the telreren.tcpSmoke system property is true.
     */
    private static final boolean TCP_PROBE = Boolean.getBoolean("telreren.tcpSmoke");
    private static int probeTitles;
    private static long probeFrames;

    private ClaimEntryTitleOverlay() {}

    public static void register(AddGuiOverlayLayersEvent event) {
        event.getLayeredDraw().addAbove(ForgeLayeredDraw.POST_SLEEP_STACK,
            Identifier.fromNamespaceAndPath("better_claim", "welcome"), ForgeLayeredDraw.TITLE_OVERLAY,
            (graphics, deltaTracker) -> {
                var minecraft = Minecraft.getInstance();
                if (current == null || remaining <= 0 || minecraft.level != level
                        || minecraft.player == null || minecraft.gui.hud.isHidden()) {
                    return;
                }
                // Subtracting the partial tick lets the fade move smoothly between ticks.
                var time = remaining - deltaTracker.getGameTimeDeltaPartialTick(false);
                // Alpha is the lower of fade-in and fade-out progress, capped at 1. At time 80 it
                // is 255 × 5/10 = 127, and at 7.5 it is 255 × 7.5/15 = 127. During the hold both
                // ratios exceed 1, which gives 255.
                var alpha = Math.clamp((int) (255F * Math.min(1F, Math.min(
                    (DURATION - time) / FADE_IN, time / FADE_OUT))), 0, 255);
                // Nearly transparent frames at the very start and end of the fade are skipped.
                if (alpha < 4) {
                    return;
                }
                if (TCP_PROBE) {
                    probeFrames++;
                }
                draw(graphics, minecraft.font, title, subtitle,
                    graphics.guiWidth() / 2F, graphics.guiHeight() / 2F - 24F,
                    graphics.guiWidth() - 40, 1F, alpha);
            });
    }

    public static void show(ClaimEntryTitlePayload message) {
        current = message;
        level = Minecraft.getInstance().level;
        remaining = DURATION;
        if (TCP_PROBE) {
            probeTitles++;
        }
        title = styled(message.title(), message.style().title());
        subtitle = styled(message.subtitle(), message.style().subtitle());
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level != level) {
            current = null;
            level = null;
            remaining = 0;
        } else if (!minecraft.isPaused() && remaining > 0) {
            remaining--;
        }
    }

    static int probeTitles() { return probeTitles; }

    static long probeFrames() { return probeFrames; }

    static String probeTitle() { return title.getString(); }

    static int probeRemaining() { return remaining; }

    public static Component styled(String value, ClaimTextStyle style) {
        // A font such as mymod:runes is kept only if mymod:font/runes.json exists in the loaded
        // resources; otherwise the default font is used.
        var font = Identifier.parse(style.font());
        if (Minecraft.getInstance().getResourceManager().getResource(
                font.withPath(path -> "font/" + path + ".json")).isEmpty()) {
            font = Identifier.withDefaultNamespace("default");
        }
        var selectedFont = new FontDescription.Resource(font);
        return Component.literal(value).withStyle(base -> base
            .withColor(style.color())
            .withFont(selectedFont));
    }

    public static void draw(GuiGraphicsExtractor graphics, Font font, Component title,
            Component subtitle, float centerX, float centerY, float maximumWidth,
            float textScale, int alpha) {
        var hasTitle = !title.getString().isBlank();
        var hasSubtitle = !subtitle.getString().isBlank();
        // Width of the widest line at its drawn size, with titles at 4× and subtitles at 1.5×; the
        // max with 1 below avoids dividing by zero when both lines are blank.
        var textWidth = Math.max(hasTitle ? font.width(title) * 4F : 0F,
            hasSubtitle ? font.width(subtitle) * 1.5F : 0F);
        // Shrinks below textScale only when the text is too wide. A title 100 pixels wide measures
        // 400, so with maximumWidth 300 the scale becomes 0.75.
        var scale = Math.min(textScale, maximumWidth / Math.max(1F, textWidth));
        var titleHeight = hasTitle ? font.lineHeight * 4F * scale : 0F;
        var subtitleHeight = hasSubtitle ? font.lineHeight * 1.5F * scale : 0F;
        var gap = hasTitle && hasSubtitle ? 4F * scale : 0F;
        // y is the top of the block, so the title, gap and subtitle together are centred on
        // centerY.
        var y = centerY - (titleHeight + gap + subtitleHeight) / 2F;
        if (hasTitle) {
            line(graphics, font, title, centerX, y, 4F * scale, alpha);
        }
        if (hasSubtitle) {
            line(graphics, font, subtitle, centerX, y + titleHeight + gap,
                1.5F * scale, alpha);
        }
    }

    private static void line(GuiGraphicsExtractor graphics, Font font, Component text,
            float centerX, float y, float scale, int alpha) {
        graphics.pose().pushMatrix();
        // Shifts left by half the scaled width to centre the line; push and pop keep this
        // transform from affecting later drawing.
        graphics.pose().translate(centerX - font.width(text) * scale / 2F, y);
        graphics.pose().scale(scale, scale);
        // Alpha goes in the top byte, over a white base colour.
        graphics.text(font, text, 0, 0, alpha << 24 | 0xFFFFFF, true);
        graphics.pose().popMatrix();
    }
}
