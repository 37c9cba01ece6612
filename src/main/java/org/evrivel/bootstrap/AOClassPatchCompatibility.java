package org.evrivel.bootstrap;

import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * Detects classes annotated with Sponge Mixin's {@code @Mixin}.
 */
public final class AOClassPatchCompatibility {
    /**
     * Uses the descriptor form, which is how AnnotationNode.desc names the type.
     */
    private static final String SPONGE_MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

    private AOClassPatchCompatibility() {}

    private static boolean containsMixin(final List<AnnotationNode> annotations) {
        if (annotations == null) return false;
        for (final AnnotationNode annotation : annotations) {
            if (SPONGE_MIXIN.equals(annotation.desc)) return true;
        }
        return false;
    }

    /** Whether an already parsed class carries {@code @Mixin} as a visible or invisible annotation. */
    public static boolean spongeMixin(final ClassNode classNode) {
        // Checking both lists finds the annotation whichever retention it was compiled with.
        return classNode != null && (containsMixin(classNode.visibleAnnotations)
                || containsMixin(classNode.invisibleAnnotations));
    }

    /**
     * Parses the class without code, debug info or frames and inspects its annotations. Empty,
     * oversized or unreadable images count as Mixin classes.
     */
    public static boolean spongeMixin(final byte[] bytes) {
        // Null, empty or over 8 MiB (8 << 20) images are treated as Mixin classes without parsing.
        if (bytes == null || bytes.length == 0 || bytes.length > (8 << 20)) return true;
        try {
            final ClassNode node = new ClassNode(Opcodes.ASM9);
            // Class-level annotations are still read with these flags. Skipping code keeps parsing
            // cheap.
            new ClassReader(bytes).accept(node,
                    ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return spongeMixin(node);
        } catch (final RuntimeException | LinkageError invalidClass) {
            // Unreadable images are treated as Mixin classes.
            return true;
        }
    }
}
