// Stand-in for FML's paths: CONFIGDIR is <game directory>/config, set up by the stand-in Launcher.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private static Path gameDirectory = Path.of(".");

    public static void setup(Path gameDir) {
        gameDirectory = gameDir;
    }

    public Path get() {
        return gameDirectory.resolve("config").toAbsolutePath().normalize();
    }
}
