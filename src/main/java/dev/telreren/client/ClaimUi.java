/*
 * Drawing helpers and themed buttons for the claim screens. Every helper fills rectangles through
 * a GuiGraphicsExtractor at coordinates the caller gives. button and mapButton build anonymous
 * ThemedButton subclasses whose extractContents paints two borders and a gradient with the same
 * border helper. hint places a tooltip card inside the canvas margins and draws it on a new
 * stratum. No state is shared between calls except the color constants.
 */
package dev.telreren.client;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

// Shared colors and drawing helpers for the claim client screens: panels under a gold rail,
// framed maps and flat-filled buttons.
final class ClaimUi {
    /**
     * Colors are packed ARGB ints written as signed decimals, so a value with the top alpha bit
     * set is negative.
     */
    static final int BACKGROUND = -15196115;
    static final int PANEL = -14537669;
    static final int GOLD = -13989;
    static final int TEXT = -1972240;
    static final int MUTED = -6311997;

    private ClaimUi() {
    }

    /**
     * Keeps its own copy of the tooltip and leaves the vanilla tooltip pass empty, so a screen
     * that wants the tooltip must read hint() and draw it itself.
     */
    abstract static class ThemedButton extends Button {
        private Tooltip hint;

        ThemedButton(int x, int y, int width, int height, Component label, OnPress press) {
            // The narration lambda returns the default narration unchanged.
            super(x, y, width, height, label, press, text -> text.get());
        }

        @Override
        public void setTooltip(Tooltip tooltip) {
            // The tooltip still goes to super, so the widget's own tooltip state stays set while
            // the field mirrors it.
            super.setTooltip(tooltip);
            hint = tooltip;
        }

        // The tooltip is kept here for custom drawing; the vanilla tooltip pass below draws nothing.
        Tooltip hint() {
            return hint;
        }

        protected void extractTooltipForNextRenderPass(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        }

    }

    /**
     * A plain button is a map button whose selector always returns false, so the gold picked
     * colors never apply.
     */
    static Button button(Component label, Button.OnPress press, int x, int y, int width, int height) {
        return mapButton(label, press, x, y, width, height, () -> false);
    }

