/*
 * Sizes the canvas in scale(): it takes the smaller ratio of window to design size, and
 * canvasWidth and canvasHeight divide the window by it. extractRenderState scales the pose and
 * divides the mouse position before calling renderScaled. Each mouse override divides the event
 * the same way and calls a *Scaled hook, which subclasses may override and which otherwise falls
 * through to Screen. Widgets are therefore placed in canvas coordinates in init. The helpers below
 * draw the look the claim screens share.
 */
package dev.telreren.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

// A screen laid out on a fixed design canvas scaled to fit the window: the canvas keeps the design size
// on the tighter side and grows on the other, and all drawing, widgets and mouse input use its coordinates.
abstract class ScaledClaimScreen extends Screen {
    private final int designWidth;
    private final int designHeight;

    protected ScaledClaimScreen(Component title, int designWidth, int designHeight) {
        super(title);
        this.designWidth = designWidth;
        this.designHeight = designHeight;
    }

    private float scale() {
        // For a 1600x900 window and an 800x560 design: min(2.0, 1.607) = 1.607, giving a canvas of
        // about 996x560. The 0.01 floor keeps a zero-sized window from dividing by zero.
        return Math.max(0.01F, Math.min(width / (float) designWidth, height / (float) designHeight));
    }

    protected int canvasWidth() {
        return Math.round(width / scale());
    }

    protected int canvasHeight() {
        return Math.round(height / scale());
    }

    // The width of the left column of the two-column claim screens.
    int left() {
        // Three fifths of the canvas width after a 64 margin. An 800-wide canvas gives 441.
        return (canvasWidth() - 64) * 3 / 5;
    }

