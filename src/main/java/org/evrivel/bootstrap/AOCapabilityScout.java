/*
 * Samples classes as they load and counts how many look computation-heavy; the scout's own code
 * only reads the nodes it is given. select picks names by a salted hash modulo a stride.
 * adjustToObservedCost widens or narrows that stride from the time observe has spent. observe and
 * observeService test a class with promising and pass suitable ones to AOEarlyNodeWitness for
 * passive retention. All counters and the stride are static and shared across loading threads
 * through atomics and a volatile field, and report prints them.
 */
package org.evrivel.bootstrap;

import java.util.concurrent.atomic.AtomicLong;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** Bounded, report-only scout. It has no authority to add, remove, or rewrite code. */
public final class AOCapabilityScout {
    private static final long START = System.nanoTime();
    /**
     * Derived from the start time, so which names get sampled differs from boot to boot but stays
     * fixed within one boot at a given stride.
     */
    private static final long BOOT_SALT = Long.rotateLeft(START, 17);
    /**
     * examined counts filtered select calls plus service-handed classes; selected counts those
     * sampled; suitable counts those promising; retained counts those the witness kept.
     */
    private static final AtomicLong examined = new AtomicLong();
    private static final AtomicLong selected = new AtomicLong();
    private static final AtomicLong suitable = new AtomicLong();
    private static final AtomicLong retained = new AtomicLong();
    /**
     * Only observe adds to this total, so service-handed classes never move the stride.
     */
    private static final AtomicLong workNs = new AtomicLong();
    /** Sampling modulus over hashed class names, adapted to the observed cost. Lock-free. */
    private static volatile int samplingStride = 8;

    private AOCapabilityScout() {}

    /**
     * Deterministically samples class names by a boot-salted hash. Every 256th examined class
     * rebalances the sampling stride against the time spent observing.
     */
    public static boolean select(final Type type) {
        if (type == null || type.getSort() != Type.OBJECT) return false;
        final String name = type.getInternalName();
        // Bootstrap-package classes are rejected before counting, so they neither get sampled nor
        // advance the rebalance counter.
        if (name == null || name.startsWith("org/evrivel/")) return false;
        final long seen = examined.incrementAndGet();
        // Low eight bits all zero means the 256th, 512th and later multiples of 256.
        if ((seen & 255L) == 0L) adjustToObservedCost();
        final long h = mix(name.hashCode() ^ BOOT_SALT);
        // The unsigned remainder keeps negative mixed hashes in range. With stride 8, about one
        // name in eight is selected, and a name gets the same answer until the stride changes.
        final boolean selectedNow = Long.remainderUnsigned(h, samplingStride) == 0L;
        if (selectedNow) selected.incrementAndGet();
        return selectedNow;
    }

    /**
     * Spreads the salted bits with shift-xor and multiply rounds, so names with close hashCodes
     * land on unrelated remainders.
     */
    private static long mix(long z) {
        z ^= z >>> 33;
        z *= 0xff51afd7ed558ccdL;
        z ^= z >>> 33;
        z *= 0xc4ceb9fe1a85ec53L;
        return z ^ (z >>> 33);
    }

    private static void adjustToObservedCost() {
        final long elapsed = Math.max(1L, System.nanoTime() - START);
        final long spent = workNs.get();
        // Example: after 4,000,000,000 ns elapsed, more than 100 ms of observation doubles stride
        // 8 to 16. Less than about 13.3 ms with over 1024 examined halves it to 4. Starting from
        // 8, the stride stays a power of two from 4 to 256.
        final int current = samplingStride;
        // Sample less when observation costs more than 2.5 percent of elapsed time; sample more
        // when it stays below about 0.33 percent and enough classes have been examined.
        if (spent > elapsed / 40L && current < 256) samplingStride = current * 2;
        else if (spent < elapsed / 300L && current > 4 && examined.get() > 1024L)
            samplingStride = current / 2;
    }

