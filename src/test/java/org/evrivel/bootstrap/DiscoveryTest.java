/*
 * Checks passive discovery and the capability scout. Each test points ao.gameDir at a fresh temp
 * directory and writes the discovery files there: an index made of a header, target lines and an
 * integrity line, and a pending-observations log. Classes named in either are loaded through the
 * stub launcher's class loader and must leave a receipt saying they were not rewritten, while an
 * index whose hash or lines do not check out gives an empty target set. The scout test reads
 * counters from the scout's report text before and after, so only the change is asserted.
 */
package org.evrivel.bootstrap;

import static org.evrivel.bootstrap.Classes.image;
import static org.evrivel.bootstrap.Classes.node;
import static org.evrivel.bootstrap.Classes.receipt;
import static org.evrivel.bootstrap.Classes.sha;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/** Jobs 6 and 7: passive discovery through the index, and the capability scout's sample. */
class DiscoveryTest {
    /**
     * The integrity line is the SHA-256 of this header followed by the target lines, so a test
     * must hash exactly that text.
     */
    private static final String HEADER = "AO_BOOT_DISCOVERY_TARGETS_V1\nmode=READ_ONLY_REQUEST_NEW_SERVICE_CALLBACK\n";

    @TempDir
    Path gameDir;
    private Path discovery;

    @BeforeEach
    void emptyGame() throws IOException {
        System.setProperty("ao.gameDir", gameDir.toString());
        discovery = Files.createDirectories(
                gameDir.resolve("config/adaptive optimization/generated/maintenance/discovery"));
    }

    @Test
    void indexedAndPendingClassesAreObservedNeverRewritten() throws Exception {
        // The hash covers the header plus this one target line, so this index is valid.
        index("target=net/minecraft/server/Main\n", sha(HEADER + "target=net/minecraft/server/Main\n"));
        Files.writeString(discovery.resolve("pending-observations.log"), "target=fixture/Arithmetic\n");
        ClassLoader game = new Launcher.TransformingClassLoader();
        game.loadClass("net.minecraft.server.Main");
        game.loadClass("fixture.Arithmetic");
        assertTrue(receipt("net/minecraft/server/Main", "SERVICE_TRANSFORMER", "NO_AO_REWRITE"));
        assertTrue(receipt("fixture/Arithmetic", "SERVICE_TRANSFORMER", "NO_AO_REWRITE"));
    }

    @Test
    void anIndexThatFailsItsChecksYieldsNoTargets() throws IOException {
        // With only the pending log and no index file, the target set is empty, so pending entries
        // are not part of targets().
        Files.writeString(discovery.resolve("pending-observations.log"), "target=fixture/Arithmetic\n");
        assertEquals(Set.of(), AOServiceDiscoveryIndex.targets());
        index("target=net/minecraft/server/Main\n", sha(HEADER + "target=net/minecraft/server/Other\n"));
        assertEquals(Set.of(), AOServiceDiscoveryIndex.targets());
        // The second line ends in a semicolon; although the hash matches, the whole index is
        // refused, so even the good first line is dropped.
        String lines = "target=net/minecraft/server/Main\ntarget=net/minecraft/server/Main;\n";
        index(lines, sha(HEADER + lines));
        assertEquals(Set.of(), AOServiceDiscoveryIndex.targets());
    }

    @Test
    void scoutSamplesAndCountsLoadingClassesButNeverRewritesThem() {
        ILaunchPluginService plugin = ServiceLoader.load(ILaunchPluginService.class).findFirst().orElseThrow();
        long examined = count("examined");
        long sampled = count("sampled");
        // A game class leaves the examined count unchanged.
        plugin.handlesClass(Type.getObjectType("net/minecraft/server/MinecraftServer"), false);
        assertEquals(examined, count("examined"));
        List<Type> claimed = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            Type type = Type.getObjectType("fixture/Sample" + i);
            // Each of the 200 names is examined; only the ones the scout claims are counted as
            // sampled, and it must claim some but not all.
            if (!plugin.handlesClass(type, false).isEmpty()) claimed.add(type);
        }
        assertEquals(examined + 200, count("examined"));
        assertEquals(sampled + claimed.size(), count("sampled"));
        assertTrue(claimed.size() > 0 && claimed.size() < 200, claimed.size() + " of 200 sampled");

        ClassNode node = node("fixture/Arithmetic");
        // The fixture's body under a claimed name, so the plugin treats it as a sampled class.
        node.name = claimed.get(0).getInternalName();
        byte[] before = image(node, 0);
        long promising = count("typed_promising");
        assertEquals(0, plugin.processClassWithFlags(
                ILaunchPluginService.Phase.BEFORE, node, claimed.get(0), "classloading"));
        assertArrayEquals(before, image(node, 0));
        assertEquals(promising + 1, count("typed_promising"));
    }

    private void index(String targets, String integrity) throws IOException {
        Files.writeString(discovery.resolve("boot-targets.index"), HEADER + targets + "integrity=" + integrity + "\n");
    }

    /**
     * The leading space stops the pattern matching a counter whose name merely ends with this one;
     * a counter missing from the report fails the test.
     */
    private static long count(String name) {
        Matcher value = Pattern.compile(" " + name + "=(\\d+)").matcher(AOCapabilityScout.report());
        assertTrue(value.find());
        return Long.parseLong(value.group(1));
    }
}
