/*
 * Gives Forge mod discovery exactly one candidate jar: the game jar embedded as a module resource,
 * copied out by EmbeddedGameArtifact.publish into the adaptive optimization folder under the
 * config directory.
 */
package org.evrivel.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;

/** Publishes the embedded AO GAME jar and offers it as the only scan candidate. */
public final class AOGameModLocator extends AbstractJarFileModLocator {
    @Override public String name() { return "Adaptive Optimization embedded GAME"; }
    @Override public void initArguments(Map<String, ?> arguments) {}

    @Override public Stream<Path> scanCandidates() {
        // The input is closed when this block exits, so publish must finish reading before it
        // returns; a missing resource or an I/O error surfaces as IllegalStateException.
        try (InputStream input = AOGameModLocator.class.getModule()
                .getResourceAsStream("META-INF/ao-game/evrivel-game.jar")) {
            if (input == null) throw new IllegalStateException("No embedded AO GAME module");
            return Stream.of(EmbeddedGameArtifact.publish(
                    input, FMLPaths.CONFIGDIR.get().resolve("adaptive optimization")));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not publish AO GAME", exception);
        }
    }
}
