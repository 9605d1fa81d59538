// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    /** Forge's key under the persistent data that survives respawns. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    private final MinecraftServer server;
    /** Null for a fake player (one without a client). */
    public ServerGamePacketListenerImpl connection;
    private ClientInformation clientInformation;
    private ItemStack[] lastSlots = new ItemStack[0];
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public NameAndId nameAndId() { return new NameAndId(getGameProfile()); }
    /**
     * Any op gets level 4 here and everyone else 0, whereas Minecraft takes the level from the
     * op's entry, with the server's configured op level as the default.
     */
    public PermissionSet permissions() { return PermissionSet.forLevel(server.getPlayerList().isOp(nameAndId()) ? 4 : 0); }
    public ClientInformation clientInformation() { return clientInformation; }
    public ServerStatsCounter getStats() { return server.getPlayerList().getPlayerStats(this); }
    public PlayerAdvancements getAdvancements() { return server.getPlayerList().getPlayerAdvancements(this); }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(server, this); }

    /** One server tick of this player: its tick, play time, inventory change triggers, then Forge's post-tick event. */
    public void doTick() {
        tick();
        getStats().increment("minecraft:play_time", 1);
        Inventory inventory = getInventory();
        if (lastSlots.length != inventory.getContainerSize()) lastSlots = new ItemStack[inventory.getContainerSize()];
        for (int slot = 0; slot < lastSlots.length; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (lastSlots[slot] != null && ItemStack.matches(lastSlots[slot], stack)) continue;
            boolean first = lastSlots[slot] == null;
            lastSlots[slot] = stack.copy();
            if (!first || !stack.isEmpty()) CriteriaTriggers.INVENTORY_CHANGED.trigger(this, inventory, stack);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent.Post(this));
    }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    /** The menu becomes the open one, then Forge's PlayerContainerEvent.Open is posted. */
    @Override
    public OptionalInt openMenu(MenuProvider menu) {
        if (menu == null) return OptionalInt.empty();
        closeContainer();
        containerCounter = containerCounter % 100 + 1;
        containerMenu = menu.createMenu(containerCounter, getInventory(), this);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, containerMenu));
        return OptionalInt.of(containerCounter);
    }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        // The item spawns with no throw motion or pickup delay, and throwRandomly and
        // retainOwnership are ignored, whereas Minecraft uses them to set the motion and the
        // thrower.
        ItemEntity entity = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        return level().addFreshEntity(entity) ? entity : null;
    }

    /** Vanilla's copy onto a respawned player; Forge keeps the persisted part of the persistent data. */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        // Without keepEverything nothing but the persisted data and client information carries
        // over, whereas Minecraft also keeps inventory and experience under the keepInventory rule
        // and always copies the ender chest.
        if (keepEverything) {
            for (int slot = 0; slot < getInventory().getContainerSize(); slot++) getInventory().setItem(slot, that.getInventory().getItem(slot).copy());
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
        }
        if (that.getPersistentData().get(PERSISTED_NBT_TAG) != null)
            getPersistentData().put(PERSISTED_NBT_TAG, that.getPersistentData().get(PERSISTED_NBT_TAG).copy());
        clientInformation = that.clientInformation;
    }

    /** Moves the player, into another level when {@code target} differs (posting Forge's dimension change). */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = level();
        setYRot(yRot);
        setXRot(xRot);
        if (target == from) {
            teleportTo(x, y, z);
            return;
        }
        from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        setLevel(target);
        setPos(x, y, z);
        target.addDuringTeleport(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("Dimension", level().dimension().identifier().toString());
    }
}
