// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** Records a frame in GUI coordinates (the pose applied); what falls outside the scissor is not drawn. */
public class GuiGraphicsExtractor {
    /** kind: fill, gradient, text, blit (text: the texture) or widget (source: the widget; text drawn for one has it too). */
    public record Drawn(String kind, float x0, float y0, float x1, float y1, int color, String text, Object source, int stratum) {}

    public enum HoveredTextEffects { NONE }

    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<float[]> scissors = new ArrayDeque<>();
    private final List<Drawn> drawn = new ArrayList<>();
    private int stratum;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public List<Drawn> drawn() { return drawn; }
    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public Matrix3x2fStack pose() { return pose; }
    public void nextStratum() { stratum++; }
    public void fill(int x0, int y0, int x1, int y1, int color) { record("fill", x0, y0, x1, y1, color, null, null); }
    /**
     * Only the top colour is recorded, while Minecraft shades the area from the top colour to the
     * bottom one.
     */
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) { record("gradient", x0, y0, x1, y1, top, null, null); }
    /**
     * The shadow flag is ignored, while Minecraft draws a shadow under the text when it is set.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { record("text", x, y, x + font.width(text), y + font.lineHeight, color, text, null); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(font, text.getString(), x, y, color, shadow); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { text(font, Font.plain(text), x, y, color, shadow); }
    public void text(Font font, Component text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void centeredText(Font font, Component text, int centerX, int y, int color) { text(font, text, centerX - font.width(text) / 2, y, color); }

    /**
     * Only where the image goes is recorded, and the texture region given by u, v and the sizes is
     * ignored.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        record("blit", x, y, x + width, y + height, -1, texture.toString(), null);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        float[] box = box(x0, y0, x1, y1), outer = scissors.isEmpty() ? box : scissors.peek();
        scissors.push(new float[] {Math.max(box[0], outer[0]), Math.max(box[1], outer[1]), Math.min(box[2], outer[2]), Math.min(box[3], outer[3])});
    }

    public void disableScissor() { scissors.pop(); }

    public void widget(AbstractWidget widget) {
        record("widget", widget.getX(), widget.getY(), widget.getX() + widget.getWidth(), widget.getY() + widget.getHeight(), 0, widget.getMessage().getString(), widget);
    }

    public ActiveTextCollector textRendererForWidget(AbstractWidget widget, HoveredTextEffects effects) {
        return (text, centerX, left, right, top, bottom) -> {
            int half = Font.CHAR_WIDTH * text.getString().length() / 2;
            // A label wider than the widget is recorded whole with its box clamped to left and
            // right, while Minecraft scrolls such a label within that span.
            record("text", Math.max(left, centerX - half), (top + bottom - 9) / 2, Math.min(right, centerX + half), (top + bottom + 9) / 2, widget.getFGColor(), text.getString(), widget);
        };
    }

    private float[] box(float x0, float y0, float x1, float y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f()), b = pose.transformPosition(x1, y1, new Vector2f());
        return new float[] {Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)};
    }

    private void record(String kind, float x0, float y0, float x1, float y1, int color, String text, Object source) {
        float[] box = box(x0, y0, x1, y1), clip = scissors.peek();
        if (clip == null || box[2] > clip[0] && box[0] < clip[2] && box[3] > clip[1] && box[1] < clip[3])
            drawn.add(new Drawn(kind, box[0], box[1], box[2], box[3], color, text, source, stratum));
    }
}
