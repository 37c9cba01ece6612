/*
 * Rewrites the server class before it is defined, adding a static long field and a prefix to its
 * tick method that adds one to that field on each call. instrument skips classes that already hold
 * the field or that AOClassPatchCompatibility.spongeMixin reports. It makes no change when no
 * matching non-static tick method with a body exists.
 */
package org.evrivel.bootstrap;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Adds a static tick counter that is incremented at the start of the server tick method. */
final class PhysicalTickPatch {
    static final String TARGET = "net/minecraft/server/MinecraftServer";
    static final String WITNESS = "ao$minimalPhysicalTicks";
    static final String DESCRIPTOR = "(Ljava/util/function/BooleanSupplier;)V";

    private PhysicalTickPatch() {}

    static boolean instrument(ClassNode server, String backend) {
        if (server == null || !TARGET.equals(server.name) || server.fields == null || server.methods == null || AOClassPatchCompatibility.spongeMixin(server)) return false;
        if (server.fields.stream().anyMatch(f -> WITNESS.equals(f.name))) return false;
        MethodNode method = null;
        for (MethodNode candidate : server.methods) {
            // Matches either the SRG or the readable name with a BooleanSupplier argument, and the
            // first match wins.
            if (("m_5705_".equals(candidate.name) || "tickServer".equals(candidate.name))
                    && DESCRIPTOR.equals(candidate.desc) && (candidate.access & (Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0
                    && candidate.instructions != null && candidate.instructions.size() > 0) { method = candidate; break; }
        }
        if (method == null) { System.out.println("AO_MINIMAL phase=ASM_TARGET_METHOD_UNAVAILABLE backend=" + backend); return false; }
        server.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE, WITNESS, "J", null, null));
        InsnList prefix = new InsnList();
        prefix.add(new FieldInsnNode(Opcodes.GETSTATIC, TARGET, WITNESS, "J"));
        prefix.add(new InsnNode(Opcodes.LCONST_1));
        prefix.add(new InsnNode(Opcodes.LADD));
        prefix.add(new FieldInsnNode(Opcodes.PUTSTATIC, TARGET, WITNESS, "J"));
        // insert places the prefix ahead of the existing first instruction, so the count rises
        // before any of the original body runs.
        method.instructions.insert(prefix);
        // The two long operands of LADD take four stack slots.
        method.maxStack = Math.max(method.maxStack, 4);
        System.out.println("AO_MINIMAL phase=ASM_PREDEFINITION_REWRITE backend=" + backend + " class=" + TARGET + " method=" + method.name + method.desc);
        return true;
    }
}
