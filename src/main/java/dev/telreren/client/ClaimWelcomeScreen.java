/*
 * Edits an area's entry title in two rows, index 0 for the title and 1 for the subtitle, each with
 * text, colour and font fields and its own save button. A save parses the row's style and passes
 * the text and style to the settings screen's sendWelcome. The on/off switch goes through the
 * settings screen's send. The claim, whether it can be edited, and the status are read from the
 * settings screen on every frame. The preview is rebuilt from the typed fields each frame, so it
 * follows typing before anything is saved.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimTextStyle;
import dev.telreren.network.ClaimAreaActionPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

// The entry title of an area: on or off, and the text, colour and font of its title and subtitle,
// with a preview drawn as the entry title overlay draws it. Saving and state go through the settings screen.
public final class ClaimWelcomeScreen extends ScaledClaimScreen {
    private final ClaimSettingsScreen parent;
    /**
     * Each array is indexed by line: 0 is the title, 1 the subtitle.
     */
    private final EditBox[] text = new EditBox[2], color = new EditBox[2], fontId = new EditBox[2];
    private final Button[] save = new Button[2];
    private Button toggle;
    /**
     * Set by save. When not empty it is shown instead of the settings screen's status.
     */
    private Component error = Component.empty();

    public ClaimWelcomeScreen(ClaimSettingsScreen parent) {
        super(Component.translatable("better_claim.welcome.title"), 800, 560);
        this.parent = parent;
    }

    @Override
    protected void init() {
        back();
        int width = left() - 24, right = 38 + left();
        var claim = parent.claim();
        var style = parent.welcomeStyle();
        for (int i = 0; i < 2; i++) {
            boolean subtitle = i == 1;
            // Each row block is 116 tall: the title row at 112, the subtitle row at 228.
            int y = 112 + i * 116;
            ClaimTextStyle current = subtitle ? style.subtitle() : style.title();
            // Preset from the claim, or empty without one. Text may be 64 characters for the title
            // and 96 for the subtitle.
            text[i] = field(text[i], claim == null ? "" : subtitle ? claim.entrySubtitle() : claim.entryTitle(),
                    Component.translatable("better_claim.welcome.text"), 38, y + 16, width, subtitle ? 96 : 64);
            // Shown as # plus six uppercase hex digits, for example 0xFFAA00 becomes "#FFAA00".
            // The max length of 7 fits that exactly.
            color[i] = field(color[i], String.format(Locale.ROOT, "#%06X", current.color()),
                    Component.translatable("better_claim.welcome.color"), 38, y + 48, 100, 7);
            fontId[i] = field(fontId[i], current.font(), Component.translatable("better_claim.welcome.font"),
                    146, y + 48, width - 108, 128);
            // subtitle is a fresh variable on each pass, so each button saves its own row.
            save[i] = addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.welcome.save"),
                    b -> save(subtitle), 38, y + 80, width, 24));
        }
        toggle = addRenderableWidget(ClaimUi.mapButton(Component.empty(),
                b -> parent.send(ClaimAreaActionPayload.Action.TOGGLE_ENTRY_TITLE, ""),
                right + 12, 112, canvasWidth() - right - 50, 24, this::enabled));
    }

    private boolean enabled() {
        // Without a claim the switch shows off.
        return parent.claim() != null && parent.claim().entryTitleEnabled();
    }

    // The style typed for a line; a colour that is not #RRGGBB gives null, an unreadable font the default one.
    private ClaimTextStyle style(int line) {
        String value = color[line].getValue().trim();
        // The # is optional: "ffaa00" and "#FFAA00" both give 0xFFAA00. Three-digit or named
        // colours give null.
        if (!value.matches("#?[0-9a-fA-F]{6}")) return null;
        String font = fontId[line].getValue().trim();
        return new ClaimTextStyle(Integer.parseInt(value.replace("#", ""), 16),
                Identifier.tryParse(font) == null ? ClaimTextStyle.DEFAULT.font() : font);
    }

    private void save(boolean subtitle) {
        int line = subtitle ? 1 : 0;
        var style = style(line);
        // A good save clears the error so the settings screen's status shows again.
        error = style == null ? Component.translatable("better_claim.welcome.bad_color") : Component.empty();
        if (style != null) parent.sendWelcome(subtitle, text[line].getValue().trim(), style);
    }

    @Override
    public void tick() {
        // Polling continues while the settings screen is covered by this one.
        parent.poll();
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int left = left(), right = 38 + left, width = canvasWidth() - right - 26, bottom = canvasHeight() - 60;
        boolean edit = parent.editable();
        frame(g, parent.areaLabel());
        section(g, 26, 74, left, canvasHeight() - 126, Component.translatable("better_claim.welcome.lines"));
        section(g, right, 74, width, canvasHeight() - 126, Component.translatable("better_claim.welcome.preview"));
        for (int i = 0; i < 2; i++) {
            g.text(font, Component.translatable(i == 0 ? "better_claim.welcome.title_line" : "better_claim.welcome.subtitle_line"),
                    38, 114 + i * 116, ClaimUi.MUTED, true);
            for (EditBox box : new EditBox[]{text[i], color[i], fontId[i]}) {
                // Set on every frame, so a change in editable() takes effect at once.
                box.active = edit;
                drawField(g, box);
            }
            save[i].active = edit;
        }
        wrap(g, Component.translatable("better_claim.welcome.font_hint"), 38, 350, left - 24, ClaimUi.MUTED, bottom);
        toggle.active = edit;
        toggle.setMessage(Component.translatable(enabled() ? "better_claim.welcome.on" : "better_claim.welcome.off"));
        int top = 148, previewBottom = canvasHeight() - 120;
        g.fill(right + 12, top, right + width - 12, previewBottom, 0xFF101C28);
        ClaimUi.border(g, right + 12, top, width - 24, previewBottom - top, 0xFF556374);
        var claim = parent.claim();
        // With a blank title field, the preview shows the area's name, or the owner's name when
        // that is blank too.
        String title = text[0].getValue().isBlank() && claim != null
                ? claim.name().isBlank() ? claim.ownerName() : claim.name() : text[0].getValue();
        // A colour that doesn't parse is previewed with the default style rather than dropping the
        // line.
        var titleStyle = style(0);
        var subtitleStyle = style(1);
        // Centred in the preview box. It is drawn at full alpha when enabled and at 110 when off,
        // so a disabled title looks dimmed.
        ClaimEntryTitleOverlay.draw(g, font,
                ClaimEntryTitleOverlay.styled(title, titleStyle == null ? ClaimTextStyle.DEFAULT : titleStyle),
                ClaimEntryTitleOverlay.styled(text[1].getValue(), subtitleStyle == null ? ClaimTextStyle.DEFAULT : subtitleStyle),
                right + width / 2F, (top + previewBottom) / 2F, width - 40, 1F, enabled() ? 255 : 110);
        wrap(g, error.getString().isEmpty() ? parent.status() : error, right + 12, previewBottom + 10, width - 24,
                ClaimUi.GOLD, bottom);
        footer(g, Component.translatable(edit ? "better_claim.welcome.hint" : "better_claim.welcome.read_only"), ClaimUi.MUTED);
        renderChildren(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
