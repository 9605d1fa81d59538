/*
 * Keeps one claim coordinator per running server and sends player-facing claim operations through
 * validation, payment, saved-data changes and change events. Chunk ownership lives in a saved-data
 * object. The constructor builds the rent, loader-rent, safety, chunk-loading and sharing helpers
 * around it, and operations call back into them. Most operations first run a preview that returns
 * a status key, stop on anything other than "ok", then change data, mark it dirty, notify the rent
 * trackers for the owner and publish ClaimView changes when API listeners are registered. Chunks
 * sharing an area id act as one area: settings edits are copied to each chunk of that area, and
 * unclaiming splits disconnected remainders into separate areas.
 */
package dev.telreren.claim;

import dev.telreren.TelreRenConfig;
import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.api.v1.ClaimAccessResult;
import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.api.v1.ClaimView;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimServerRulesPayload;
import dev.telreren.protection.ClaimMenuAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.UserNameToIdResolver;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Instances come only from get, which builds one per server object. clear drops the cached one, so
 * the next get reloads from saved data.
 */
public final class ClaimManager
{
    private final MinecraftServer server;
    /**
     * Shared saved state. Every helper built in the constructor receives this same object.
     */
    private final ClaimSavedData data;
    private final ClaimChunkLoading loading;
    private final ClaimSafety safety;
    private final ClaimSharing sharing;
    /**
     * Claim rent tracker. Expired claims are turned into reservations here and later reclaimed.
     */
    private final ClaimRent rent;
    /**
     * Second tracker over the same data, built with the LOADERS type. rent(type) picks between the
     * two.
     */
    private final ClaimRent loaderRent;

	/**
	 * Pass-through to the saved data's representative claim for one owner's area in a dimension.
	 */
	ClaimEntry areaRepresentative(String dimension, String owner, String area)
	{
		return data.areaRepresentative(dimension, owner, area);
	}

	/**
	 * Display name lookup. An online player's current profile name wins, then the server's name
	 * cache, then savedName.
	 */
	public String playerName(String id, String savedName)
	{
		UUID uuid;
		try
		{
			// Ids that do not parse as a UUID skip every lookup and fall back to the stored name.
			uuid = UUID.fromString(id);
		}
		catch(IllegalArgumentException ex)
		{
			return savedName;
		}
		ServerPlayer online = this.server.getPlayerList().getPlayer(uuid);
		if(online != null)
			return online.getGameProfile().name();
		UserNameToIdResolver cache = this.server.services().nameToIdCache();
		// The name cache may be unavailable. A cache miss also falls back to savedName.
		return cache == null ? savedName : cache.get(uuid).map(profile -> profile.name()).orElse(savedName);
	}

    public ClaimSharing sharing(){ return this.sharing; }
    /**
     * Keyed by level object identity. Each level's identifier string is built once and reused by
     * later chunk lookups.
     */
    private final Map<ServerLevel, String> dimensionIds = new IdentityHashMap<>();
    /**
     * Inputs of the last resolvedServerRules computation, compared by reference to decide whether
     * the cached result is stale.
     */
    private ClaimServerRules resolvedSource;
    private ClaimServerRules resolvedRules;
    private boolean resolvedExplosionDefault;
    private List<ClaimAddonSetting> resolvedAddons;

    /**
     * Order matters: the data directory is prepared before the saved data is loaded, and the
     * helpers are created only after data exists because each takes it.
     */
    private ClaimManager(final MinecraftServer server)
    {
        this.server = server;
        this.sharing = new ClaimSharing(this, server);
        ClaimDataFiles.prepare(server.getWorldPath(LevelResource.ROOT).resolve("data"));
        this.data = server.overworld().getDataStorage().computeIfAbsent(ClaimSavedData.TYPE);
        // On load, each area's rent-reservation protection is synced with the live area. The data
        // is marked dirty only when a sync reports a change.
        this.data.areaRepresentatives().forEach(area -> {
			if(this.data.rent().events().syncProtection(area)) this.data.setDirty();
		});
        this.loading = new ClaimChunkLoading(server, this.data);
        this.safety = new ClaimSafety(server, this, this.data);
        this.rent = new ClaimRent(server, this, this.data);
        this.loaderRent = new ClaimRent(server, this, this.data, ClaimRentType.LOADERS);
    }

    public ClaimRent rent()
    {
        return this.rent;
    }

    public ClaimRent rent(ClaimRentType type)
    {
        // Loader rent is chosen only when the type says loaders. Every other type maps to claim
        // rent.
        return type.loaders() ? this.loaderRent : this.rent;
    }

    public ClaimRent loaderRent()
    {
        return this.loaderRent;
    }

    /**
     * Runs when loader rent expires. It switches off force loading on the owner's non-server
     * claims, but the claims themselves stay. Returns how many chunks were affected.
     */
    int expireLoaderRent(String owner)
    {
        // The matching claims are collected into a list before any of them changes, so the loop
        // does not read a live stream of loaders().
        List<ClaimEntry> changed = this.data.loaders().stream().filter(c -> c.owner.equals(owner) && !c.isServerClaim()).toList();
        for(ClaimEntry claim : changed)
        {
            this.loading.release(claim);
            this.data.setForceLoaded(claim, false);
        }
        // Listeners hear nothing when no loader was affected.
        if(ClaimAccessApi.hasChangeListeners() && !changed.isEmpty())
            ClaimAccessApi.publishChange(ClaimAccessApi.Change.UPDATED, changed.stream().map(ClaimView::from).toList());
        return changed.size();
    }

    /**
     * Runs when claim rent expires. It removes all of the owner's non-server claims and returns
     * their count. Pending reservations, invitations and PvP state for the owner are cleared
     * first.
     */
    int expireRent(String owner)
    {
        List<ClaimEntry> removed = this.data.claims().values().stream()
            .filter(c -> c.owner.equals(owner) && !c.isServerClaim()).toList();
		this.safety.cancelOwner(owner);
		// Reservations are recorded while the claims still exist. protectionAt then keeps guarding
		// these chunks, and completeClaim can restore them for the same owner.
		this.rent.reserve(removed);
        this.sharing.closeOwnerInvitations(owner);
        // Loader rent is told about the owner once before the claims are removed and once again
        // after.
        this.loaderRent.changed(owner);
        for(ClaimEntry claim : removed)
        {
			// Each claim's PvP state and chunk loading are released before it leaves the data.
			this.safety.cancelPvp(claim);
            this.loading.release(claim);
            this.data.removeClaim(claim);
        }
        this.data.setDirty();
        this.loaderRent.changed(owner);
        if(ClaimAccessApi.hasChangeListeners() && !removed.isEmpty())
            ClaimAccessApi.publishChange(ClaimAccessApi.Change.REMOVED, removed.stream().map(ClaimView::from).toList());
        return removed.size();
    }

    /**
     * One manager per server object, compared by identity.
     */
    private static final Map<MinecraftServer, ClaimManager> INSTANCES = new IdentityHashMap<>();

    public static ClaimManager get(final MinecraftServer server)
    {
        // The first call for a server runs the constructor, which loads or creates the saved data.
        return INSTANCES.computeIfAbsent(server, ClaimManager::new);
    }

    public static void clear(final MinecraftServer server)
    {
        INSTANCES.remove(server);
    }

    /**
     * Chunk coordinates, not block coordinates. Returns null when no active claim covers the
     * chunk.
     */
    public ClaimEntry at(final ServerLevel level, final int x, final int z)
    {
        return this.data.at(this.dimensionId(level), x, z);
    }

