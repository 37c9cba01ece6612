/*
 * Checks publication of the GAME jar. The locator found through ServiceLoader must offer one file,
 * stored in bootstrap-cache under the config directory, named after the SHA-256 of its own bytes
 * and holding mods.toml and EvriVel's class, and a second scan must give the same path.
 * EmbeddedGameArtifact.publish is also driven with in-memory zips to show what it refuses with an
 * IOException.
 */
package org.evrivel.bootstrap;

import static org.evrivel.bootstrap.Classes.sha;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;
import net.minecraftforge.forgespi.locating.IModLocator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: the embedded GAME jar published into the config directory, and what publication refuses. */
class GameModLocatorTest {
    @TempDir
    Path gameDir;

    @Test
    void locatorOffersThePublishedGameJarAsTheOnlyModFile() throws Exception {
        // Sets up FMLPaths first so CONFIGDIR resolves inside the temp directory.
        FMLPaths.setup(gameDir);
        IModLocator locator = ServiceLoader.load(IModLocator.class).findFirst().orElseThrow();
        List<Path> files = ((AbstractJarFileModLocator) locator).scanCandidates().toList();
        assertEquals(1, files.size());
        Path jar = files.get(0);
        assertEquals(FMLPaths.CONFIGDIR.get().resolve("adaptive optimization/bootstrap-cache"), jar.getParent());
        // For example ao-game- followed by 64 hex digits and .jar, with the digits hashed from the
        // file as it sits on disk.
        assertEquals("ao-game-" + sha(Files.readAllBytes(jar)) + ".jar", jar.getFileName().toString());
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            assertNotNull(zip.getEntry("META-INF/mods.toml"));
            assertNotNull(zip.getEntry("org/evrivel/EvriVel.class"));
        }
        assertEquals(files, ((AbstractJarFileModLocator) locator).scanCandidates().toList());
    }

    @Test
    void publicationRefusesWhatIsNotAnIntactGameJar() throws Exception {
        Path root = gameDir.resolve("adaptive optimization");
        assertThrows(IOException.class, () -> publish("not a zip".getBytes(StandardCharsets.UTF_8), root));
        // A zip with mods.toml but no EvriVel class is also refused.
        assertThrows(IOException.class, () -> publish(jar("META-INF/mods.toml"), root));
        byte[] game = jar("META-INF/mods.toml", "org/evrivel/EvriVel.class");
        Path published = publish(game, root);
        // After this the cached file no longer matches the hash in its name, so the next publish
        // reports it instead of replacing it, and no second file appears.
        Files.writeString(published, "corrupt");
        assertEquals("Corrupt cached GAME image", assertThrows(IOException.class, () -> publish(game, root)).getMessage());
        try (Stream<Path> left = Files.list(root.resolve("bootstrap-cache"))) {
            assertEquals(List.of(published), left.toList());
        }
    }

    private static Path publish(byte[] bytes, Path root) throws IOException {
        return EmbeddedGameArtifact.publish(new ByteArrayInputStream(bytes), root);
    }

    /**
     * Each entry is empty, so the test jars differ only in which names they hold.
     */
    private static byte[] jar(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
