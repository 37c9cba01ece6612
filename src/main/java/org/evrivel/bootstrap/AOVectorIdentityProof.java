/*
 * Checks that a proposed class differs from a source class only by the removal of adjacent
 * constant-and-operator pairs that leave an int or long value unchanged (x+0, x-0, x*1) from one
 * public static two-argument method. verify reparses the source from serialized bytes so the
 * caller's node is not edited, applies the removals itself in one forward pass, and accepts only
 * when its result serializes to the same bytes as the proposal. Each rejection reason has its own
 * status string, and removedPairs is nonzero only for the success and drift outcomes.
 */
package org.evrivel.bootstrap;

import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;

/** Structural certifier for exact algebraic identity elisions (add/subtract zero, multiply by one). */
public final class AOVectorIdentityProof {
    private AOVectorIdentityProof() {}

    /**
     * Only EXACT_ALGEBRAIC_TRACE_PRESERVED counts as accepted; every other status is a refusal.
     */
    public record Proof(String status, int removedPairs) {
        public boolean accepted() { return "EXACT_ALGEBRAIC_TRACE_PRESERVED".equals(status); }
    }

    public static Proof verify(ClassNode before, ClassNode proposed, String method, String descriptor) {
        if (before == null || proposed == null || method == null || descriptor == null
                || !before.name.equals(proposed.name)
                || !("(II)I".equals(descriptor) || "(JJ)J".equals(descriptor))) {
            return new Proof("IDENTITY_INVALID_SOURCE", 0);
        }
        try {
            // Round-tripping through bytes gives a separate copy that the removals below can edit.
            byte[] original = image(before);
            ClassNode reconstructed = new ClassNode(Opcodes.ASM9);
            new ClassReader(original).accept(reconstructed, 0);
            List<MethodNode> matched = reconstructed.methods.stream()
                    .filter(candidate -> method.equals(candidate.name) && descriptor.equals(candidate.desc))
                    .toList();
            if (matched.size() != 1) return new Proof("IDENTITY_METHOD_NOT_UNIQUE", 0);
            MethodNode source = matched.get(0);
            // The method must be public and static, must not be synchronized, native or abstract,
            // and must have no exception handlers.
            if ((source.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC))
                        != (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)
                    || (source.access & (Opcodes.ACC_SYNCHRONIZED | Opcodes.ACC_NATIVE
                        | Opcodes.ACC_ABSTRACT)) != 0
                    || source.tryCatchBlocks != null && !source.tryCatchBlocks.isEmpty()) {
                return new Proof("IDENTITY_EFFECT_CONTRACT_UNSUPPORTED", 0);
            }
            // Any jump, switch, invokedynamic or multi-dimensional array creation refuses the
            // whole method, so only straight-line code gets through.
            for (AbstractInsnNode node = source.instructions.getFirst(); node != null; node = node.getNext()) {
                if (node instanceof JumpInsnNode
                        || node instanceof TableSwitchInsnNode
                        || node instanceof LookupSwitchInsnNode
                        || node instanceof InvokeDynamicInsnNode
                        || node instanceof MultiANewArrayInsnNode) {
                    return new Proof("IDENTITY_CONTROL_FLOW_UNSUPPORTED", 0);
                }
            }

            int removed = 0;
            AbstractInsnNode node = source.instructions.getFirst();
            while (node != null) {
                AbstractInsnNode next = node.getNext();
                // Pairs must be adjacent in the instruction list, so a label or line-number node
                // between the constant and the operator prevents removal. Example: ILOAD 0,
                // ICONST_0, IADD becomes ILOAD 0.
                if (node instanceof InsnNode && next instanceof InsnNode
                        && identity(node.getOpcode(), next.getOpcode(), descriptor)) {
                    AbstractInsnNode after = next.getNext();
                    source.instructions.remove(next);
                    source.instructions.remove(node);
                    ++removed;
                    // Scanning resumes after the removed pair without looking back. Example:
                    // ICONST_1, ICONST_0, IADD, IMUL loses ICONST_0 and IADD, but the now-adjacent
                    // ICONST_1 and IMUL stay.
                    node = after;
                } else {
                    node = next;
                }
            }
            if (removed == 0) return new Proof("IDENTITY_NO_MECHANICAL_EDIT", 0);
            // Both sides are written the same way, so any extra or missing edit, or any change
            // outside this method, shows up as a byte difference.
            byte[] expected = image(reconstructed);
            byte[] actual = image(proposed);
            if (!Arrays.equals(expected, actual)) {
                return new Proof("IDENTITY_INSTRUCTION_OR_METADATA_DRIFT", removed);
            }
            return new Proof("EXACT_ALGEBRAIC_TRACE_PRESERVED", removed);
        } catch (RuntimeException | LinkageError ignored) {
            return new Proof("IDENTITY_RECONSTRUCTION_FAILED", 0);
        }
    }

    private static boolean identity(int first, int second, String descriptor) {
        if ("(II)I".equals(descriptor)) {
            return first == Opcodes.ICONST_0 && (second == Opcodes.IADD || second == Opcodes.ISUB)
                    || first == Opcodes.ICONST_1 && second == Opcodes.IMUL;
        }
        // Reached only for (JJ)J, since verify admits no other descriptor.
        return first == Opcodes.LCONST_0 && (second == Opcodes.LADD || second == Opcodes.LSUB)
                || first == Opcodes.LCONST_1 && second == Opcodes.LMUL;
    }

    private static byte[] image(ClassNode source) {
        // COMPUTE_MAXS recomputes max stack and locals, so stale maxima left behind by the
        // removals do not affect the comparison.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        source.accept(writer);
        return writer.toByteArray();
    }
}
