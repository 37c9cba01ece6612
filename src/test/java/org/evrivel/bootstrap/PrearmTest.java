/*
 * Checks dynamic and typed identity prearm of the fixture class Arithmetic, and the vector
 * identity proof. Each test points ao.gameDir at a fresh temp directory, reloads both prearm
 * registries, and writes contracts, class images and selections into the prearmed folder, then
 * loads the class through a fresh stub class loader and flips its generated static flags by
 * reflection. Ids, file names and integrity lines are SHA-256 over fields joined with '|' in a
 * fixed order, so dynamic() and typed() must build the same strings the mod checks.
 */
package org.evrivel.bootstrap;

import static org.evrivel.bootstrap.Classes.image;
import static org.evrivel.bootstrap.Classes.node;
import static org.evrivel.bootstrap.Classes.sha;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.Launcher;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** Jobs 3 and 4: dynamic and typed identity prearm of a player's own class, and the rules they rest on. */
class PrearmTest {
    private static final String TARGET = "fixture/Arithmetic";
    /**
     * Hashes of fixed words that fill the pack and world fields of every contract and id.
     */
    private static final String PACK = sha("pack");
    private static final String WORLD = sha("world");

    @TempDir
    Path gameDir;
    private Path prearmed;

    @BeforeEach
    void emptyGame() throws IOException {
        System.setProperty("ao.gameDir", gameDir.toString());
        prearmed = Files.createDirectories(
                gameDir.resolve("config/adaptive optimization/generated/maintenance/prearmed"));
        // Reloaded after ao.gameDir moves, so neither registry keeps plans read for an earlier
        // test.
        AODynamicPrearm.reload();
        AOTypedIdentityPrearm.reload();
    }

    @Test
    void dynamicPrearmWrapsOneMethodBehindADormantFlag() throws Exception {
        // The candidate is the class with blend's multiply by one removed.
        String id = dynamic(false, "blend", "(II)I", elided("blend"));
        Class<?> arithmetic = load();
        Method blend = arithmetic.getMethod("blend", int.class, int.class);
        // Generated field names carry the first 20 hex digits of the plan id.
        String suffix = id.substring(0, 20);
        // blend(2, 3) is 5 on the original path; the executed flag stays false while the enable
        // flag is off.
        assertEquals(5, blend.invoke(null, 2, 3));
        assertFalse(arithmetic.getField("ao$dynamicExecuted$" + suffix).getBoolean(null));

        arithmetic.getField("ao$dynamicEnable$" + suffix).setBoolean(null, true);
        // With the flag on, the candidate body runs, still giving 5, and sets the executed flag.
        assertEquals(5, blend.invoke(null, 2, 3));
        assertTrue(arithmetic.getField("ao$dynamicExecuted$" + suffix).getBoolean(null));
        assertArrayEquals(new String[] {id + "|" + PACK + "|" + WORLD + "|" + TARGET + "|blend|" + suffix},
                AODynamicPrearm.witnessedPlans());
    }

    @Test
    void vectorImageIsProvenAndRecordsTheFirstOriginalCall() throws Exception {
        // A vector plan: its id adds a vector| prefix, the descriptor, and the field layout and
        // witness hashes.
        String id = dynamic(true, "scale", "(JJ)J", elided("scale"));
        Class<?> arithmetic = load();
        Method scale = arithmetic.getMethod("scale", long.class, long.class);
        // The first call, scale(2, 3) = 6 through the original body, is what marks the vector plan
        // as seen.
        assertFalse(AODynamicPrearm.vectorOriginalInvocationSeen(id));
        assertEquals(6L, scale.invoke(null, 2L, 3L));
        assertTrue(AODynamicPrearm.vectorOriginalInvocationSeen(id));
        assertTrue(AODynamicPrearm.dormantVectorWitnesses()[0].startsWith(id + "|"));

        // Reached through getDeclaredField and setAccessible, so this does not depend on the
        // enable field being public.
        Field enable = arithmetic.getDeclaredField("ao$dynamicEnable$" + id.substring(0, 20));
        enable.setAccessible(true);
        enable.setBoolean(null, true);
        assertEquals(6L, scale.invoke(null, 2L, 3L));
        assertTrue(arithmetic.getField("ao$dynamicExecuted$" + id.substring(0, 20)).getBoolean(null));
    }

