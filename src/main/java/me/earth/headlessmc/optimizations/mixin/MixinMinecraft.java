package me.earth.headlessmc.optimizations.mixin;

import me.earth.headlessmc.optimizations.api.HmcOptimizations;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MixinMinecraft {
    static {
        // Marks runtime toggling as supported as soon as this mixin's target class initializes.
        HmcOptimizations.markRuntimeToggleSupported();
    }

    /**
     * HEAD and RETURN bracket one tick, so the unoptimized flag covers the whole frame.
     */
    @Inject(method = "runTick", at = @At("HEAD"))
    private void runTickHeadHook(boolean renderLevel, CallbackInfo ci) {
        HmcOptimizations.startFrame();
    }

    /**
     * A return from the tick is required. If runTick throws, the flag stays set until a later tick
     * completes.
     */
    @Inject(method = "runTick", at = @At("RETURN"))
    private void runTickReturnHook(boolean renderLevel, CallbackInfo ci) {
        HmcOptimizations.endFrame();
    }
}
