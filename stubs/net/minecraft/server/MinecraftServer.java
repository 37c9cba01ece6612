// Stand-in for Minecraft's server: a plain tick in the method that the mod's tick patch targets.
package net.minecraft.server;

import java.util.function.BooleanSupplier;

import net.minecraft.util.Mth;

public class MinecraftServer {
    private int tickCount;
    private String status = "";

    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        status = "tick=" + tickCount + " ceillog2=" + Mth.ceillog2(tickCount) + " log2=" + Mth.log2(tickCount);
    }

    public String status() {
        return status;
    }
}