    @Test
    void contractsThatDoNotMatchTheirFilesArmNothing() throws Exception {
        String id = dynamic(false, "blend", "(II)I", elided("blend"));
        // Both files now carry a name that is not the hash their contents produce, so nothing is
        // armed.
        Files.move(prearmed.resolve(id + ".contract"), prearmed.resolve(sha("other") + ".contract"));
        Files.move(prearmed.resolve(id + ".candidate.class"), prearmed.resolve(sha("other") + ".candidate.class"));
        assertEquals(Set.of(), AODynamicPrearm.targets());

        AODynamicPrearm.reload();
        id = dynamic(false, "blend", "(II)I", elided("blend"));
        // The candidate file now holds the scale elision, which no longer matches the candidate
        // hash in the contract.
        Files.write(prearmed.resolve(id + ".candidate.class"), elided("scale"));
        assertEquals(Set.of(), AODynamicPrearm.targets());
    }

    @Test
    void severalImagesForOneClassNeedAValidSelection() throws Exception {
        // Two valid plans for one class; without a selection neither is armed.
        dynamic(false, "blend", "(II)I", elided("blend"));
        byte[] candidate = elided("scale");
        String id = dynamic(false, "scale", "(JJ)J", candidate);
        assertEquals(Set.of(), AODynamicPrearm.targets());

        String fields = fields(sha(baseline()), sha(candidate));
        Path selection = prearmed.resolve("selection-" + sha(TARGET) + ".selection");
        // Selection integrity is the SHA-256 of id|target|pack|world|baseline hash|candidate hash.
        String integrity = sha(id + "|" + TARGET + "|" + PACK + "|" + WORLD + "|" + sha(baseline()) + "|" + sha(candidate));
        Files.writeString(selection, "AO_DYNAMIC_PREARM_SELECTION_V1\nauthority=DORMANT_ONLY_NOT_A_GRANT\nid=" + id
                + "\n" + fields + "integrity=" + sha("forged") + "\n");
        AODynamicPrearm.reload();
        assertEquals(Set.of(), AODynamicPrearm.targets());

        Files.writeString(selection, "AO_DYNAMIC_PREARM_SELECTION_V1\nauthority=DORMANT_ONLY_NOT_A_GRANT\nid=" + id
                + "\n" + fields + "integrity=" + integrity + "\n");
        AODynamicPrearm.reload();
        load();
        assertTrue(AODynamicPrearm.witnessedPlans()[0].endsWith("|scale|" + id.substring(0, 20)));
    }

    @Test
    void typedIdentityParksBothBodiesBehindASwitch() throws Exception {
        String id = typed(elided("blend"));
        Class<?> arithmetic = load();
        Method blend = arithmetic.getMethod("blend", int.class, int.class);
        String suffix = id.substring(0, 20);
        assertEquals(5, blend.invoke(null, 2, 3));
        // No original-call receipt is kept before world observation begins, even though blend just
        // ran.
        assertEquals(0, AOTypedIdentityPrearm.originalInvocationReceipts().length);
        assertTrue(AOTypedIdentityPrearm.armedReceipts()[0].startsWith(id + "|"));

        AOTypedIdentityPrearm.beginWorldObservation();
        arithmetic.getField("ao$typedMonitor$" + suffix).setBoolean(null, true);
        // Two monitored calls to the original give one receipt for the id, not two.
        blend.invoke(null, 2, 3);
        blend.invoke(null, 2, 3);
        assertArrayEquals(new String[] {id}, AOTypedIdentityPrearm.originalInvocationReceipts());
        arithmetic.getField("ao$typedEnable$" + suffix).setBoolean(null, true);
        // With the switch on, blend still returns 5, and both the entered and completed flags are
        // set.
        assertEquals(5, blend.invoke(null, 2, 3));
        assertTrue(arithmetic.getField("ao$typedEntered$" + suffix).getBoolean(null));
        assertTrue(arithmetic.getField("ao$typedCompleted$" + suffix).getBoolean(null));
        // The counts read {2, 1} after two calls with only the monitor on and one with the switch
        // on as well.
        assertArrayEquals(new long[] {2, 1}, AOTypedIdentityPrearm.sampleCounts(id));

        // Ending observation clears the receipts and resets both counts to zero.
        AOTypedIdentityPrearm.endWorldObservation();
        assertEquals(0, AOTypedIdentityPrearm.originalInvocationReceipts().length);
        assertArrayEquals(new long[] {0, 0}, AOTypedIdentityPrearm.sampleCounts(id));
    }

