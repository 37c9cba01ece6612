/*
 * Records receipts of how an ASM ClassNode looks before and after an early transformation
 * callback, in a shared concurrent map that lasts for the whole process. observeAndTransform
 * serializes the node, runs the supplied transformer unless the compatibility check vetoes it,
 * serializes the node again and classifies the outcome from the two SHA-256 digests.
 * observePassive records one unchanged image, limited by a capture count and a byte budget.
 * readOnlyReceipts and capturedClassNodes return sorted snapshots of everything recorded so far.
 * Entries are never removed, and the first capture stored for a key is the one kept.
 */
package org.evrivel.bootstrap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

public final class AOEarlyNodeWitness {

    /**
     * Holds one receipt text plus the serialized images; in observeAndTransform either image may
     * be null when serialization failed or the image exceeded the size limit.
     */
    private record Capture(
            String metadata,
            byte[] before,
            byte[] after) {

        /**
         * Clones both arrays so that later writes to the caller's buffers cannot alter a stored
         * capture.
         */
        Capture {
            before = before == null
                    ? null
                    : before.clone();
            after = after == null
                    ? null
                    : after.clone();
        }
    }

    /**
     * Keyed by backend|target|beforeHash|afterHash; a null digest becomes the text null in the
     * key, so repeated failures for one class collapse into one entry.
     */
    private static final Map<String, Capture> CAPTURES =
            new ConcurrentHashMap<>();

    /**
     * Running total charged against the passive memory budget; it only goes down when a passive
     * insert loses to an existing key.
     */
    private static final AtomicLong PASSIVE_BYTES = new AtomicLong();

    private AOEarlyNodeWitness() {
    }

    public static boolean observeAndTransform(
            ClassNode node,
            String backend,
            BooleanSupplier transformer) {
        // A missing node or transformer returns false without running anything or recording a
        // capture.
        if (node == null || transformer == null) {
            return false;
        }

        String target = node.name;
        byte[] before = serialize(node);

        // When this check returns true the transformer is never invoked, so rewriteReported stays
        // false.
        boolean forbiddenPrimary = AOClassPatchCompatibility.spongeMixin(node);
        boolean rewriteReported = !forbiddenPrimary && transformer.getAsBoolean();
        byte[] after = serialize(node);

        // The transformer has already run at this point; a target that is not a slash-separated
        // Java internal name, or a backend outside 2 to 40 capitals and underscores, only skips
        // recording.
        if (target != null
                && target.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*")
                && backend != null && backend.matches("[A-Z_]{2,40}")) {
            String beforeHash = hash(before);
            String afterHash = hash(after);
            String status;
            // Order matters: the veto wins, then a missing image, then the two mismatches between
            // the reported result and the digests. Example: the transformer returns true but both
            // digests match, giving REWRITE_REPORTED_WITHOUT_NODE_CHANGE_RESEARCH.
            if (forbiddenPrimary) {
                status = "MIXIN_SEMANTICS_REQUIRES_NEW_INSTALL_METHOD_RESEARCH";
            } else if (beforeHash == null || afterHash == null) {
                status = "CALLBACK_SNAPSHOT_UNAVAILABLE";
            } else if (rewriteReported && beforeHash.equals(afterHash)) {
                status = "REWRITE_REPORTED_WITHOUT_NODE_CHANGE_RESEARCH";
            } else if (!rewriteReported && !beforeHash.equals(afterHash)) {
                status = "UNREPORTED_NODE_CHANGE_RESEARCH";
            } else {
                status = rewriteReported
                        ? "AO_REWRITE_WITNESSED"
                        : "NO_AO_REWRITE";
            }
            String metadata = "AO_PREDEFINITION_CALLBACK_V1\n"
                    + "target=" + target + '\n'
                    + "backend=" + backend + '\n'
                    + "before_node_sha256=" + (beforeHash == null ? "NONE" : beforeHash) + '\n'
                    + "after_node_sha256=" + (afterHash == null ? "NONE" : afterHash) + '\n'
                    + "rewrite_reported=" + rewriteReported + '\n'
                    + "status=" + status + '\n'
                    + "source=SERIALIZED_CLASSNODE_INSIDE_MODLAUNCHER_CALLBACK\n"
                    + "authority=NONE_OBSERVATION_ONLY\n"
                    + "note=Not_raw_incoming_classfile_not_install_grant_not_gameplay_benchmark\n";
            // Unlike the passive path, this insert has no count cap and no byte budget.
            CAPTURES.putIfAbsent(
                    backend + '|' + target + '|' + beforeHash + '|' + afterHash,
                    new Capture(metadata, before, after));
        }
        // The transformer's own answer is returned whatever was recorded.
        return rewriteReported;
    }

