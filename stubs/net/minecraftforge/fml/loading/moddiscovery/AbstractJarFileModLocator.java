// Stand-in for FML's jar file mod locator: the host scans the paths it offers as mod files.
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraftforge.forgespi.locating.IModLocator;

public abstract class AbstractJarFileModLocator implements IModLocator {
    public abstract Stream<Path> scanCandidates();
}
