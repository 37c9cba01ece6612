/*
 * Checks the two physical patches, to MinecraftServer and Mth, through both backends: the launch
 * plugin and the transformers of the first transformation service ServiceLoader finds. Most tests
 * load a class through a fresh stub class loader and use its generated static fields by
 * reflection; others run the plugin or the transformers on a tree directly. Witness receipts show
 * which backend rewrote a class, and a class carrying an invisible Mixin annotation must come out
 * byte-identical. The game directory is set once for the whole class.
 */
package org.evrivel.bootstrap;

import static org.evrivel.bootstrap.Classes.image;
import static org.evrivel.bootstrap.Classes.node;
import static org.evrivel.bootstrap.Classes.receipt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/** Jobs 1, 2, 5, 8 and 10: the physical patches through both backends, their receipts, and the Mixin guard. */
class LaunchTest {
    private static final String SERVER = "net/minecraft/server/MinecraftServer";
    private static final String MTH = "net/minecraft/util/Mth";

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void boot() {
        System.setProperty("ao.gameDir", gameDir.toString());
    }

    @Test
    void serverTickCounterCountsEveryTick() throws Exception {
        // A new loader defines a new class, so the static tick counter starts at zero here.
        Class<?> server = new Launcher.TransformingClassLoader().loadClass("net.minecraft.server.MinecraftServer");
        Object instance = server.getConstructor().newInstance();
        Method tick = server.getMethod("tickServer", BooleanSupplier.class);
        for (int i = 0; i < 3; i++) tick.invoke(instance, (BooleanSupplier) () -> true);
        assertEquals(3L, server.getField("ao$minimalPhysicalTicks").getLong(null));
        // After three ticks: ceillog2(3) is 2 and log2(3) is 1.
        assertEquals("tick=3 ceillog2=2 log2=1", server.getMethod("status").invoke(instance));
    }

    @Test
    void integerLogarithmsKeepTheirResultsOnTheIntrinsicPath() throws Exception {
        Class<?> mth = new Launcher.TransformingClassLoader().loadClass("net.minecraft.util.Mth");
        Method ceil = mth.getMethod("ceillog2", int.class);
        Method floor = mth.getMethod("log2", int.class);
        // Powers of two and their neighbours, up to 1 << 30 and Integer.MAX_VALUE, where ceiling
        // and floor logarithms either agree or differ by one and reach their largest values.
        int[] values = {1, 2, 3, 5, 1 << 20, (1 << 30) - 1, 1 << 30, (1 << 30) + 1, Integer.MAX_VALUE};
        List<Object> original = new ArrayList<>();
        // Recorded with the fast flag off; the executed flag then shows only the original path
        // ran.
        for (int value : values) original.add(List.of(ceil.invoke(null, value), floor.invoke(null, value)));
        assertFalse(mth.getField("ao$fastIntegerLogarithmsExecuted").getBoolean(null));

        // The same loaded class, switched to the intrinsic path, must give each pair unchanged.
        mth.getField("ao$fastIntegerLogarithms").setBoolean(null, true);
        for (int i = 0; i < values.length; i++) {
            assertEquals(original.get(i), List.of(ceil.invoke(null, values[i]), floor.invoke(null, values[i])));
        }
        // The pair for 5: ceiling 3, floor 2.
        assertEquals(List.of(3, 2), original.get(3));
        assertTrue(mth.getField("ao$fastIntegerLogarithmsExecuted").getBoolean(null));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void earlyServiceRewritesServerAndMthWithoutThePlugin() {
        ITransformationService service = ServiceLoader.load(ITransformationService.class).findFirst().orElseThrow();
        List<ITransformer> transformers = service.transformers();
        assertEquals(4, transformers.size());
        ClassNode server = node(SERVER);
        ClassNode mth = node(MTH);
        for (ITransformer transformer : transformers) {
            for (ClassNode node : List.of(server, mth)) {
                // Transformer targets use dotted names, so each tree is handed only to the
                // transformers that name its class, as the stub launcher does.
                if (transformer.targets().contains(ITransformer.Target.targetClass(node.name.replace('/', '.')))) {
                    transformer.transform(node, null);
                }
            }
        }
        assertTrue(server.fields.stream().anyMatch(f -> f.name.equals("ao$minimalPhysicalTicks")));
        assertTrue(mth.fields.stream().anyMatch(f -> f.name.equals("ao$fastIntegerLogarithms")));
        // With no plugin run first, the service transformer itself records the rewrite.
        assertTrue(receipt(SERVER, "SERVICE_TRANSFORMER", "AO_REWRITE_WITNESSED"));
        assertTrue(receipt(MTH, "SERVICE_TRANSFORMER", "AO_REWRITE_WITNESSED"));
    }

    @Test
    void everyCallbackLeavesAReceiptAndItsImages() throws Exception {
        new Launcher.TransformingClassLoader().loadClass("net.minecraft.server.MinecraftServer");
        assertTrue(receipt(SERVER, "LAUNCH_PLUGIN", "AO_REWRITE_WITNESSED"));
        // The service transformer runs after the plugin and finds the class already patched.
        assertTrue(receipt(SERVER, "SERVICE_TRANSFORMER", "NO_AO_REWRITE"));
        boolean imaged = false;
        // Each capture holds the receipt text, the image before and the image after; ISO-8859-1
        // maps every byte to one character, so the field name in the constant pool shows up as a
        // substring.
        for (Object[] capture : AOEarlyNodeWitness.capturedClassNodes()) {
            if (((String) capture[0]).contains("backend=LAUNCH_PLUGIN\n")
                    && ((String) capture[0]).contains("target=" + SERVER + "\n")) {
                assertFalse(new String((byte[]) capture[1], StandardCharsets.ISO_8859_1)
                        .contains("ao$minimalPhysicalTicks"));
                assertTrue(new String((byte[]) capture[2], StandardCharsets.ISO_8859_1)
                        .contains("ao$minimalPhysicalTicks"));
                imaged = true;
            }
        }
        assertTrue(imaged);
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void mixinClassesAreLeftUntouchedByEveryPatch() {
        ILaunchPluginService plugin = ServiceLoader.load(ILaunchPluginService.class).findFirst().orElseThrow();
        List<ITransformer> transformers =
                ServiceLoader.load(ITransformationService.class).findFirst().orElseThrow().transformers();
        for (String name : List.of(SERVER, MTH)) {
            ClassNode node = node(name);
            node.invisibleAnnotations = new ArrayList<>(List.of(new AnnotationNode("Lorg/spongepowered/asm/mixin/Mixin;")));
            byte[] before = image(node, 0);
            assertEquals(0, plugin.processClassWithFlags(
                    ILaunchPluginService.Phase.BEFORE, node, Type.getObjectType(name), "classloading"));
            // Every transformer gets the tree here, without the target filter, and the image must
            // still be unchanged.
            for (ITransformer transformer : transformers) transformer.transform(node, null);
            assertArrayEquals(before, image(node, 0));
            // The plugin still leaves a receipt carrying the Mixin status.
            assertTrue(receipt(name, "LAUNCH_PLUGIN", "MIXIN_SEMANTICS_REQUIRES_NEW_INSTALL_METHOD_RESEARCH"));
        }
    }
}