    public static boolean observePassive(ClassNode node) {
        return observePassive(node, "LAUNCH_PLUGIN", false);
    }

    public static boolean observePassive(ClassNode node, String backend) {
        return observePassive(node, backend, false);
    }

    /**
     * Stores the node's current image as a no-change receipt and returns true only when a new
     * entry was added. The count cap counts all entries, including those from observeAndTransform:
     * 24, or 56 when resumable.
     */
    public static boolean observePassive(ClassNode node, String backend, boolean resumable) {
        // By operator precedence the first two tests group together, so any backend other than
        // these two is refused.
        if (!"LAUNCH_PLUGIN".equals(backend) && !"SERVICE_TRANSFORMER".equals(backend)
                || node == null || node.name == null
                || CAPTURES.size() >= (resumable ? 56 : 24)) {
            return false;
        }
        String target = node.name;
        if (!target.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*")) {
            return false;
        }
        byte[] bytes = serialize(node);
        if (bytes == null) {
            return false;
        }
        // The budget is maxMemory/256 clamped to between 4 and 32 MiB. Example: a 4 GiB heap gives
        // 16 MiB; a 512 MiB heap gives 2 MiB, which is raised to 4 MiB.
        long memoryBudget = Math.min(32L << 20, Math.max(4L << 20, Runtime.getRuntime().maxMemory() / 256));
        // Each passive capture is charged three times its image size; for example, a 100,000-byte
        // image reserves 300,000.
        long reservation = (long) bytes.length * 3;
        long old;
        // Compare-and-set loop: each concurrent caller reserves against the latest total, so
        // together they cannot push the total past the budget.
        do {
            old = PASSIVE_BYTES.get();
            if (old + reservation > memoryBudget) {
                return false;
            }
        } while (!PASSIVE_BYTES.compareAndSet(old, old + reservation));
        String digest = hash(bytes);
        String metadata = "AO_PREDEFINITION_CALLBACK_V1\n"
                + "target=" + target + '\n'
                + "backend=" + backend + '\n'
                + "before_node_sha256=" + digest + '\n'
                + "after_node_sha256=" + digest + '\n'
                + "rewrite_reported=false\n"
                + "status=NO_AO_REWRITE\n"
                + "source=SERIALIZED_CLASSNODE_INSIDE_MODLAUNCHER_CALLBACK\n"
                + "authority=NONE_OBSERVATION_ONLY\n"
                + "note=Passive_capability_research_no_gameplay_trial\n";
        boolean inserted = CAPTURES.putIfAbsent(
                backend + '|' + target + '|' + digest + '|' + digest,
                new Capture(metadata, bytes, bytes)) == null;
        // A duplicate key stored nothing, so its reservation is given back.
        if (!inserted) {
            PASSIVE_BYTES.addAndGet(-reservation);
        }
        return inserted;
    }

    public static long passiveReservedBytes() {
        return PASSIVE_BYTES.get();
    }

    /**
     * Copying into a TreeMap orders receipts by key, that is by backend, then target, then
     * digests.
     */
    public static String[] readOnlyReceipts() {
        return new TreeMap<>(CAPTURES)
                .values()
                .stream()
                .map(Capture::metadata)
                .toArray(String[]::new);
    }

    /**
     * Each row is metadata, before image and after image, in key order; the arrays are cloned
     * again so callers cannot edit the stored images.
     */
    public static Object[][] capturedClassNodes() {
        return new TreeMap<>(CAPTURES)
                .values()
                .stream()
                .map(c -> new Object[] {
                        c.metadata(),
                        c.before() == null ? null : c.before().clone(),
                        c.after() == null ? null : c.after().clone()
                })
                .toArray(Object[][]::new);
    }

    /**
     * ClassWriter(0) recomputes neither frames nor max stack/locals and writes the node's own
     * values unchanged. Any failure, or an image over 8 MiB (8,388,608 bytes), yields null.
     */
    private static byte[] serialize(ClassNode node) {
        try {
            var writer = new ClassWriter(0);
            node.accept(writer);
            byte[] image = writer.toByteArray();
            return image.length > 8 << 20 ? null : image;
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Returns lowercase hex SHA-256, or null for null input; every Java platform must provide
     * SHA-256, so the checked exception is rethrown as unchecked.
     */
    private static String hash(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
