package dev.telreren.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One claimed chunk. Touching chunks of one owner share an {@link #area} id and hold the same area-wide values.
 * Mutable, compared by identity.
 */
public final class ClaimEntry {
    public static final UUID SERVER_OWNER = new UUID(0L, 0L);
    public static final String SERVER_OWNER_ID = SERVER_OWNER.toString();

    public final String dimension;
    public final int x;
    public final int z;
    public final String owner;
    public String ownerName;
    public String name;
    public int visitorRights;
    public int memberRights;
    public String area;
    public final List<Member> members;
    public final Map<String, String> addonSettings;
    public boolean entryTitleEnabled;
    public String entryTitle;
    public String entrySubtitle;
    public ClaimWelcomeStyle welcomeStyle = ClaimWelcomeStyle.DEFAULT;
    public ClaimPolicy policy = ClaimPolicy.EMPTY;
    public boolean forceLoaded;

    /** A trusted player of the area. */
    public record Member(String id, String name, ClaimRole role) {
        public static final Codec<Member> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Member::id),
                Codec.STRING.fieldOf("name").forGetter(Member::name),
                ClaimRole.CODEC.fieldOf("role").forGetter(Member::role)
        ).apply(i, Member::new));
    }

    /** Copies {@code members} and {@code addonSettings}, which are then this entry's own. */
    public ClaimEntry(String dimension, int x, int z, String owner, String ownerName, String name,
            int visitorRights, int memberRights, String area, List<Member> members,
            Map<String, String> addonSettings, boolean entryTitleEnabled, String entryTitle, String entrySubtitle) {
        this.dimension = dimension;
        this.x = x;
        this.z = z;
        this.owner = owner;
        this.ownerName = ownerName;
        this.name = name;
        this.visitorRights = visitorRights;
        this.memberRights = memberRights;
        this.area = area;
        this.members = new ArrayList<>(members);
        this.addonSettings = new HashMap<>(addonSettings);
        this.entryTitleEnabled = entryTitleEnabled;
        this.entryTitle = entryTitle;
        this.entrySubtitle = entrySubtitle;
    }

    public boolean isServerClaim() { return owner.equals(SERVER_OWNER_ID); }

    public boolean forceLoaded() { return forceLoaded; }

    /**
     * The area's answer for a player that is not the owner, once the server modes and access providers have
     * passed ({@link ClaimManager#may}): personal value, then groups (a denial wins), then the role's base right.
     */
    public boolean allows(String actorId, ClaimRole role, ClaimPermission permission) {
        Boolean personal = policy.personal(actorId, rights -> ClaimPolicy.inherited(rights, permission));
        return personal != null ? personal : baseAllows(role, permission, policy, memberRights, visitorRights);
    }

    /**
     * The role's right: its override for the right or a parent right, else the legacy bit of the root right,
     * else the root's public default (members may do everything but use fake players).
     */
    public static boolean baseAllows(ClaimRole role, ClaimPermission right, ClaimPolicy policy,
            int memberRights, int visitorRights) {
        boolean member = role == ClaimRole.MEMBER || role == ClaimRole.MANAGER;
        Boolean value = ClaimPolicy.inherited(member ? policy.members() : policy.visitors(), right);
        if (value != null) return value;
        ClaimPermission root = right;
        while (root.fallback() != null) root = root.fallback();
        if (root.ordinal() < ClaimPermission.LEGACY) return ((member ? memberRights : visitorRights) & root.bit()) != 0;
        return root.publicDefault() || member && root != ClaimPermission.FAKE_PLAYERS;
    }
}