    /**
     * The selector is polled on every draw, so the selected look follows outside state without
     * rebuilding the button.
     */
    static Button mapButton(Component label, Button.OnPress press, int x, int y, int width, int height, BooleanSupplier selected) {
        return new ThemedButton(x, y, width, height, label, press) {
            @Override
            protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
                boolean picked = selected.getAsBoolean();
                // Disabled wins over picked, and picked wins over hover or focus, so a disabled
                // button that is also selected gets the disabled colors.
                int edge = !active ? -13024691
                    : picked ? GOLD : isHoveredOrFocused() ? -3419174 : -9931389;
                int fillTop = !active ? -14340808
                    : picked ? -5602760 : isHoveredOrFocused() ? -12102812 : -13352881;
                // The bottom fill has no hover case, so hovering changes only the edge and the top
                // of the gradient.
                int fillBottom = !active ? -14998480 : picked ? -10072023 : -14537413;
                // The outer border, the inner border inset by 1 and the gradient inset by 2 do not
                // overlap. For a 20 px tall button the gradient covers rows y+2 to y+18.
                ClaimUi.border(g, getX(), getY(), getWidth(), getHeight(), -16315116);
                ClaimUi.border(g, getX() + 1, getY() + 1, getWidth() - 2, getHeight() - 2, edge);
                g.fillGradient(getX() + 2, getY() + 2, getX() + getWidth() - 2, getY() + getHeight() - 2, fillTop, fillBottom);
                setFGColor(active ? TEXT : MUTED);
                extractDefaultLabel(g.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE));
            }
        };
    }

    /**
     * Four 1 px strips along the edges, with the corners covered twice.
     */
    static void border(GuiGraphicsExtractor g, int x, int y, int width, int height, int color) {
        g.fill(x, y, x + width, y + 1, color);
        g.fill(x, y + height - 1, x + width, y + height, color);
        g.fill(x, y, x + 1, y + height, color);
        g.fill(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * A gradient, then borders at insets 0, 1 and 3, which leaves inset 2 showing the gradient.
     * Notches are 8×1 px marks starting at x+4 and x+width-12. For width 100 they span x+4..x+12
     * and x+88..x+96.
     */
    static void mapFrame(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        g.fillGradient(x, y, x + width, y + height, -15195085, -15656153);
        border(g, x, y, width, height, -16249064);
        border(g, x + 1, y + 1, width - 2, height - 2, -11181196);
        border(g, x + 3, y + 3, width - 6, height - 6, -14404797);
        for (int notch : new int[]{x + 4, x + width - 12}) {
            g.fill(notch, y + 4, notch + 8, y + 5, -8878961);
            g.fill(notch, y + height - 5, notch + 8, y + height - 4, -8878961);
        }
    }

    static void card(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        g.fillGradient(x, y, x + width, y + height, -15260880, -15590360);
        border(g, x, y, width, height, -13089194);
        border(g, x + 1, y + 1, width - 2, height - 2, -14141883);
    }

    /**
     * The gold strip is drawn after the fill, so it covers the panel's top 3 rows.
     */
    static void panel(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        g.fill(x, y, x + width, y + height, PANEL);
        g.fill(x, y, x + width, y + 3, GOLD);
    }

    /**
     * The gold rectangle is 3 px larger on every side and the background is painted over its
     * middle, leaving a 3 px gold ring. Reversing the order would hide the background.
     */
    static void frame(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        g.fill(x - 3, y - 3, x + width + 3, y + height + 3, GOLD);
        g.fill(x, y, x + width, y + height, BACKGROUND);
    }

    static void rule(GuiGraphicsExtractor g, int x, int y, int width) {
        g.fill(x, y, x + width, y + 1, -9021137);
    }

    // Dark card with a gold rule on a new stratum, kept within the canvas and showing
    // only as many lines as fit.
    static void hint(GuiGraphicsExtractor g, Font font, List<FormattedCharSequence> lines, int x, int y, int width, int height) {
        if (lines.isEmpty()) {
            return;
        }
        // The line count is the space left after 58 px of reserve divided by the line pitch, with
        // at least 1. Example: height 240 and lineHeight 9 give (240-58)/12 = 15 lines.
        int show = Math.min(lines.size(), Math.max(1, (height - 58) / (font.lineHeight + 3)));
        // The widest line plus 22 px of padding, capped at width - 32. Because of that cap the
        // horizontal clamp range below never falls under its 16 px minimum.
        int boxWidth = Math.min(width - 32, lines.stream().mapToInt(font::width).max().orElse(0) + 22);
        int boxHeight = 23 + show * (font.lineHeight + 3);
        int boxX = x + 14;
        // The box first sits 14 px right of the cursor and flips to 12 px left of it if it would
        // cross the 16 px margin. Example: width 320, x 300 and boxWidth 100 give 414 > 304, so
        // boxX = 188, which the clamp keeps.
        if (boxX + boxWidth > width - 16) {
            boxX = x - boxWidth - 12;
        }
        boxX = Math.clamp(boxX, 16, width - boxWidth - 16);
        int boxY = y + 16;
        // The same flip is used vertically: the box goes above the cursor when it would pass the
        // bottom margin.
        if (boxY + boxHeight > height - 16) {
            boxY = y - boxHeight - 10;
        }
        boxY = Math.clamp(boxY, 16, height - boxHeight - 16);
        // A new stratum makes the card draw over everything already filled this frame.
        g.nextStratum();
        // The drop shadow is offset 3 px down and right beneath the card.
        g.fill(boxX + 3, boxY + 3, boxX + boxWidth + 3, boxY + boxHeight + 3, 1879510292);
        card(g, boxX, boxY, boxWidth, boxHeight);
        // The card's outer border is redrawn in the same idle edge color the buttons use.
        border(g, boxX, boxY, boxWidth, boxHeight, -9931389);
        rule(g, boxX + 10, boxY + 7, boxWidth - 20);
        // A gold accent on the left end of the rule, usually 18 px long, ending at boxWidth - 10
        // on narrow boxes.
        g.fill(boxX + 10, boxY + 7, boxX + Math.min(28, boxWidth - 10), boxY + 8, GOLD);
        for (int i = 0; i < show; i++) {
            FormattedCharSequence line =
                i == show - 1 && show < lines.size() ? Component.literal("…").getVisualOrderText() : lines.get(i);
            g.text(font, line, boxX + 11, boxY + 14 + i * (font.lineHeight + 3), TEXT, true);
        }
    }

    /**
     * Centers text vertically in the 19 px footer band from height-37 to height-18. With
     * textHeight 9 this gives height-37 + round(5) = height-32.
     */
    static int footerContentY(int height, float textHeight) {
        int footerTop = height - 37;
        int footerBottom = height - 18;
        return footerTop + Math.round((footerBottom - footerTop - textHeight) / 2.0F);
    }

    static void header(GuiGraphicsExtractor g, Font font, Component title, Component subtitle, int x, int y, int width) {
        // The bold style goes on a copy, so the caller's component keeps its own style.
        Component boldTitle = title.copy().withStyle(ChatFormatting.BOLD);
        // The translate and the 1.4 scale stay between push and pop, so only the title is enlarged
        // and later text is not.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(1.4F, 1.4F);
        g.text(font, boldTitle, 0, 0, GOLD, true);
        g.pose().popMatrix();
        // The rule starts 18 px after the scaled title and runs to the absolute coordinate width.
        // Example: x=20 and a 50 px title give 20+70+18=108, so with width 300 the rule is 192 px.
        // A title past that edge gives zero width.
        int textEnd = x + Math.round(font.width(boldTitle) * 1.4F) + 18;
        rule(g, textEnd, y + 5, Math.max(0, width - textEnd));
        g.text(font, subtitle, x, y + 20, MUTED, true);
    }

    /**
     * Four 3×3 squares in an 8×8 cell with 2 px gaps.
     */
    static void chunkIcon(GuiGraphicsExtractor g, int x, int y, int color) {
        g.fill(x, y, x + 3, y + 3, color);
        g.fill(x + 5, y, x + 8, y + 3, color);
        g.fill(x, y + 5, x + 3, y + 8, color);
        g.fill(x + 5, y + 5, x + 8, y + 8, color);
    }

}
