/*
 * Reads a class from the test class path into an ASM tree with no reader flags, writes a tree back
 * to bytes with the caller's ClassWriter flags, and hashes bytes or UTF-8 text to lowercase hex
 * SHA-256. Tests compare the images a tree gives before and after a callback, build file names and
 * integrity lines from these hashes, and search the witness's receipts.
 */
package org.evrivel.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/** Reads class path classes as the launcher does, and hashes the way the mod does. */
final class Classes {
    private Classes() {}

    static ClassNode node(String internalName) {
        try (InputStream in = Classes.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, 0);
            return node;
        } catch (IOException unreadable) {
            throw new UncheckedIOException(unreadable);
        }
    }

    /**
     * Flags 0 writes the tree's own max stack, locals and frames as they are; COMPUTE_MAXS
     * recomputes the first two, which an edited method body needs.
     */
    static byte[] image(ClassNode node, int flags) {
        ClassWriter writer = new ClassWriter(flags);
        node.accept(writer);
        return writer.toByteArray();
    }

    static String sha(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    static String sha(String text) {
        return sha(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the witness holds a receipt for this class and backend with this status. */
    static boolean receipt(String target, String backend, String status) {
        // Target and backend must be adjacent lines in that order, and the status line must have a
        // newline on both sides.
        return Arrays.stream(AOEarlyNodeWitness.readOnlyReceipts()).anyMatch(r -> r.contains(
                "target=" + target + "\nbackend=" + backend + "\n") && r.contains("\nstatus=" + status + "\n"));
    }
}
