// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.block.entity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.network.FilteredText;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private final String[] front = {"", "", "", ""}, back = {"", "", "", ""};
    private UUID playerWhoMayEdit;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public UUID getPlayerWhoMayEdit() { return playerWhoMayEdit; }
    public void setAllowedPlayerEditor(UUID player) { playerWhoMayEdit = player; }

    // Only the player the editor was opened for writes, once.
    public void updateSignText(Player player, boolean isFrontText, List<FilteredText> lines) {
        // Unlike vanilla: no wax check, raw text stored over filtered, no block update sent.
        if (!player.getUUID().equals(playerWhoMayEdit) || level == null) return;
        String[] side = isFrontText ? front : back;
        for (int i = 0; i < Math.min(4, lines.size()); i++) side[i] = lines.get(i).raw();
        setAllowedPlayerEditor(null);
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        CompoundTag tag = new CompoundTag();
        // Vanilla writes a compound per side, not a string.
        tag.putString("front_text", String.join("\n", front));
        tag.putString("back_text", String.join("\n", back));
        return new ClientboundBlockEntityDataPacket(getBlockPos(), tag);
    }
}
