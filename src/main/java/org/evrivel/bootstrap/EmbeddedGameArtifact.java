/*
 * Streams a jar into a cache directory under the given root, hashing it with SHA-256 and bounding
 * its size as it goes. It then checks that the copy opens as a zip holding two required entries
 * and publishes it under a name made from its hash. Identical content always maps to the same
 * path, so a repeat publish finds the existing file and only compares it byte for byte.
 */
package org.evrivel.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.ZipFile;

/** Integrity-checked, content-addressed publication of the embedded GAME jar. */
public final class EmbeddedGameArtifact {
    private EmbeddedGameArtifact() {}

    /** Copies one GAME entry into the active root and returns its immutable cache artifact. */
    public static Path publish(InputStream source, Path aoRoot) throws IOException {
        Path safeRoot = aoRoot.toAbsolutePath().normalize();
        Path cache = safeRoot.resolve("bootstrap-cache");
        if (Files.isSymbolicLink(aoRoot) || Files.isSymbolicLink(cache)) throw new IOException("Linked root");
        Files.createDirectories(cache);
        // The temp file is created in the cache directory itself, so the later move stays within
        // the directory that holds the target.
        Path tmp = Files.createTempFile(cache, "game-", ".tmp");
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = source.read(buffer)) != -1; ) {
                    // A zero-length read is skipped; only -1 ends the copy.
                    if (n == 0) continue;
                    total += n;
                    // The bound is checked before the chunk is written, so an oversized stream
                    // fails without that chunk reaching disk, and the finally block removes the
                    // partial file.
                    if (total > 33_554_432L) throw new IOException("GAME jar exceeds safety bound");
                    sha.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                }
            }
            if (total == 0) throw new IOException("Empty GAME");
            try (ZipFile zip = new ZipFile(tmp.toFile())) {
                if (zip.getEntry("META-INF/mods.toml") == null
                        || zip.getEntry("org/evrivel/EvriVel.class") == null) {
                    throw new IOException("Invalid embedded GAME");
                }
            }
            Path target = cache.resolve(
                    "ao-game-" + HexFormat.of().formatHex(sha.digest()) + ".jar");
            if (Files.exists(target)) {
                // Files.mismatch returns -1 only when both files are byte-identical, so a
                // hash-named file whose content differs is rejected rather than returned.
                if (Files.isSymbolicLink(target) || Files.mismatch(target, tmp) != -1L) {
                    throw new IOException("Corrupt cached GAME image");
                }
            } else {
                try {
                    Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException unavailable) {
                    Files.move(tmp, target);
                }
            }
            return target;
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        } finally {
            // After a successful move the temp path no longer exists and this does nothing; on any
            // failure it removes the partial or rejected copy.
            Files.deleteIfExists(tmp);
        }
    }
}
