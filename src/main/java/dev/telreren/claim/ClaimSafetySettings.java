/*
 * Carries the three safety delays in seconds: claim, combat and PvP. It copies them to and from
 * TelreRenConfig and sends them as three VarInts in a fixed order. read rejects any value outside
 * the allowed ranges.
 */
package dev.telreren.claim;

import dev.telreren.TelreRenConfig;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record ClaimSafetySettings(int claimSeconds, int combatSeconds, int pvpSeconds) {
  public static final ClaimSafetySettings DEFAULT = new ClaimSafetySettings(60, 30, 60);

  /**
   * Allowed ranges are 0–3600 s for claim and PvP and 0–600 s for combat. ClaimSafety treats zero
   * as no delay.
   */
  public boolean valid() {
    return claimSeconds >= 0 && claimSeconds <= 3600
        && combatSeconds >= 0 && combatSeconds <= 600
        && pvpSeconds >= 0 && pvpSeconds <= 3600;
  }

  public static ClaimSafetySettings current() {
    return new ClaimSafetySettings(
        TelreRenConfig.CLAIM_DELAY.get(),
        TelreRenConfig.COMBAT_DELAY.get(),
        TelreRenConfig.PVP_DELAY.get()
    );
  }

  public void apply() {
    TelreRenConfig.CLAIM_DELAY.set(claimSeconds);
    TelreRenConfig.COMBAT_DELAY.set(combatSeconds);
    TelreRenConfig.PVP_DELAY.set(pvpSeconds);
  }

  public void write(RegistryFriendlyByteBuf buf) {
    // The write order must match the order in which read takes the fields.
    buf.writeVarInt(claimSeconds);
    buf.writeVarInt(combatSeconds);
    buf.writeVarInt(pvpSeconds);
  }

  public static ClaimSafetySettings read(RegistryFriendlyByteBuf buf) {
    ClaimSafetySettings value = new ClaimSafetySettings(
        buf.readVarInt(),
        buf.readVarInt(),
        buf.readVarInt()
    );
    if (!value.valid()) {
      throw new IllegalArgumentException("Invalid safety timers");
    }
    return value;
  }
}