    public ClaimEntry at(final String dim, final int x, final int z)
    {
        return this.data.at(dim, x, z);
    }

    /**
     * Falls back to the protection entry of a rent reservation, so chunks whose rent expired stay
     * protected while the reservation exists.
     */
    public ClaimEntry protectionAt(final ServerLevel level, final int x, final int z)
    {
        ClaimEntry active = this.at(level, x, z);
        if(active != null) return active;
        ClaimRentEvents.Reservation recovery = this.rent.reservationAt(
			this.dimensionId(level), x, z
		);
        return recovery == null ? null : recovery.protection();
    }

    public int areaSize(final ClaimEntry claim)
    {
        return this.data.areaSize(claim);
    }

    /**
     * One representative chunk per area, kept only when the actor may manage it.
     */
    public Stream<ClaimEntry> manageableAreas(final ServerPlayer actor)
    {
        return this.data.areaRepresentatives().filter(c -> this.mayManage(actor, c));
    }

    public Stream<ClaimEntry> ownedAreas(
        final ServerPlayer actor, final boolean serverClaims
    ){
        // Non-admins asking for server claims get an empty stream instead of an error.
        if(serverClaims && !ClaimManager.isAdmin(actor)) return Stream.empty();
        String ownerId = ClaimManager.owner(actor, serverClaims).toString();
        return this.data.areaRepresentatives().filter(c -> c.owner.equals(ownerId));
    }

    /**
     * Identifier string of the level's dimension, taken from the identity cache.
     */
    private String dimensionId(final ServerLevel level)
    {
        return this.dimensionIds.computeIfAbsent(
            level, value -> value.dimension().identifier().toString()
        );
    }

    public List<ClaimEntry> nearby(
        final ServerLevel level, final int x, final int z, final int radius
    ){
        return this.data.nearby(this.dimensionId(level), x, z, radius);
    }

    /**
     * Total claimed chunks for the owner across dimensions.
     */
    public int count(final UUID owner)
    {
        return this.data.count(owner.toString());
    }

    public int loaderCount(final UUID owner)
    {
        return this.data.loaderCount(owner.toString());
    }

    public ClaimChunkLoading chunkLoading()
    {
        return this.loading;
    }

    public ClaimSafety safety()
    {
        return this.safety;
    }

    public String previewLoading(
        final ServerPlayer actor, final List<ChunkPos> positions, final boolean enable
    ){
        // Player-claim form of the loading preview.
        return this.previewLoading(actor, positions, enable, false);
    }

    /**
     * Checks whether force loading can be switched on or off for the given chunks. Returns a
     * status key, with "ok" meaning setLoading may proceed.
     */
    public String previewLoading(
        final ServerPlayer actor, final List<ChunkPos> positions,
        final boolean enable, final boolean serverClaims
    ){
        if(serverClaims && !ClaimManager.isAdmin(actor)) return "admin_only";
        // With loading not enabled for the claim type, enabling is refused. For player claims
        // disabling is refused too. Server claims may still be unloaded: serverClaims true and
        // enable false skips this check.
        if(!ClaimChunkLoading.enabledFor(serverClaims) && (enable || !serverClaims))
            return serverClaims ? "server_loading_paused" : "loading_disabled";
        Set<ChunkPos> unique = new HashSet<>(positions);
        // Duplicates shrink the set below the list size and make the batch invalid. So do an empty
        // list and more than 64 chunks.
        if(unique.isEmpty() || unique.size() != positions.size() || unique.size() > 64) return "invalid";
        for(ChunkPos pos : unique)
        {
            if(this.tooFar(actor, pos.x(), pos.z())) return "too_far";
            ClaimEntry c = this.at(actor.level(), pos.x(), pos.z());
            if(c == null) return "loading_unclaimed";
            // Each chunk must belong to the effective owner, which is the server owner id in
            // server mode.
            if(!c.owner.equals(ClaimManager.owner(actor, serverClaims).toString())) return "not_owner";
            // Every chunk must be in the opposite state. One already-loaded chunk rejects the
            // whole enable batch.
            if(c.forceLoaded == enable) return enable ? "already_loaded" : "not_loaded";
        }
        int maximum = serverClaims
            ? TelreRenConfig.MAX_SERVER_LOADERS.get()
            : TelreRenConfig.MAX_LOADERS.get();
        // For server claims a maximum of 0 means no limit. For players it blocks any enabling.
        // Example: player maximum 10, 8 loaders held, 3 requested gives 11 > 10, so loader_limit.
        if(enable && (!serverClaims || maximum != 0)
			&& this.loaderCount(ClaimManager.owner(actor, serverClaims)) + unique.size() > maximum)
            return "loader_limit";
        if(enable && !serverClaims)
        {
            // Loader rent must accept the extra chunks before the payment check runs.
            String rentStatus = this.loaderRent.claimStatus(actor, unique.size());
            if(!rentStatus.equals("ok")) return rentStatus;
        }
        // Only enabling by players is priced. The check gets the current loader count and the
        // number of new chunks.
        return enable && !serverClaims ? ClaimPayment.loaders().check(
            actor, this.loaderCount(actor.getUUID()), unique.size()
        ) : "ok";
    }

    public String setLoading(
        final ServerPlayer actor, final List<ChunkPos> positions, final boolean enable
    ){
        return this.setLoading(actor, positions, enable, false);
    }

    /**
     * Applies a loading change after rerunning the preview on a refreshed loading state. Returns a
     * status key.
     */
    public String setLoading(
        final ServerPlayer actor, final List<ChunkPos> positions,
        final boolean enable, final boolean serverClaims
    ){
        this.loading.refresh();
        String status = this.previewLoading(actor, positions, enable, serverClaims);
        if(!status.equals("ok")) return status;
        // Loader rent is notified before the flags change and again after, for player claims only.
        if(!serverClaims) this.loaderRent.changed(actor.getStringUUID());
        String receipt = "";
        if(enable && !serverClaims)
        {
            // Payment is taken before any chunk changes. A failed charge returns its status with
            // nothing modified.
            ClaimReservationPayments.Charge payment = this.safety.takePayment(
                actor, ClaimPayment.loaders(), this.loaderCount(actor.getUUID()), positions.size()
            );
            if(!payment.status().equals("ok")) return payment.status();
            // Receipt id kept so the payment record can be completed after the chunks are updated.
            receipt = payment.id();
        }
        List<ClaimEntry> changed = new ArrayList<>();
        // The preview guarantees no duplicates and a claim at each position, so c is non-null
        // here.
        for(ChunkPos pos : positions)
        {
            ClaimEntry c = this.at(actor.level(), pos.x(), pos.z());
            this.data.setForceLoaded(c, enable);
            // Enabled chunks are queued for loading; disabled ones are released right away.
            if(enable) this.loading.queue(c); else this.loading.release(c);
            changed.add(c);
        }
        this.data.completePayment(actor.getStringUUID(), receipt);
        if(ClaimAccessApi.hasChangeListeners())
            ClaimAccessApi.publishChange(ClaimAccessApi.Change.UPDATED,
			changed.stream().map(ClaimView::from).toList());
        if(!serverClaims) this.loaderRent.changed(actor.getStringUUID());
        return enable ? "loading_started" : "loading_stopped";
    }

