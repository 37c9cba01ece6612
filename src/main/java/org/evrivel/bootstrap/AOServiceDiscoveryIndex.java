/*
 * Builds the set of class internal names that the passive discovery transformer observes. targets
 * reads a fixed index file under the game directory and returns an empty set on any symlink, size,
 * header, digest or name check failure. It then merges up to 32 names sampled from a
 * pending-observations log. A problem with the index empties the result, while a problem with the
 * log only stops the merge and keeps the index names.
 */
package org.evrivel.bootstrap;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Validates the passive discovery index.
 *
 * The index cannot alone transform a class; its targets are only observed.
 */
public final class AOServiceDiscoveryIndex {
    private AOServiceDiscoveryIndex() {}

    public static Set<String> targets() {
        return targets(AODynamicPrearm.gameDirectory());
    }

    /** Validates the integrity-checked index and merges a bounded sample of pending observations. */
    public static Set<String> targets(Path game) {
        if (game == null) return Set.of();
        Path base = game.toAbsolutePath().normalize();
        Path file = base.resolve("config/adaptive optimization/generated/maintenance/discovery/boot-targets.index");
        try {
            // Walks from the file up to and including the base directory; a symbolic link anywhere
            // on that path rejects the index.
            for (Path part = file; part != null && part.startsWith(base); part = part.getParent()) {
                if (Files.isSymbolicLink(part)) return Set.of();
            }
            // Files over 16,384 bytes are refused before they are read.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 16_384) return Set.of();
            String raw = Files.readString(file, StandardCharsets.UTF_8);
            if (!raw.startsWith("AO_BOOT_DISCOVERY_TARGETS_V1\n"
                    + "mode=READ_ONLY_REQUEST_NEW_SERVICE_CALLBACK\n")) return Set.of();
            // The last integrity= marks the digest; the body is everything before it, both header
            // lines included, and must hash to exactly that lowercase hex text after trimming.
            int index = raw.lastIndexOf("integrity=");
            if (index < 0 || !raw.endsWith("\n")) return Set.of();
            String body = raw.substring(0, index);
            String hash = raw.substring(index + "integrity=".length()).trim();
            byte[] actual = MessageDigest.getInstance("SHA-256")
                    .digest(body.getBytes(StandardCharsets.UTF_8));
            if (!HexFormat.of().formatHex(actual).equals(hash)) return Set.of();
            LinkedHashSet<String> result = new LinkedHashSet<>();
            for (var line : body.split("\n")) {
                if (!line.startsWith("target=")) continue;
                String target = line.substring("target=".length());
                // One malformed name, or any name under org/evrivel/, discards the whole index
                // rather than just that line.
                if (!target.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*")
                        || target.startsWith("org/evrivel/")) return Set.of();
                result.add(target);
            }
            // Log names are merged only after the index has passed every check.
            addBackloggedReadOnlyTargets(base, result);
            return Set.copyOf(result);
        } catch (Exception invalid) {
            return Set.of();
        }
    }

    private static void addBackloggedReadOnlyTargets(Path base, Set<String> current) {
        Path file = base.resolve("config/adaptive optimization/generated/maintenance/discovery/pending-observations.log");
        try {
            for (Path part = file; part != null && part.startsWith(base); part = part.getParent()) {
                if (Files.isSymbolicLink(part)) return;
            }
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return;
            long size = Files.size(file);
            if (size <= 0) return;
            // A log of up to 12,288 bytes is read from the start, and a larger one from a varying
            // offset, nanoTime modulo size. Example: size 100,000 with offset 95,000 leaves only
            // 5,000 bytes before the end of the file.
            long offset = size <= 12_288 ? 0 : Long.remainderUnsigned(System.nanoTime(), size);
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
                byte[] bytes = new byte[12_288];
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                channel.position(offset);
                // A single read fills at most the 12,288-byte buffer and may return fewer bytes.
                int n = channel.read(buffer);
                if (n <= 0) return;
                // When reading starts mid-file, the first line is treated as partial and skipped,
                // even if the offset falls exactly on a line start.
                boolean skipPartial = offset > 0;
                StringBuilder line = new StringBuilder();
                int admitted = 0;
                for (int i = 0; i < n; i++) {
                    // Each byte is taken as one character, and only printable ASCII from 0x20 to
                    // 0x7E is kept.
                    char c = (char) (bytes[i] & 0xff);
                    if (c == '\n') {
                        // A line must be 8 to 260 characters including target=, so names run up to
                        // 253 characters; a final line with no newline inside the window is never
                        // used.
                        if (!skipPartial && line.length() > 7 && line.length() <= 260
                                && line.substring(0, 7).equals("target=")) {
                            String target = line.substring(7);
                            if (target.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*")
                                    && !target.startsWith("org/evrivel/")) {
                                current.add(target);
                                // Every accepted line counts toward the limit of 32, even one
                                // whose name is already in the set.
                                if (++admitted >= 32) return;
                            }
                        }
                        skipPartial = false;
                        line.setLength(0);
                    } else if (!skipPartial && line.length() < 260 && c >= 0x20 && c <= 0x7e) {
                        line.append(c);
                    } else if (!skipPartial) {
                        skipPartial = true;
                        line.setLength(0);
                    }
                }
            }
        } catch (Exception ignored) {
            // Pending observations are optional; any failure leaves the validated targets unchanged.
        }
    }
}