    /** Records a class handed over by the service transformer; it always counts as sampled. */
    public static void observeService(final ClassNode classNode) {
        if (classNode == null) return;
        examined.incrementAndGet();
        selected.incrementAndGet();
        if (promising(classNode)) suitable.incrementAndGet();
        // exact marks classes the typed-identity prearm reports as candidates, and the witness
        // receives it with the source label.
        final boolean exact = AOTypedIdentityPrearm.hasResearchCandidate(classNode);
        if (AOEarlyNodeWitness.observePassive(classNode, "SERVICE_TRANSFORMER", exact)) retained.incrementAndGet();
    }

    public static void observe(final ClassNode classNode) {
        if (classNode == null || classNode.name == null) return;
        // Timing covers the promising check too, so rejected classes still count as observation
        // cost.
        final long started = System.nanoTime();
        try {
            if (!promising(classNode)) return;
            suitable.incrementAndGet();
            if (AOEarlyNodeWitness.observePassive(classNode)) retained.incrementAndGet();
        } catch (RuntimeException | LinkageError ignored) {
            // Observer faults are swallowed so class transformation and loading continue.
        } finally {
            // Clamping keeps a non-monotonic reading from subtracting from the total.
            workNs.addAndGet(Math.max(0L, System.nanoTime() - started));
        }
    }

    public static boolean promising(final ClassNode classNode) {
        if (classNode == null || classNode.methods == null) return false;
        for (final MethodNode method : classNode.methods) {
            // Constructors, static initializers and bodiless abstract or native methods are
            // skipped.
            if (method.name.startsWith("<") || (method.access & (Opcodes.ACC_ABSTRACT
                    | Opcodes.ACC_NATIVE)) != 0) continue;
            int stateSignals = 0;
            for (AbstractInsnNode instruction = method.instructions.getFirst();
                 instruction != null; instruction = instruction.getNext()) {
                final int opcode = instruction.getOpcode();
                // One arithmetic, bitwise or shift instruction anywhere makes the class promising
                // at once.
                if (arithmeticSignal(opcode)) return true;
                if (opcode == Opcodes.GETFIELD || opcode == Opcodes.PUTFIELD
                        || opcode == Opcodes.GETSTATIC || opcode == Opcodes.PUTSTATIC) stateSignals++;
            }
            // Field accesses count per method. A method with one GETFIELD and one PUTFIELD
            // qualifies, but two methods with one access each do not.
            if (stateSignals >= 2) return true;
        }
        return false;
    }

    private static boolean arithmeticSignal(final int opcode) {
        return switch (opcode) {
            case Opcodes.IADD, Opcodes.LADD, Opcodes.FADD, Opcodes.DADD,
                    Opcodes.ISUB, Opcodes.LSUB, Opcodes.FSUB, Opcodes.DSUB,
                    Opcodes.IMUL, Opcodes.LMUL, Opcodes.FMUL, Opcodes.DMUL,
                    Opcodes.IDIV, Opcodes.LDIV, Opcodes.FDIV, Opcodes.DDIV,
                    Opcodes.IREM, Opcodes.LREM,
                    Opcodes.ISHL, Opcodes.LSHL, Opcodes.ISHR, Opcodes.LSHR,
                    Opcodes.IUSHR, Opcodes.LUSHR,
                    Opcodes.IAND, Opcodes.LAND, Opcodes.IOR, Opcodes.LOR,
                    Opcodes.IXOR, Opcodes.LXOR -> true;
            default -> false;
        };
    }

    /**
     * Each counter is read separately, so values may not line up while classes are still loading.
     */
    public static String report() {
        return "AO_PASSIVE_CAPABILITY_SCOUT_V1 examined=" + examined.get()
                + " sampled=" + selected.get()
                + " typed_promising=" + suitable.get()
                + " retained=" + retained.get()
                + " observer_ns=" + workNs.get()
                + " sampling_stride=" + samplingStride
                + " passive_reserved_bytes=" + AOEarlyNodeWitness.passiveReservedBytes()
                + " authority=NONE_OBSERVATION_ONLY no_class_rewrites=true";
    }
}