    /**
     * Decision order: outside any claim, allow. PvP follows server mode, then the claim rule. Then
     * owner or admin bypass, fake-player check, server mode, addon providers, and finally the
     * claim's own rights.
     */
    public boolean may(
        final ServerPlayer actor, final ServerLevel level,
        final int x, final int z, final ClaimPermission permission
    ){
        // Rent-reserved chunks count as protected here too.
        ClaimEntry claim = this.protectionAt(level, x, z);
        if(claim == null) return true;
        if(permission == ClaimPermission.PVP)
        {
            ClaimServerRules.Mode mode = this.serverRules().permissionMode(permission);
            // ALLOW or DENY at server level decides PvP for everyone. Only OWNER mode defers to
            // the claim's rule.
            if(mode != ClaimServerRules.Mode.OWNER) return mode == ClaimServerRules.Mode.ALLOW;
            return this.serverRules().allows(claim, ClaimRule.PVP);
        }
        // Role is computed only for non-PvP permissions. PvP never depends on who the actor is.
        ClaimRole role = this.role(actor, claim);
        if(role == ClaimRole.OWNER || ClaimManager.hasAdminBypass(actor)) return true;
        // Players without a connection are fake players and also need the fake player right
        if(actor.connection == null)
			if(permission != ClaimPermission.FAKE_PLAYERS
			&& !this.may(actor, level, x, z, ClaimPermission.FAKE_PLAYERS)) return false;
        ClaimServerRules.Mode serverMode = this.serverRules().permissionMode(permission);
        // A forced server mode overrides the claim's settings for every non-owner without bypass.
        if(serverMode != ClaimServerRules.Mode.OWNER) return serverMode == ClaimServerRules.Mode.ALLOW;
        // Providers are consulted only when registered. PASS falls through to the claim's stored
        // rights.
        ClaimAccessApi.Decision extension = ClaimAccessApi.hasProviders()
			? ClaimAccessApi.providerDecision(actor, ClaimView.from(claim), permission)
			: ClaimAccessApi.Decision.PASS;
        if(extension != ClaimAccessApi.Decision.PASS) return extension == ClaimAccessApi.Decision.ALLOW;
        return claim.allows(actor.getStringUUID(), role, permission);
    }

    /**
     * Admins count as owners of server claims. Otherwise the owner, then the first matching member
     * entry, then VISITOR.
     */
    public ClaimRole role(final ServerPlayer actor, final ClaimEntry claim)
    {
        if(claim.isServerClaim() && ClaimManager.isAdmin(actor)) return ClaimRole.OWNER;
        String actorId = actor.getStringUUID();
        if(claim.owner.equals(actorId)) return ClaimRole.OWNER;
        for(ClaimEntry.Member member : claim.members)
            if(member.id().equals(actorId)) return member.role();
        return ClaimRole.VISITOR;
    }

    /**
     * Evaluates an addon-registered setting at a block position. Returns both the outcome and the
     * reason that decided it.
     */
    public ClaimAccessResult addonAccess(
        final ServerPlayer actor, final ServerLevel level, final BlockPos pos,
        final Identifier id, final ClaimAddonSetting.Kind kind
    ){
        // Must run on this manager's server thread, with level and actor on this same server.
        // Otherwise it throws IllegalStateException.
        if(level.getServer() != this.server || !this.server.isSameThread()
            || actor != null && actor.level().getServer() != this.server)
            throw new IllegalStateException("Query addon rights on the target server thread");
        ClaimAddonSetting definition = ClaimAddonRegistry.get(id.toString());
        if(definition == null) return new ClaimAccessResult(
			false, ClaimAccessResult.Reason.UNKNOWN_SETTING
		);
        // The caller's kind must match the registered kind. A permission query also needs an
        // actor; a null actor is WRONG_KIND.
        if(definition.kind() != kind || kind == ClaimAddonSetting.Kind.PERMISSION && actor == null)
            return new ClaimAccessResult(false, ClaimAccessResult.Reason.WRONG_KIND);
        // Block to chunk by arithmetic shift, which floors: x = 17 gives 1 and x = -1 gives -1.
        ClaimEntry claim = this.protectionAt(level, pos.getX() >> 4, pos.getZ() >> 4);
        if(claim == null) return new ClaimAccessResult(true, ClaimAccessResult.Reason.OUTSIDE_CLAIM);
        ClaimServerRules.Mode mode = this.serverRules().addonSetting(definition).mode();
        // Under OWNER mode, fake players need the claim's FAKE_PLAYERS right before the addon
        // permission is checked at all.
        if(kind == ClaimAddonSetting.Kind.PERMISSION
			&& mode == ClaimServerRules.Mode.OWNER
			&& actor != null
			&& actor.connection == null
			&& !this.may(actor, level, pos.getX() >> 4, pos.getZ() >> 4, ClaimPermission.FAKE_PLAYERS))
            return new ClaimAccessResult(false, ClaimAccessResult.Reason.FAKE_PLAYER_DENIED);
        // Without an actor, evaluation uses an empty id, the VISITOR role and no bypass.
        return ClaimAddonAccess.evaluate(
			definition, this.serverRules(), claim.policy,
			actor == null ? "" : actor.getUUID().toString(),
			actor == null ? ClaimRole.VISITOR : this.role(actor, claim),
			actor != null && ClaimManager.hasAdminBypass(actor)
		);
    }

    public Component claim(final ServerPlayer actor, final int x, final int z)
    {
        // Single chunk form of claimBatch.
        return this.claimBatch(actor, List.of(new ChunkPos(x, z)));
    }

    public String previewClaim(
        final ServerPlayer actor, final List<ChunkPos> positions
    ){
        return this.previewClaim(actor, positions, false);
    }

    public String previewClaim(
        final ServerPlayer actor, final List<ChunkPos> positions,
        final boolean serverClaims
    ){
        // Preview counts pending reservations and checks payment, exactly as a new batch would.
        return this.validateClaim(actor, positions, serverClaims);
    }

    private String validateClaim(
        final ServerPlayer actor, final List<ChunkPos> positions,
        final boolean serverClaims
    ){
        // Used for new batches: pending chunks count against the limits and payment is checked.
        return this.validateClaim(actor, positions, serverClaims, true, false);
    }

