package org.evrivel;

import net.minecraftforge.fml.common.Mod;

/** The AO GAME module: the mod that AOGameModLocator publishes from inside the bootstrap jar. */
@Mod("evrivel")
public final class EvriVel {
}
