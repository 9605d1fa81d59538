/*
 * Draws each entry as a 9-pixel sample of its mark followed by its label, left to right, and stops
 * at the first entry that would pass the end.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimRole;
import dev.telreren.network.ClaimActionPayload;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

// The key to the map's marks, in one footer line of at most `width` pixels from x.
final class ClaimMapLegend {
    /**
     * The order matters: each index picks its sample in the switch below.
     */
    private static final String[] KEYS = {"own", "member", "other", "server", "loader", "reserved", "selection"};

    private ClaimMapLegend() {}

    static void draw(GuiGraphicsExtractor g, Font font, int x, int canvasHeight, int width) {
        int y = ClaimUi.footerContentY(canvasHeight, font.lineHeight);
        int end = x + width;
        for (int i = 0; i < KEYS.length; i++) {
            Component label = Component.translatable("better_claim.map.legend." + KEYS[i]);
            // Later, shorter labels are not tried once one does not fit.
            if (x + 13 + font.width(label) > end) return;
            // Centres the 9-pixel mark on the text line.
            int top = y + (font.lineHeight - 9) / 2;
            switch (i) {
                case 0, 1, 2 -> ClaimMapMarkers.claimed(g, x, top, 9,
                        i == 0 ? ClaimRole.OWNER : i == 1 ? ClaimRole.MEMBER : ClaimRole.VISITOR, false);
                case 3 -> ClaimMapMarkers.claimed(g, x, top, 9, ClaimRole.VISITOR, true);
                case 4 -> ClaimMapMarkers.loader(g, x, top, 9);
                case 5 -> {
                    g.fill(x + 1, top + 1, x + 8, top + 8, 0x6690D8FF);
                    ClaimUi.border(g, x, top, 9, 9, ClaimMapMarkers.RESERVED);
                }
                // Index 6, the selection, drawn as cells about to be claimed.
                default -> ClaimMapMarkers.selection(g, x, top, 9, ClaimActionPayload.Action.CLAIM);
            }
            g.text(font, label, x + 13, y, ClaimUi.MUTED, true);
            // Advances past mark and gap (13), the label and a 16-pixel space.
            x += 13 + font.width(label) + 16;
        }
    }
}