    /**
     * Full claim validation. newReservation false is used at completion so pending chunks are not
     * counted twice and the queue limit is skipped. prepaid skips the payment check.
     */
    private String validateClaim(
        final ServerPlayer actor, final List<ChunkPos> positions,
        final boolean serverClaims, final boolean newReservation,
        final boolean prepaid
    ){
        if(serverClaims && !ClaimManager.isAdmin(actor)) return "admin_only";
        // Players in combat cannot claim. Server claims ignore combat.
        if(!serverClaims && this.safety.combatSeconds(actor) > 0) return "combat_locked";
        // The pending-batch cap applies only when a claim delay is configured, since only then do
        // batches wait.
        if(!serverClaims && newReservation && TelreRenConfig.CLAIM_DELAY.get() > 0
			&& this.safety.pendingBatches(actor) >= ClaimSafety.MAX_PENDING_BATCHES) return "reservation_queue_full";
        ServerLevel level = actor.level();
        Set<ChunkPos> unique = new HashSet<>(positions);
        if(unique.isEmpty() || unique.size() != positions.size() || unique.size() > 64) return "invalid";
        for(ChunkPos pos : unique)
        {
            if(this.tooFar(actor, pos.x(), pos.z())) return "too_far";
            if(this.at(level, pos.x(), pos.z()) != null) return "already_claimed";
            ClaimRentEvents.Reservation recovery = this.rent.reservationAt(
				this.dimensionId(level), pos.x(), pos.z()
			);
			// A chunk held by another owner's rent reservation is refused. The same owner may
			// reclaim it, and server claims may take it.
			if(recovery != null && !serverClaims && !recovery.owner().equals(actor.getStringUUID()))
				return "rent_reserved";
            // A chunk already held by a pending delayed batch cannot be claimed again.
            if(this.safety.reserved(this.dimensionId(level), pos.x(), pos.z()))
                return "chunk_reserved";
        }
        int maximum = TelreRenConfig.MAX_CLAIMS.get();
        int reserved = newReservation ? this.safety.pendingChunks(actor) : 0;
        // The long cast keeps the sum from overflowing. Example: maximum 20, 15 owned, 3 pending,
        // 4 requested gives 22 > 20, so limit. A maximum of 0 or below means unlimited.
        if(!serverClaims && maximum > 0
			&& (long)this.count(actor.getUUID()) + reserved + unique.size()
			> maximum) return "limit";
        // Splits the selection into edge-connected groups for the adjacency rule.
        List<Set<ChunkPos>> components = this.components(unique);
        if(!serverClaims && TelreRenConfig.REQUIRE_ADJACENT.get())
        {
			// An owner with chunks in this dimension must have every group touch one of them. A
			// first claim must be a single connected group: two separate chunks give two groups,
			// so adjacent.
			if(this.hasClaimsInDimension(actor.getUUID(), level))
			{
				for(Set<ChunkPos> component : components)
				{
					boolean adjacent = component.stream().anyMatch(chunk ->
						this.adjacent(actor.getUUID(), level, chunk.x(), chunk.z()));
					if(!adjacent) return "adjacent";
				}
			}
			else if(components.size() != 1) return "adjacent";
		}
        if(!serverClaims)
        {
            // Rent must accept the new chunks plus those already pending.
            String rentStatus = this.rent.claimStatus(actor, unique.size() + reserved);
            if(!rentStatus.equals("ok")) return rentStatus;
        }
        // Server claims and prepaid completions skip the price check. Otherwise the price is based
        // on owned plus pending chunks.
        return !serverClaims && !prepaid ? ClaimPayment.claims().check(
            actor, this.count(actor.getUUID()) + reserved, unique.size()
        ) : "ok";
	}

    public Component claimBatch(
        final ServerPlayer actor, final List<ChunkPos> positions
    ){
        // Status key turned into a translatable chat message.
        return ClaimManager.msg(this.claimBatchStatus(actor, positions));
    }

    public String claimBatchStatus(
        final ServerPlayer actor, final List<ChunkPos> positions
    ){
        return this.claimBatchStatus(actor, positions, false);
    }

    /**
     * Server claims are created at once. Player claims go to safety.reserve, and its status is
     * returned.
     */
    public String claimBatchStatus(
        final ServerPlayer actor, final List<ChunkPos> positions,
        final boolean serverClaims
    ){
        String error = this.validateClaim(actor, positions, serverClaims);
        if(!error.equals("ok")) return error;
        return serverClaims
			? this.completeClaim(actor, positions, true)
			: this.safety.reserve(actor, positions);
    }

	/**
	 * Completion of an unpaid claim. Player claims are charged inside.
	 */
	String completeClaim(
        final ServerPlayer actor, final List<ChunkPos> positions,
        final boolean serverClaims
    ){
        return this.completeClaim(actor, positions, serverClaims, false, "");
    }

	/**
	 * Completion for a batch already charged. The receipt closes the payment record.
	 */
	String completePaidClaim(
        final ServerPlayer actor, final List<ChunkPos> positions, final String receipt
    ){
        return this.completeClaim(actor, positions, false, true, receipt);
    }

    /**
     * Revalidates without counting pending chunks, charges if needed, restores rent-reserved
     * chunks, then creates the rest. Each connected group joins a neighbouring area of the owner
     * or starts a new one.
     */
    private String completeClaim(
        final ServerPlayer actor, final List<ChunkPos> positions,
        final boolean serverClaims, final boolean prepaid, final String receipt
    ){
		String error = this.validateClaim(actor, positions, serverClaims, false, prepaid);
		if(!error.equals("ok")) return error;
        ServerLevel level = actor.level();
        Set<ChunkPos> unique = new HashSet<>(positions);
        UUID owner = ClaimManager.owner(actor, serverClaims);
        List<ClaimEntry> created = new ArrayList<>();
		if(!serverClaims && !prepaid)
		{
			// Charged on the count before any chunk is added.
			String payment = ClaimPayment.claims().spend(actor, this.count(actor.getUUID()), unique.size());
			if(!payment.equals("ok")) return payment;
		}
		// Chunks still reserved after rent expiry get their previous protection back
		Map<ChunkPos, ClaimEntry> recovered = new HashMap<>();
		// Own reservations are restored with their former protection, rebuilt at this chunk's
		// position.
		for(ChunkPos pos : unique)
		{
			ClaimEntry template = this.recoveryTemplate(owner, level, pos.x(), pos.z());
			if(template != null) recovered.put(pos, ClaimRentEvents.copyProtection(template, pos.x(), pos.z()));
		}
		// Restored chunks leave the new-chunk set so they are not created twice. The recovered map
		// lets new groups that touch a restored chunk join its area.
		unique.removeAll(recovered.keySet());
		created.addAll(recovered.values());
        for(Set<ChunkPos> component : this.components(unique))
        {
            ClaimEntry template = this.adjacentClaim(
                owner, level, component, recovered
            );
            // No neighbouring area means a fresh random area id.
            String area = template == null ? UUID.randomUUID().toString() : template.area;
            for(ChunkPos pos : component)
            {
				// New chunks take name, rights, members, addon settings and entry texts from the
				// template, or defaults when there is none. Server claims get the owner name
				// "Server".
				ClaimEntry claim = new ClaimEntry(
                    level.dimension().identifier().toString(),
                    pos.x(), pos.z(), owner.toString(),
						serverClaims ? "Server" : actor.getGameProfile().name(),
					template == null ? "" : template.name,
						template == null ? 0 : template.visitorRights,
						template == null ? ClaimPermission.defaultMemberRights()
							: template.memberRights,
						area, template == null ? List.of() : template.members,
						template == null ? Map.of() : template.addonSettings,
						template != null && template.entryTitleEnabled,
						template == null ? "" : template.entryTitle,
						template == null ? "" : template.entrySubtitle
					);
				claim.welcomeStyle = template == null ? ClaimWelcomeStyle.DEFAULT : template.welcomeStyle;
				// Policy is copied too, so a joined area keeps one policy across all its chunks.
				claim.policy = template == null ? ClaimPolicy.EMPTY : template.policy;
				created.add(claim);
			}
        }
		// Restored and new chunks are added together. Rent is told each chunk is claimed again.
		for(ClaimEntry claim : created)
		{
			this.data.addClaim(claim);
			this.rent.reclaimed(claim.dimension, claim.x, claim.z);
		}
		// Payment record completed under the owner id with the receipt given by the caller.
		this.data.completePayment(owner.toString(), receipt);
        this.data.setDirty();
        this.rent.changed(owner.toString());
        if(ClaimAccessApi.hasChangeListeners())
            ClaimAccessApi.publishChange(
				ClaimAccessApi.Change.CREATED,
				created.stream().map(ClaimView::from).toList()
			);
		return "claimed";
    }

	/**
	 * Finds the settings to restore for a chunk. Only a reservation owned by this owner counts. A
	 * live chunk of the reservation's area is preferred, so current settings win over the stored
	 * protection copy.
	 */
	private ClaimEntry recoveryTemplate(
		final UUID owner, final ServerLevel level, final int x, final int z
	){
		ClaimRentEvents.Reservation recovery = this.rent.reservationAt(
			this.dimensionId(level), x, z
		);
		if(recovery == null || !recovery.owner().equals(owner.toString())) return null;
		return this.data.areaClaims(recovery.protection()).stream().findFirst()
			.orElse(recovery.protection());
	}