    @Test
    void typedCandidateThatIsNotTheExactReconstructionIsRefused() throws Exception {
        // The unchanged class rewritten with COMPUTE_MAXS is not the exact elision the proof
        // reconstructs, so it is refused.
        typed(image(node(TARGET), ClassWriter.COMPUTE_MAXS));
        assertEquals(Set.of(), AOTypedIdentityPrearm.targets());
    }

    @Test
    void vectorIdentityProofAcceptsOnlyTheExactElision() {
        ClassNode before = node(TARGET);
        ClassNode elided = new ClassNode();
        new ClassReader(elided("blend")).accept(elided, 0);
        assertTrue(AOVectorIdentityProof.verify(before, elided, "blend", "(II)I").accepted());
        // A descriptor the source class lacks gives IDENTITY_INVALID_SOURCE, and a name it lacks
        // gives IDENTITY_METHOD_NOT_UNIQUE.
        assertEquals("IDENTITY_INVALID_SOURCE", AOVectorIdentityProof.verify(before, elided, "blend", "(I)I").status());
        assertEquals("IDENTITY_METHOD_NOT_UNIQUE",
                AOVectorIdentityProof.verify(before, elided, "missing", "(II)I").status());
        // larger is refused for its control flow even against an unchanged copy.
        assertEquals("IDENTITY_CONTROL_FLOW_UNSUPPORTED",
                AOVectorIdentityProof.verify(before, before, "larger", "(II)I").status());
        // Comparing the elided image with itself reports no mechanical edit.
        assertEquals("IDENTITY_NO_MECHANICAL_EDIT",
                AOVectorIdentityProof.verify(elided, elided, "blend", "(II)I").status());
        // Comparing the original blend with itself reports drift instead.
        assertEquals("IDENTITY_INSTRUCTION_OR_METADATA_DRIFT",
                AOVectorIdentityProof.verify(before, before, "blend", "(II)I").status());
        // Making the source blend private changes its access, and the proof then refuses the
        // effect contract.
        method(before, "blend").access = Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC;
        assertEquals("IDENTITY_EFFECT_CONTRACT_UNSUPPORTED",
                AOVectorIdentityProof.verify(before, elided, "blend", "(II)I").status());
    }

    @Test
    void gameDirectoryIsReadFromTheLaunchCommand() {
        // A quoted path keeps its space; an unquoted one runs up to the next -- option, so it also
        // gives /games/a b; with no --gameDir the result is null.
        assertEquals(Path.of("/games/a b"),
                AODynamicPrearm.gameDirectoryFromCommand("Launcher --gameDir \"/games/a b\""));
        assertEquals(Path.of("/games/a b"),
                AODynamicPrearm.gameDirectoryFromCommand("Launcher --gameDir /games/a b --launchTarget Main 3"));
        assertNull(AODynamicPrearm.gameDirectoryFromCommand("Launcher --launchTarget Main 3"));
    }

    private static Class<?> load() throws ClassNotFoundException {
        // A new loader each time, so the class is transformed against the prearm state of the
        // moment.
        return new Launcher.TransformingClassLoader().loadClass("fixture.Arithmetic");
    }

    private static MethodNode method(ClassNode node, String name) {
        return node.methods.stream().filter(m -> m.name.equals(name)).findFirst().orElseThrow();
    }

