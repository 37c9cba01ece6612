/*
 * Rewrites the bytecode of the Mth class before it is defined, so that its ceil and floor integer
 * base-2 logarithms first try a computation based on Integer.numberOfLeadingZeros. instrument
 * validates the class and adds three static fields: a recipe marker string, an enable flag and a
 * first-use witness flag. It then calls wrap once per method. wrap renames each original body to a
 * private delegate and adds a new method under the old name. That method takes the fast path only
 * when the enable flag is set and the argument is in range, and otherwise calls the delegate.
 */
package org.evrivel.bootstrap;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Guards the Mth integer logarithms with a fast intrinsic path that falls back to the original bodies. */
final class PhysicalMathPatch {
    static final String TARGET = "net/minecraft/util/Mth";
    static final String ENABLED = "ao$fastIntegerLogarithms";
    static final String WITNESS = "ao$fastIntegerLogarithmsExecuted";
    static final String RECIPE = "MTH_LOG2_GUARDED_INTRINSIC_V1";
    static final String MARKER = "ao$physicalRecipeId";
    private static final String INT = "(I)I";
    private static final int LIMIT = 1 << 30;

    private PhysicalMathPatch() {}

    static boolean instrument(ClassNode mth, String backend) {
        // Returns false without changing anything for a wrong or incomplete class, or one that
        // AOClassPatchCompatibility.spongeMixin reports.
        if (mth == null || !TARGET.equals(mth.name) || mth.fields == null || mth.methods == null || AOClassPatchCompatibility.spongeMixin(mth)) return false;
        // Any of the added field names already being present means the class was rewritten before,
        // and a second pass would duplicate fields and wrap the wrappers.
        if (mth.fields.stream().anyMatch(f -> ENABLED.equals(f.name) || WITNESS.equals(f.name) || MARKER.equals(f.name))) return false;
        MethodNode ceil = find(mth, "m_14163_", "ceillog2");
        MethodNode floor = find(mth, "m_14173_", "log2");
        if (ceil == null || floor == null || ceil == floor) {
            System.out.println("AO_MINIMAL phase=ASM_OPTIMIZER_TARGET_UNAVAILABLE backend=" + backend);
            return false;
        }
        // A leftover delegate name also blocks the rewrite, since wrap would otherwise add a
        // second method with the same name and descriptor.
        for (MethodNode node : mth.methods) if (node.name.startsWith("ao$originalIntegerLog")) return false;
        mth.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_STATIC, MARKER, "Ljava/lang/String;", null, RECIPE));
        // The field has no initial value, so the enable flag starts false and every call takes the
        // fallback until something sets it true.
        mth.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE, ENABLED, "Z", null, null));
        mth.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE, WITNESS, "Z", null, null));
        // The names are captured here because wrap renames the originals.
        String methods = ceil.name + "," + floor.name;
        wrap(mth, ceil, "ao$originalIntegerLogCeil", true);
        wrap(mth, floor, "ao$originalIntegerLogFloor", false);
        System.out.println("AO_MINIMAL phase=ASM_OPTIMIZER_PREDEFINITION_REWRITE backend=" + backend
                + " class=" + TARGET + " recipe=" + RECIPE
                + " methods=" + methods);
        return true;
    }

    private static MethodNode find(ClassNode mth, String srg, String friendly) {
        for (MethodNode node : mth.methods) {
            if ((srg.equals(node.name) || friendly.equals(node.name)) && INT.equals(node.desc)
                    && (node.access & Opcodes.ACC_STATIC) != 0 && (node.access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) == 0
                    && node.instructions != null && node.instructions.size() > 0) return node;
        }
        return null;
    }

    /** Renames the original to a private delegate and installs a guarded fast path under its old name. */
    private static void wrap(ClassNode owner, MethodNode original, String delegateName, boolean ceil) {
        String name = original.name; int access = original.access;
        original.name = delegateName;
        // The original becomes a private synthetic method reachable only through the replacement,
        // which keeps the old name and access so existing callers are unchanged.
        original.access = Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
        MethodNode replacement = new MethodNode(access, name, INT, original.signature, original.exceptions == null ? null : original.exceptions.toArray(String[]::new));
        InsnList insns = replacement.instructions;
        LabelNode fallback = new LabelNode(), notWitness = new LabelNode();
        // fast path only when enabled and 0 < value <= LIMIT
        insns.add(new FieldInsnNode(Opcodes.GETSTATIC, TARGET, ENABLED, "Z"));
        insns.add(new JumpInsnNode(Opcodes.IFEQ, fallback));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 0));
        insns.add(new JumpInsnNode(Opcodes.IFLE, fallback));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 0));
        insns.add(new LdcInsnNode(LIMIT));
        // LIMIT is 1 << 30, so 1073741825 and above take the fallback here, as 0 and negatives
        // already do at the IFLE.
        insns.add(new JumpInsnNode(Opcodes.IF_ICMPGT, fallback));
        insns.add(new FieldInsnNode(Opcodes.GETSTATIC, TARGET, WITNESS, "Z"));
        // The witness is written only while it is still false, so after the first fast-path call
        // the store is skipped.
        insns.add(new JumpInsnNode(Opcodes.IFNE, notWitness));
        insns.add(new InsnNode(Opcodes.ICONST_1));
        insns.add(new FieldInsnNode(Opcodes.PUTSTATIC, TARGET, WITNESS, "Z"));
        insns.add(notWitness);
        // Jump targets need a stack map frame; F_SAME declares the same locals as at entry, which
        // is the single int argument, with an empty stack.
        insns.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        if (ceil) {
            // Ceil computes 32 - numberOfLeadingZeros(value - 1). For 5, the value 4 has 29
            // leading zeros, giving 3. For 1, the value 0 has 32, giving 0.
            insns.add(new IntInsnNode(Opcodes.BIPUSH, 32));
            insns.add(new VarInsnNode(Opcodes.ILOAD, 0));
            insns.add(new InsnNode(Opcodes.ICONST_1));
            insns.add(new InsnNode(Opcodes.ISUB));
        } else {
            // Floor computes 31 - numberOfLeadingZeros(value). For 5, 29 leading zeros give 2; for
            // 1, 31 give 0.
            insns.add(new IntInsnNode(Opcodes.BIPUSH, 31));
            insns.add(new VarInsnNode(Opcodes.ILOAD, 0));
        }
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/Integer", "numberOfLeadingZeros", INT, false));
        insns.add(new InsnNode(Opcodes.ISUB));
        insns.add(new InsnNode(Opcodes.IRETURN));
        insns.add(fallback);
        insns.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 0));
        // The fallback passes the unchanged argument to the renamed original, so calls that are
        // disabled or out of range return exactly what the old body returned.
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TARGET, delegateName, INT, false));
        insns.add(new InsnNode(Opcodes.IRETURN));
        // Three stack slots cover the deepest point, the ceil path's 32, value and 1 before ISUB;
        // one local slot holds the argument.
        replacement.maxStack = 3; replacement.maxLocals = 1; owner.methods.add(replacement);
    }
}