    public Component unclaim(final ServerPlayer actor, final int x, final int z)
    {
        return this.unclaimBatch(actor, List.of(new ChunkPos(x, z)));
    }

    /**
     * Only the owner or an admin may unclaim; managers get not_owner. The combat lock applies only
     * to player claims.
     */
    public String previewUnclaim(
        final ServerPlayer actor, final List<ChunkPos> positions
    ){
        Set<ChunkPos> unique = new HashSet<>(positions);
        // Same batch rules as claiming: no duplicates, not empty, at most 64.
        if(unique.isEmpty() || unique.size() != positions.size() || unique.size() > 64)
            return "invalid";
        for(ChunkPos pos : unique)
        {
            if(this.tooFar(actor, pos.x(), pos.z())) return "too_far";
            ClaimEntry claim = this.at(actor.level(), pos.x(), pos.z());
            if(claim == null) return "unclaimed";
            if(!this.mayManageManagers(actor, claim)) return "not_owner";
            if(!claim.isServerClaim() && this.safety.combatSeconds(actor) > 0)
                return "combat_locked";
        }
        return "ok";
    }

    public Component unclaimBatch(
        final ServerPlayer actor, final List<ChunkPos> positions
    ){
        return ClaimManager.msg(this.unclaimBatchStatus(actor, positions));
    }

    /**
     * Removes the chunks, splits each touched area into connected parts, then publishes REMOVED,
     * followed by UPDATED for chunks that got a new area id.
     */
    public String unclaimBatchStatus(
        final ServerPlayer actor, final List<ChunkPos> positions
    ){
        String error = this.previewUnclaim(actor, positions);
        if(!error.equals("ok")) return error;
        Set<ChunkPos> unique = new HashSet<>(positions);
        Map<String, ClaimEntry> affectedAreas = new HashMap<>();
		List<ClaimEntry> removed = new ArrayList<>();
		for(ChunkPos pos : unique)
        {
			// The preview guaranteed a claim at each position, so at() is non-null. Each owner's
			// rent state is notified before removal and again after.
			String owner = this.at(actor.level(), pos.x(), pos.z()).owner;
            this.rent.changed(owner);
            this.loaderRent.changed(owner);
        }
        for(ChunkPos pos : unique)
        {
            ClaimEntry claim = this.at(actor.level(), pos.x(), pos.z());
            // One removed chunk per area id is kept, and the last one seen wins. splitArea only
            // reads its area and owner.
            affectedAreas.put(claim.area, claim);
            removed.add(claim);
            this.loading.release(claim);
            this.data.removeClaim(claim);
        }
        List<ClaimEntry> reassigned = new ArrayList<>();
        // Chunks moved to new area ids during splitting are collected for the UPDATED event.
        for(ClaimEntry area : affectedAreas.values()) reassigned.addAll(
            this.splitArea(actor.level(), area)
        );
        this.data.setDirty();
        for(ClaimEntry claim : removed)
        {
            this.rent.changed(claim.owner);
            this.loaderRent.changed(claim.owner);
        }
        if(ClaimAccessApi.hasChangeListeners())
        {
            List<ClaimView> removedViews = removed.stream().map(ClaimView::from).toList();
            List<ClaimView> updatedViews = reassigned.stream().map(ClaimView::from).toList();
            ClaimAccessApi.publishChange(ClaimAccessApi.Change.REMOVED, removedViews);
            if(!updatedViews.isEmpty())
                ClaimAccessApi.publishChange(ClaimAccessApi.Change.UPDATED, updatedViews);
        }
        return "removed";
	}

    public Component setName(final ServerPlayer actor, final int x, final int z, final String name)
    {
        return this.setName(actor, this.at(actor.level(), x, z), name);
    }

    public Component setName(
        final ServerPlayer actor, final ClaimEntry claim, final String name
    ){
		if(claim == null) return ClaimManager.msg("unclaimed");
		if(!this.mayManage(actor, claim)) return ClaimManager.msg("not_owner");
        // Names are cut to 32 characters. A 40 character name keeps its first 32.
        String finalName = name.substring(0, Math.min(32, name.length()));
        // The name is applied to each chunk of the area, not only the one addressed.
        this.areaClaims(claim).forEach(c -> c.name = finalName);
        this.changed(claim);
		return ClaimManager.msg("updated");
	}

    public boolean setEntryTitle(
        final ServerPlayer actor, final int x, final int z,
        final boolean enabled, final String title, final String subtitle
    ){
        return this.setEntryTitle(
			actor, this.at(actor.level(), x, z), enabled, title, subtitle
		);
    }

    /**
     * Limits are checked on the raw text before cleaning: titles up to 64, subtitles up to 96.
     * Rejected input returns false and changes nothing.
     */
    public boolean setEntryTitle(
        final ServerPlayer actor, final ClaimEntry claim, final boolean enabled,
        final String title, final String subtitle
    ){
        if(claim == null || title == null || subtitle == null
            || title.length() > 64 || subtitle.length() > 96) return false;
		if(!this.mayManage(actor, claim)) return false;
        String safeTitle = ClaimManager.cleanDisplayText(title);
        String safeSubtitle = ClaimManager.cleanDisplayText(subtitle);
        for(ClaimEntry c : this.areaClaims(claim))
        {
            c.entryTitleEnabled = enabled;
            c.entryTitle = safeTitle;
            c.entrySubtitle = safeSubtitle;
        }
        this.changed(claim);
        return true;
    }

    /**
     * Sets one line, title or subtitle, with its style. The other line's style is kept when the
     * record is rebuilt.
     */
    public boolean setWelcomeLine(
        final ServerPlayer actor, final ClaimEntry claim, final boolean subtitle,
        final String text, final ClaimTextStyle style
    ){
        // Limit follows the line: 96 characters for a subtitle, 64 for a title.
        if(claim == null || text == null || text.length() > (subtitle ? 96 : 64)
            || style == null || !this.mayManage(actor, claim)) return false;
        String safeText = ClaimManager.cleanDisplayText(text);
        for(ClaimEntry c : this.areaClaims(claim))
        {
            if(subtitle)
            {
                c.entrySubtitle = safeText;
                c.welcomeStyle = new ClaimWelcomeStyle(
                    c.welcomeStyle.title(), style);
            }
            else
            {
                c.entryTitle = safeText;
                c.welcomeStyle = new ClaimWelcomeStyle(
                    style, c.welcomeStyle.subtitle());
            }
        }
        this.changed(claim);
        return true;
    }

    /**
     * Trims surrounding whitespace, then removes control characters and the section sign used for
     * formatting codes. "  §cHi\n" becomes "cHi".
     */
    private static String cleanDisplayText(String value)
    {
        return value.strip().replaceAll("[\\p{Cntrl}\\u00a7]", "");
    }

    /**
     * Sets an addon key on the whole area. An empty value removes the key. Only the owner or an
     * admin may do this.
     */
    public boolean setAddonSetting(
        final ServerPlayer actor, final int x, final int z,
        final Identifier key, final String value
    ){
        ClaimEntry claim = this.at(actor.level(), x, z);
        if(claim == null || key == null || value == null || key.toString().length() > 96
            || value.length() > 256) return false;
		if(!this.mayManageManagers(actor, claim)) return false;
        List<ClaimEntry> area = this.areaClaims(claim);
        // A new key is refused if any chunk of the area already holds 64 keys. Updating an
        // existing key is allowed even at 64.
        if(!value.isEmpty() && area.stream().anyMatch(existing ->
            !existing.addonSettings.containsKey(key.toString())
            && existing.addonSettings.size() >= 64)) return false;
        for(ClaimEntry c : area)
        {
			if(value.isEmpty()) c.addonSettings.remove(key.toString());
			else c.addonSettings.put(key.toString(), value);
		}
        this.changed(claim);
        return true;
    }