    /** The class as the launcher hands it to the mod, written back unchanged. */
    private static byte[] baseline() {
        return image(node(TARGET), 0);
    }

    /** The class with the method's constant and operator pair (times one, plus zero) removed. */
    private static byte[] elided(String name) {
        ClassNode node = node(TARGET);
        MethodNode method = method(node, name);
        // The first ICONST_1 or LCONST_0 is taken as the identity constant; it and the operator
        // right after it are removed, leaving the stack value as it was, since x * 1 and x + 0
        // equal x.
        AbstractInsnNode constant = Arrays.stream(method.instructions.toArray())
                .filter(i -> i.getOpcode() == Opcodes.ICONST_1 || i.getOpcode() == Opcodes.LCONST_0)
                .findFirst().orElseThrow();
        method.instructions.remove(constant.getNext());
        method.instructions.remove(constant);
        // COMPUTE_MAXS because removing two instructions changes the method's stack needs.
        return image(node, ClassWriter.COMPUTE_MAXS);
    }

    /**
     * Field order: target, pack, world, baseline hash, candidate hash, each on its own line.
     */
    private static String fields(String baseline, String candidate) {
        return "target=" + TARGET + "\npack=" + PACK + "\nworld=" + WORLD
                + "\nbaseline=" + baseline + "\ncandidate=" + candidate + "\n";
    }

    private String dynamic(boolean vector, String method, String descriptor, byte[] candidate) throws IOException {
        String baseline = sha(baseline());
        String layout = "left,right";
        String witness = sha("witness");
        // Plain id: SHA-256 of pack|world|target|method|baseline hash|candidate hash; a vector id
        // puts vector| in front, the descriptor after the method, and layout and witness at the
        // end.
        String id = sha((vector ? "vector|" : "") + PACK + "|" + WORLD + "|" + TARGET + "|" + method + "|"
                + (vector ? descriptor + "|" : "") + baseline + "|" + sha(candidate)
                + (vector ? "|" + layout + "|" + witness : ""));
        // The contract file is named by its id; the vector header and authority line differ, and
        // the vector contract adds the layout and witness lines.
        Files.writeString(prearmed.resolve(id + ".contract"), (vector
                ? "AO_DYNAMIC_VECTOR_PREARM_V1\nauthority=DORMANT_VECTOR_ONLY_NO_EXTERNAL_EXECUTION\n"
                        + "field_layout=" + layout + "\nwitness_sha256=" + witness + "\n"
                : "AO_DYNAMIC_PREARM_V1\nauthority=DORMANT_ONLY\n")
                + "method=" + method + "\ndescriptor=" + descriptor + "\n" + fields(baseline, sha(candidate)));
        Files.write(prearmed.resolve(id + ".candidate.class"), candidate);
        return id;
    }

    private String typed(byte[] candidate) throws IOException {
        byte[] original = baseline();
        String fields = fields(sha(original), sha(candidate));
        String id = sha(PACK + "|" + WORLD + "|" + TARGET + "|blend|(II)I|" + sha(original) + "|" + sha(candidate));
        Files.writeString(prearmed.resolve(id + ".contract"), "AO_TYPED_IDENTITY_PREARM_V1\nmethod=blend\n"
                + "descriptor=(II)I\nauthority=DORMANT_ONLY_NOT_A_GRANT\n"
                + "proof=EXACT_LOCAL_INTEGER_IDENTITY_RECONSTRUCTIBLE\n" + fields);
        Files.write(prearmed.resolve(id + ".original.class"), original);
        Files.write(prearmed.resolve(id + ".candidate.class"), candidate);
        // Each call also writes the selection file, so the id written here is the one selected for
        // the class.
        Files.writeString(prearmed.resolve("typed-selection-" + sha(TARGET) + ".selection"),
                "AO_TYPED_IDENTITY_SELECTION_V1\nauthority=DORMANT_ONLY_NOT_A_GRANT\nid=" + id + "\n" + fields);
        return id;
    }
}
