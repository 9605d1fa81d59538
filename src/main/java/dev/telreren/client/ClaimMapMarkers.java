/*
 * Draws claim, loader, selection and hover marks for one map cell; fills sit one pixel inside the
 * cell so the border framing them stays visible.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimRole;
import dev.telreren.network.ClaimActionPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;

// The marks the claim map draws on a cell of `cell` pixels at (x, y).
final class ClaimMapMarkers {
    static final int LOADER = 0xFFBBA7FF;
    static final int RESERVED = 0xFF90D8FF;

    private ClaimMapMarkers() {}

    static int color(ClaimRole role, boolean server) {
        // Server claims get one colour whatever the role, and managers share the member colour.
        return server ? 0xFFB58CFF : switch (role) {
            case OWNER -> ClaimUi.GOLD;
            case MANAGER, MEMBER -> 0xFF7FD18B;
            case VISITOR -> 0xFFE07A6C;
        };
    }

    static void claimed(GuiGraphicsExtractor g, int x, int y, int cell, ClaimRole role, boolean server) {
        int color = color(role, server);
        // Keeps the role colour's RGB and swaps in alpha 0x55 for the fill and 0xB0 for the
        // border.
        g.fill(x + 1, y + 1, x + cell - 1, y + cell - 1, color & 0xFFFFFF | 0x55000000);
        ClaimUi.border(g, x, y, cell, cell, color & 0xFFFFFF | 0xB0000000);
    }

    static void loader(GuiGraphicsExtractor g, int x, int y, int cell) {
        // Half-size is a fifth of the cell, at least 1; a 9-pixel cell gives a 4-pixel dark square
        // with a 2-pixel coloured centre.
        int size = Math.max(1, cell / 5);
        int cx = x + cell / 2;
        int cy = y + cell / 2;
        g.fill(cx - size - 1, cy - size - 1, cx + size + 1, cy + size + 1, 0xFF101925);
        g.fill(cx - size, cy - size, cx + size, cy + size, LOADER);
    }

    static void selection(GuiGraphicsExtractor g, int x, int y, int cell, ClaimActionPayload.Action mode) {
        // Claiming and loading draw green, any other action red.
        boolean adding = mode == ClaimActionPayload.Action.CLAIM || mode == ClaimActionPayload.Action.LOAD;
        int color = adding ? 0xFFBFE6B8 : 0xFFFFA8A8;
        g.fill(x + 1, y + 1, x + cell - 1, y + cell - 1, color & 0xFFFFFF | 0x66000000);
        ClaimUi.border(g, x, y, cell, cell, color);
    }

    static void hovered(GuiGraphicsExtractor g, int x, int y, int cell) {
        ClaimUi.border(g, x, y, cell, cell, 0xE0FFFFFF);
        ClaimUi.border(g, x - 1, y - 1, cell + 2, cell + 2, 0x80101925);
    }
}