    public Component setRight(
        final ServerPlayer actor, final int x, final int z, final ClaimRole role,
        final ClaimPermission permission, final boolean enabled
    ){
        return this.setRight(actor, this.at(actor.level(), x, z), role, permission, enabled);
    }

    /**
     * Toggles one permission for visitors or members across the area. Managers and owners are not
     * configurable here, server-locked permissions are refused, and PvP is never per role.
     */
    public Component setRight(
        final ServerPlayer actor, final ClaimEntry claim, final ClaimRole role,
        final ClaimPermission permission, final boolean enabled
    ){
		if(claim == null) return ClaimManager.msg("unclaimed");
		if(!this.mayManage(actor, claim)) return ClaimManager.msg("not_owner");
		if(role != ClaimRole.VISITOR && role != ClaimRole.MEMBER) return ClaimManager.msg("invalid");
		if(!this.serverRules().configurable(permission)) return ClaimManager.msg("rule_locked");
		if(permission == ClaimPermission.PVP) return ClaimManager.msg("pvp_area_only");
		for(ClaimEntry c : this.areaClaims(claim))
        {
			if(role == ClaimRole.VISITOR)
				c.visitorRights = enabled ? (c.visitorRights | permission.bit()) : (c.visitorRights & ~permission.bit());
			else
				c.memberRights = enabled ? (c.memberRights | permission.bit()) : (c.memberRights & ~permission.bit());
            // The policy's base entry for the role is updated alongside the bit fields.
            c.policy = c.policy.base(role == ClaimRole.MEMBER, permission.key(), enabled);
        }
		this.changed(claim);
		return ClaimManager.msg("updated");
	}

    public Component trust(
        final ServerPlayer actor, final int x, final int z,
        final ServerPlayer target, final ClaimRole role
    ){
        return this.trust(actor, this.at(actor.level(), x, z), target, role);
    }

    /**
     * Grants member or manager to an online player across the area. Managers may add members.
     * Making someone a manager, or changing an existing manager, needs the owner.
     */
    public Component trust(
        final ServerPlayer actor, final ClaimEntry claim,
        final ServerPlayer target, final ClaimRole role
    ){
		if(claim == null) return ClaimManager.msg("unclaimed");
		if(!this.mayManage(actor, claim)) return ClaimManager.msg("not_owner");
		String targetId = target.getUUID().toString();
		// Manager status is read from this chunk's member list only.
		boolean targetIsManager = ClaimManager.isManager(claim, targetId);
		if((role == ClaimRole.MANAGER || targetIsManager)
			&& !this.mayManageManagers(actor, claim)) return ClaimManager.msg("not_owner");
		if(role != ClaimRole.MEMBER && role != ClaimRole.MANAGER)
			return ClaimManager.msg("invalid");
		// The owner cannot be trusted on their own claim.
		if(targetId.equals(claim.owner))
			return ClaimManager.msg("invalid");
        // Sharing must clear any pending invitation first. A false result stops the grant with
        // invite_pending.
        if(!this.sharing.clearInvitationForGrant(actor, claim, target.getUUID()))
            return ClaimManager.msg("invite_pending");
		ClaimEntry.Member member = new ClaimEntry.Member(targetId, target.getGameProfile().name(), role);
		for(ClaimEntry c : this.areaClaims(claim))
        {
            // Any earlier entry for the player is removed first, so a re-grant replaces the role
            // instead of adding a duplicate.
            ClaimManager.removeMember(c, targetId);
            c.members.add(member);
            c.policy = c.policy.withoutEmptyMembers(List.of(member));
        }
		this.changed(claim);
		return ClaimManager.msg("updated");
	}

    public Component untrust(
        final ServerPlayer actor, final int x, final int z, final UUID target
    ){
        return this.untrust(actor, this.at(actor.level(), x, z), target);
    }

    public Component untrust(
        final ServerPlayer actor, final ClaimEntry claim, final UUID target
    ){
		if(claim == null) return ClaimManager.msg("unclaimed");
		// Removal and its permission checks are handled by the sharing helper, which returns the
		// status key.
		return ClaimManager.msg(this.sharing.removeAccess(actor, claim, target));
	}

    /**
     * Sets or removes one person across the area and installs the given policy. VISITOR removes
     * the member entry without adding a new one.
     */
    void updateSharing(
        final ClaimEntry claim, final String id, final String name,
        final ClaimRole role, final ClaimPolicy policy
    ){
        for(ClaimEntry entry : this.areaClaims(claim))
        {
            ClaimManager.removeMember(entry, id);
            if(role != ClaimRole.VISITOR)
                entry.members.add(new ClaimEntry.Member(id, name, role));
            entry.policy = policy;
        }
        this.changed(claim);
    }

    private static boolean isManager(
        final ClaimEntry claim, final String targetId
    ){
        for(ClaimEntry.Member member : claim.members)
            if(member.id().equals(targetId) && member.role() == ClaimRole.MANAGER)
                return true;
        return false;
    }

    /**
     * Removes every entry with the id, duplicates included, through the iterator so the list can
     * be changed while walking it.
     */
    private static void removeMember(final ClaimEntry claim, final String targetId)
    {
        Iterator<ClaimEntry.Member> iterator = claim.members.iterator();
        while(iterator.hasNext()) if(iterator.next().id().equals(targetId)) iterator.remove();
    }

    public Component untrustByName(
        final ServerPlayer actor, final int x, final int z, final String name
    ){
        return this.untrustByName(actor, this.at(actor.level(), x, z), name);
    }

    /**
     * Removes a player matched by name. Exactly one match is required, and the match must parse as
     * a UUID.
     */
    public Component untrustByName(
        final ServerPlayer actor, final ClaimEntry claim, final String name
    ){
        if(claim == null) return ClaimManager.msg("unclaimed");
        if(!this.mayManage(actor, claim)) return ClaimManager.msg("not_owner");
        List<String> matches = this.sharing.matchingPlayers(
            actor, claim, name
        );
        if(matches.size() > 1) return ClaimManager.msg("name_ambiguous");
        if(matches.isEmpty()) return ClaimManager.msg("member_missing");
        UUID target;
        try { target = UUID.fromString(matches.getFirst()); }
        catch(IllegalArgumentException ex) { return ClaimManager.msg("member_missing"); }
        return this.untrust(actor, claim, target);
    }

    /**
     * Server claims are managed only by admins, even when bypass is off. Other claims allow
     * bypassing admins, the owner and managers.
     */
    public boolean mayManage(
        final ServerPlayer actor, final ClaimEntry claim
    ){
		if(claim.isServerClaim()) return ClaimManager.isAdmin(actor);
		if(ClaimManager.hasAdminBypass(actor)) return true;
        ClaimRole role = this.role(actor, claim);
        return role == ClaimRole.OWNER || role == ClaimRole.MANAGER;
	}

    /**
     * Stricter than mayManage: managers are excluded, so only the owner or a bypassing admin
     * qualifies.
     */
    public boolean mayManageManagers(
        final ServerPlayer actor, final ClaimEntry claim
    ){
        if(claim.isServerClaim()) return ClaimManager.isAdmin(actor);
        return ClaimManager.hasAdminBypass(actor)
            || claim.owner.equals(actor.getUUID().toString());
    }

