package me.earth.headlessmc.optimizations.forge;

import net.minecraftforge.fml.common.Mod;

/**
 * Has no code. The annotation alone registers the mod with Forge under this id.
 */
@Mod("hmc_optimizations")
public class ForgeMod {
}
