package me.earth.headlessmc.optimizations.mixin;

import com.mojang.renderpearl.frontend.FrontendGpuSurface;

import me.earth.headlessmc.optimizations.api.HmcOptimizations;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FrontendGpuSurface.class)
public class MixinGpuSurface {
    @Inject(method = "acquireNextTexture", at = @At("HEAD"), cancellable = true)
    private void acquireNextTextureHook(CallbackInfo ci) {
        // Cancelling at HEAD skips acquiring a texture for this frame. The load check leaves
        // everything before the game finishes loading untouched.
        if (HmcOptimizations.isActive() && Minecraft.getInstance().isGameLoadFinished()) {
            ci.cancel();
        }
    }
}