    /**
     * Bypass needs both the config switch and gamemaster permission.
     */
    public static boolean hasAdminBypass(final ServerPlayer actor)
    {
        return TelreRenConfig.ADMIN_BYPASS.get() && ClaimManager.isAdmin(actor);
    }

    public static boolean isAdmin(final ServerPlayer actor)
    {
		return actor.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
	}

    public static UUID owner(
        final ServerPlayer actor, final boolean serverClaims
    ){
        // Server claims all share one fixed owner id instead of the player's.
        return serverClaims ? ClaimEntry.SERVER_OWNER : actor.getUUID();
    }

    /**
     * Square distance in chunks around the player's chunk. A radius of 0 or below disables the
     * check. With radius 8 at chunk (0,0), target (9,3) is too far because 9 > 8. The long cast
     * keeps the subtraction from overflowing.
     */
    private boolean tooFar(final ServerPlayer player, final int x, final int z)
    {
        int radius = TelreRenConfig.CLAIM_RADIUS.get();
        return radius > 0 && (
			Math.abs((long)x - player.chunkPosition().x()) > radius
			|| Math.abs((long)z - player.chunkPosition().z()) > radius
		);
    }

    private boolean hasClaimsInDimension(final UUID owner, final ServerLevel level)
    {
        // Only claims in this level's dimension count.
        return this.data.count(this.dimensionId(level), owner.toString()) > 0;
    }

    private boolean adjacent(final UUID owner, final ServerLevel level, final int x, final int z)
    {
        // Only the four edge neighbours count. Diagonal contact is not adjacent.
        return this.owned(owner, level, x + 1, z) || this.owned(owner, level, x - 1, z)
			|| this.owned(owner, level, x, z + 1)
			|| this.owned(owner, level, x, z - 1);
	}

    private List<ClaimEntry> areaClaims(final ClaimEntry claim)
    {
        return this.data.areaClaims(claim);
    }

    /**
     * Shared follow-up after any area edit: reconcile invitations, resync rent protection, close
     * menus no longer allowed, mark dirty, publish the area as UPDATED.
     */
    private void changed(final ClaimEntry claim)
    {
        this.sharing.reconcileInvitations(claim);
        this.data.rent().events().syncProtection(claim);
		ClaimMenuAccess.closeDenied(this.server);
		this.data.setDirty();
        if(ClaimAccessApi.hasChangeListeners())
            ClaimAccessApi.publishChange(
				ClaimAccessApi.Change.UPDATED,
				this.areaClaims(claim).stream().map(ClaimView::from).toList()
			);
    }

    public ClaimServerRules serverRules()
    {
        return this.data.serverRules();
    }

    /**
     * Caches the resolved rules. They are recomputed when the stored rules object, the explosion
     * default or the addon list changes identity or value.
     */
    public ClaimServerRules resolvedServerRules()
    {
        ClaimServerRules source = this.serverRules();
        boolean explosions = TelreRenConfig.PROTECT_EXPLOSIONS.get();
        List<ClaimAddonSetting> addons = ClaimAddonRegistry.definitions();
        // The explosion flag only acts as a cache key here; it is not passed into resolved().
        if(source != this.resolvedSource
            || explosions != this.resolvedExplosionDefault
            || addons != this.resolvedAddons)
        {
            this.resolvedRules = source.resolved();
            this.resolvedSource = source;
            this.resolvedExplosionDefault = explosions;
            this.resolvedAddons = addons;
        }
        return this.resolvedRules;
    }

    public UUID mapId()
    {
        return this.data.mapId();
    }

    /**
     * Admin only. The changed rule set is stored back, and the resolved rules are pushed to online
     * players.
     */
    public boolean setServerRule(
        final ServerPlayer actor, final ClaimRule rule, final ClaimServerRules.Setting setting
    ){
        if(!ClaimManager.isAdmin(actor)) return false;
        this.data.serverRules(this.data.serverRules().change(rule, setting));
        // Changing the PvP rule clears current PvP state so the new rule applies at once.
        if(rule == ClaimRule.PVP) this.safety.clearPvp();
        this.publishServerRules();
        return true;
    }

    public boolean setServerPermission(
        final ServerPlayer actor, final ClaimPermission permission,
        final ClaimServerRules.Mode mode
    ){
        if(!ClaimManager.isAdmin(actor)) return false;
        this.data.serverRules(this.data.serverRules().changePermission(permission, mode));
        if(permission == ClaimPermission.PVP) this.safety.clearPvp();
        this.publishServerRules();
        return true;
    }

    public boolean resetServerRules(final ServerPlayer actor)
    {
        if(!ClaimManager.isAdmin(actor)) return false;
        this.data.serverRules(this.data.serverRules().resetRegistered());
        this.safety.clearPvp();
        this.publishServerRules();
        return true;
    }

    public boolean setAddonServerRule(
        final ServerPlayer actor, final ClaimAddonSetting definition,
        final ClaimServerRules.Setting setting
    ){
        // The definition must equal the one registered under its key, so an outdated object is
        // refused.
        if(!ClaimManager.isAdmin(actor) || !definition.equals(
			ClaimAddonRegistry.get(definition.key()))) return false;
        this.data.serverRules(this.data.serverRules().changeAddon(definition, setting));
        this.publishServerRules();
        return true;
    }

	/**
	 * Resets the area policy. Managers may reset the basics, but resetting groups or people needs
	 * owner rights, since && binds tighter than ||.
	 */
	public boolean resetPolicy(
        final ServerPlayer actor, final ClaimEntry claim,
        final boolean groups, final boolean people
    ){
		if(claim == null || !this.mayManage(actor, claim) || (groups || people)
			&& !this.mayManageManagers(actor, claim)) return false;
		ClaimServerRules rules = this.serverRules();
		this.safety.cancelPvp(claim);
        // PvP state is cancelled first, then the reset policy is staged through safety, as in
        // policy().
        ClaimPolicy policy = this.safety.stagePvp(claim, claim.policy.reset(rules, groups, people));
        if(people) policy = policy.withoutEmptyMembers(claim.members);
		// Mask of the permissions the server lets claims configure. Locked bits are left
		// untouched.
		int mask = 0;
        for(ClaimPermission right : ClaimPermission.values())
			if(rules.configurable(right)) mask |= right.bit();
		for(ClaimEntry entry : this.areaClaims(claim))
        {
			entry.policy = policy;
			// Configurable visitor bits are cleared. Configurable member bits go back to the
			// defaults: member 0b1110 with mask 0b0110 and default 0b0010 gives 0b1010.
			entry.visitorRights &= ~mask;
			entry.memberRights = (entry.memberRights & ~mask)
				| (ClaimPermission.defaultMemberRights() & mask);
		}
		this.changed(claim);
		return true;
	}

	/**
	 * Closes menus players may no longer use and sends the freshly resolved rules to each online
	 * player.
	 */
	private void publishServerRules()
	{
		ClaimMenuAccess.closeDenied(this.server);
		var packet = new ClaimServerRulesPayload(
			this.serverRules().resolved()
		);
		for(ServerPlayer player : this.server.getPlayerList().getPlayers())
			ClaimNetwork.send(player, packet);
	}

    public boolean rule(
        final ServerLevel level, final BlockPos pos,
        final ClaimRule rule
    ){
        // Block to chunk coordinates. Rent-reserved chunks keep their rules.
        ClaimEntry claim = this.protectionAt(
            level, pos.getX() >> 4, pos.getZ() >> 4
        );
        // No claim means the rule is allowed.
        return claim == null || this.serverRules().allows(claim, rule);
    }

