// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world;

public sealed interface InteractionResult {
    Success SUCCESS = new Success();
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    record Success() implements InteractionResult {}
    record Fail() implements InteractionResult {}
    record Pass() implements InteractionResult {}
}
