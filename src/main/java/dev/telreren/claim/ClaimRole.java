package dev.telreren.claim;

import com.mojang.serialization.Codec;

/** A player's standing in one claim area. Managers count as members for rights. */
public enum ClaimRole {
    OWNER, MANAGER, MEMBER, VISITOR;

    public static final Codec<ClaimRole> CODEC = Codec.STRING.xmap(ClaimRole::valueOf, Enum::name);
}