    public void policy(final ClaimEntry claim, final ClaimPolicy policy)
    {
        // Staged through safety so PvP changes go through its handling before being stored.
        this.applyPolicy(claim, this.safety.stagePvp(claim, policy));
    }

    void applyPolicy(final ClaimEntry claim, final ClaimPolicy policy)
    {
        // One policy for the whole area, followed by the common change handling.
        for(ClaimEntry entry : this.areaClaims(claim)) entry.policy = policy;
        this.changed(claim);
    }

    /**
     * Flood fill over edge neighbours. {(0,0),(1,0),(5,5)} gives two groups, {(0,0),(1,0)} and
     * {(5,5)}.
     */
    private List<Set<ChunkPos>> components(final Set<ChunkPos> selection)
    {
        Set<ChunkPos> remaining = new HashSet<>(selection);
        List<Set<ChunkPos>> result = new ArrayList<>();
        while(!remaining.isEmpty())
        {
            Set<ChunkPos> component = new HashSet<>();
            List<ChunkPos> frontier = new ArrayList<>();
            frontier.add(remaining.iterator().next());
            for(int i = 0; i < frontier.size(); i++)
            {
                ChunkPos pos = frontier.get(i);
                // The frontier can hold a chunk twice. Only the first visit removes it from
                // remaining, and later visits skip.
                if(!remaining.remove(pos)) continue;
                component.add(pos);
                for(ChunkPos next : List.of(
					new ChunkPos(pos.x() + 1, pos.z()), new ChunkPos(pos.x() - 1, pos.z()),
                    new ChunkPos(pos.x(), pos.z() + 1), new ChunkPos(pos.x(), pos.z() - 1)
				))
                    if(remaining.contains(next)) frontier.add(next);
            }
            result.add(component);
        }
        return result;
    }

    // After unclaiming, gives each disconnected part of the area its own area id; the first part keeps the old one
    private List<ClaimEntry> splitArea(final ServerLevel level, final ClaimEntry original)
    {
        String area = original.area;
        List<ClaimEntry> representatives = new ArrayList<>();
        List<ClaimEntry> reassigned = new ArrayList<>();
        Set<ChunkPos> remaining = new HashSet<>();
        // Collects the chunks still in the area after the removed ones are gone.
        for(ClaimEntry c : this.data.areaClaims(original)) remaining.add(new ChunkPos(c.x, c.z));
        boolean first = true;
        while(!remaining.isEmpty())
        {
            // The first connected part keeps the original id; each later part gets a random one.
            String assignedArea = first ? area : UUID.randomUUID().toString();
            first = false;
            List<ChunkPos> frontier = new ArrayList<>();
            frontier.add(remaining.iterator().next());
            for(int i = 0; i < frontier.size(); i++)
            {
                ChunkPos pos = frontier.get(i);
                if(!remaining.remove(pos)) continue;
                ClaimEntry c = this.at(level, pos.x(), pos.z());
                // Only chunks still in the original area are reassigned. Each part's first chunk
                // becomes its representative.
                if(c != null && c.area.equals(area))
                {
                    if(representatives.isEmpty() || !representatives.getLast().area.equals(assignedArea))
                        representatives.add(c);
                    if(!c.area.equals(assignedArea))
                    {
                        this.data.reassignArea(c, assignedArea);
                        reassigned.add(c);
                    }
                }
                for(ChunkPos next : List.of(
					new ChunkPos(pos.x() + 1, pos.z()),
					new ChunkPos(pos.x() - 1, pos.z()),
                    new ChunkPos(pos.x(), pos.z() + 1),
					new ChunkPos(pos.x(), pos.z() - 1)
				))
                    if(remaining.contains(next)) frontier.add(next);
            }
        }
		// Reservations are redistributed among the parts. Invitations are closed when the area
		// split or a reservation group detached.
		int detached = this.splitRecovery(level, original, representatives);
		if(representatives.size() != 1 || detached > 0)
			this.sharing.closeAreaInvitations(original);
        // PvP state follows the area's parts through their representatives.
        this.safety.splitPvp(area, representatives);
        return reassigned;
    }

	/**
	 * The four edge neighbour offsets, shared by the adjacency and split code.
	 */
	private static final int[][] HORIZONTAL_OFFSETS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

	// Moves rent reservations of a split area to the one active part they touch, or to a new area otherwise
	private int splitRecovery(
		final ServerLevel level, final ClaimEntry original,
		final List<ClaimEntry> representatives
	){
		// Only reservations of the area still valid at the rent clock's current time are moved.
		ClaimRentEvents events = this.data.rent().events();
		List<ClaimRentEvents.Reservation> reservations = events.areaReservations(
			original, this.data.rent().clock()
		);
		if(reservations.isEmpty()) return 0;
		Map<ChunkPos, ClaimRentEvents.Reservation> cells = new HashMap<>();
		for(ClaimRentEvents.Reservation r : reservations) cells.put(new ChunkPos(r.x(), r.z()), r);
		Set<String> activeAreas = new HashSet<>();
		for(ClaimEntry entry : representatives) activeAreas.add(entry.area);
		int detached = 0;
		// Reservations are grouped into edge-connected groups. Each group is assigned as a whole.
		for(Set<ChunkPos> island : this.components(cells.keySet()))
		{
			Set<String> neighbors = new HashSet<>();
			for(ChunkPos pos : island) for(int[] offset : HORIZONTAL_OFFSETS)
			{
				ClaimEntry active = this.at(
					level, pos.x() + offset[0], pos.z() + offset[1]
				);
				// Only live parts of the same owner that came from this split count as neighbours.
				if(active != null && active.owner.equals(original.owner)
					&& activeAreas.contains(active.area)) neighbors.add(active.area);
			}
			String area;
			if(neighbors.size() == 1) area = neighbors.iterator().next();
			else
			{
				// A group touching no live part, or touching several, becomes detached. The first
				// one keeps the original id only when no live part remains; others get random ids.
				area = activeAreas.isEmpty() && detached == 0
					? original.area : UUID.randomUUID().toString();
				detached++;
			}
			for(ChunkPos pos : island) events.reassignArea(cells.get(pos), area);
		}
		return detached;
	}

    /**
     * Finds the area a new group should join. The first live neighbour owned by the owner wins.
     * Otherwise the first restored chunk met is used. Several touching areas are not merged.
     */
    private ClaimEntry adjacentClaim(
        final UUID owner, final ServerLevel level, final Set<ChunkPos> component,
        final Map<ChunkPos, ClaimEntry> recovered
    ){
		ClaimEntry returningNeighbor = null;
		String ownerId = owner.toString();
		for(ChunkPos pos : component)
        {
            for(int[] offset : HORIZONTAL_OFFSETS)
            {
                int x = pos.x() + offset[0];
                int z = pos.z() + offset[1];
                ClaimEntry active = this.at(level, x, z);
				if(active != null && active.owner.equals(ownerId)) return active;
				// Restored neighbours are looked up only when something was restored, and only the
				// first found is kept.
				if(returningNeighbor == null && !recovered.isEmpty())
					returningNeighbor = recovered.get(new ChunkPos(x, z));
			}
		}
		return returningNeighbor;
	}

    private boolean owned(final UUID owner, final ServerLevel level, final int x, final int z)
    {
		ClaimEntry c = this.at(level, x, z);
        // Owner comparison by UUID string, matching how claims store owners.
        return c != null && c.owner.equals(owner.toString());
    }

    private static Component msg(final String key)
    {
        // Status keys become translation keys under the better_claim.message prefix.
        return Component.translatable("better_claim.message." + key);
    }
}