    protected abstract void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float scale = scale();
        g.pose().pushMatrix();
        g.pose().scale(scale, scale);
        // The mouse position is converted so hover tests match the scaled drawing. It is truncated
        // to whole canvas pixels.
        renderScaled(g, (int) (mouseX / scale), (int) (mouseY / scale), partialTick);
        g.pose().popMatrix();
    }

    // Draws the widgets, then the hint of the hovered themed button as a claim hover card.
    protected void renderChildren(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Draws the children using the canvas mouse position passed in.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        for (var child : children()) {
            // Only the first hovered themed button that has a hint shows a card.
            if (child instanceof ClaimUi.ThemedButton button && button.visible && button.isHovered() && button.hint() != null) {
                ClaimUi.hint(g, font, button.hint().toCharSequence(minecraft), mouseX, mouseY, canvasWidth(), canvasHeight());
                return;
            }
        }
    }

    private MouseButtonEvent scaled(MouseButtonEvent event) {
        // Only the position is divided. The button info is kept.
        return new MouseButtonEvent(event.x() / scale(), event.y() / scale(), event.buttonInfo());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return mouseClickedScaled(scaled(event), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return mouseReleasedScaled(scaled(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drag deltas are scaled like positions. Scroll amounts are left as they are.
        return mouseDraggedScaled(scaled(event), dragX / scale(), dragY / scale());
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return mouseScrolledScaled(x / scale(), y / scale(), scrollX, scrollY);
    }

    @Override
    public void mouseMoved(double x, double y) {
        mouseMovedScaled(x / scale(), y / scale());
    }

    // A left click anywhere on a text field's drawn frame focuses it and goes on into its text.
    protected boolean mouseClickedScaled(MouseButtonEvent event, boolean doubleClick) {
        for (var child : children()) {
            // The hit area matches drawField's frame: 8 outside the box on the left and right, and
            // from y - 8 to y + 18.
            if (child instanceof EditBox box && box.visible && box.active && event.button() == 0
                    && event.x() >= box.getX() - 8 && event.x() < box.getX() + box.getWidth() + 8
                    && event.y() >= box.getY() - 8 && event.y() < box.getY() + 18) {
                setFocused(box);
                // Dragging stays on, so the following drag and release go to this field.
                setDragging(true);
                // The click is clamped into the box's width and moved to y + 5 inside its text
                // row. A click on the frame therefore still places the cursor.
                return box.mouseClicked(new MouseButtonEvent(Math.clamp(event.x(), box.getX(),
                        box.getX() + box.getWidth() - 1), box.getY() + 5, event.buttonInfo()), doubleClick);
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    protected boolean mouseReleasedScaled(MouseButtonEvent event) {
        return super.mouseReleased(event);
    }

    protected boolean mouseDraggedScaled(MouseButtonEvent event, double dragX, double dragY) {
        return super.mouseDragged(event, dragX, dragY);
    }

    protected boolean mouseScrolledScaled(double x, double y, double scrollX, double scrollY) {
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    protected void mouseMovedScaled(double x, double y) {
        super.mouseMoved(x, y);
    }

    // The look the claim screens share (see ClaimSettingsScreen): page frame, section cards, text fields, footer.
    void frame(GuiGraphicsExtractor g, Component subtitle) {
        g.fill(0, 0, canvasWidth(), canvasHeight(), 0xFF0E1722);
        ClaimUi.mapFrame(g, 12, 18, canvasWidth() - 24, canvasHeight() - 32);
        ClaimUi.header(g, font, title, Component.literal(font.plainSubstrByWidth(subtitle.getString(),
                canvasWidth() - 164)), 27, 34, canvasWidth() - 138);
    }

    void section(GuiGraphicsExtractor g, int x, int y, int width, int height, Component label) {
        ClaimUi.card(g, x, y, width, height);
        ClaimUi.chunkIcon(g, x + 12, y + 13, ClaimUi.GOLD);
        g.text(font, label, x + 28, y + 13, ClaimUi.GOLD, true);
        ClaimUi.rule(g, x + 12, y + 30, width - 24);
    }

    void footer(GuiGraphicsExtractor g, Component text, int color) {
        ClaimUi.rule(g, 26, canvasHeight() - 38, canvasWidth() - 52);
        g.text(font, Component.literal(font.plainSubstrByWidth(text.getString(), canvasWidth() - 54)), 27,
                ClaimUi.footerContentY(canvasHeight(), font.lineHeight), color, true);
    }

    // Draws text wrapped to width, at most up to bottom; returns the y after it.
    int wrap(GuiGraphicsExtractor g, Component text, int x, int y, int width, int color, int bottom) {
        for (var line : font.split(text, width)) {
            // A line that would cross bottom is not drawn. Each line advances lineHeight + 3.
            if (y + font.lineHeight > bottom) break;
            g.text(font, line, x, y, color, true);
            y += font.lineHeight + 3;
        }
        return y;
    }

    // A text field framed by drawField, keeping what was typed in the old one across init().
    EditBox field(EditBox old, String initial, Component label, int x, int y, int width, int max) {
        // The box sits 8 inside its 26-tall frame and is 12 tall. Its own border is off because
        // drawField draws the frame.
        EditBox box = addRenderableWidget(new EditBox(font, x + 8, y + 8, width - 16, 12, label));
        box.setBordered(false);
        box.setTextColor(ClaimUi.TEXT);
        box.setTextColorUneditable(ClaimUi.MUTED);
        box.setMaxLength(max);
        // The old box's text survives a re-init. initial is only used the first time.
        box.setValue(old == null ? initial : old.getValue());
        return box;
    }

    void drawField(GuiGraphicsExtractor g, EditBox box) {
        int x = box.getX() - 8;
        int y = box.getY() - 8;
        g.fill(x, y, x + box.getWidth() + 16, y + 26, 0xFF101C28);
        // The border is dim when inactive, gold when focused, and neutral otherwise.
        ClaimUi.border(g, x, y, box.getWidth() + 16, 26, !box.active ? 0xFF39424D
                : box.isFocused() ? ClaimUi.GOLD : 0xFF556374);
    }

    void back() {
        // Placed at the top right. It calls onClose, which the claim screens override to return to
        // their parent.
        addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.settings.back"), b -> onClose(),
                canvasWidth() - 122, 29, 84, 24));
    }

    static Component message(String status) {
        // "ok" shows nothing. Any other status becomes the key better_claim.message.<status>, for
        // example "updated" gives better_claim.message.updated.
        return status.equals("ok") ? Component.empty() : Component.translatable("better_claim.message." + status);
    }
}
