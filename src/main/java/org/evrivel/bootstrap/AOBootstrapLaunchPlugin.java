/*
 * Rewrites a fixed set of classes before they load and hands a sampled share of other classes to a
 * scout that only observes them. handlesClass claims the BEFORE phase for MinecraftServer, Mth,
 * both prearm target lists and whatever AOCapabilityScout.select picks. processClassWithFlags then
 * repeats the exact-target test. It sends exact targets through the witnessed transform and every
 * other claimed class to AOCapabilityScout.observe.
 */
package org.evrivel.bootstrap;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.util.EnumSet;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public final class AOBootstrapLaunchPlugin implements ILaunchPluginService {
    public static final String WITNESS = "ao$minimalPhysicalTicks";

    @Override
    public String name() {
        return "ao-minimal-physical";
    }

    @Override
    public EnumSet<Phase> handlesClass(final Type classType, final boolean isEmpty) {
        // Empty images and non-object types are never claimed. select runs last, so exact targets
        // short-circuit before it and never add to the scout's sampling counters.
        return !isEmpty && classType != null && classType.getSort() == Type.OBJECT
                && ("net/minecraft/server/MinecraftServer".equals(classType.getInternalName())
                || "net/minecraft/util/Mth".equals(classType.getInternalName())
                || AODynamicPrearm.targets().contains(classType.getInternalName())
                || AOTypedIdentityPrearm.targets().contains(classType.getInternalName())
                || AOCapabilityScout.select(classType))
                ? EnumSet.of(Phase.BEFORE) : EnumSet.noneOf(Phase.class);
    }

    @Override
    public int processClassWithFlags(final Phase phase, final ClassNode classNode, final Type classType,
                                     final String reason) {
        // Require a real ClassNode matching the requested type before mutating or observing it.
        if (phase != Phase.BEFORE || classType == null || classType.getSort() != Type.OBJECT
                || classNode == null || !classType.getInternalName().equals(classNode.name)) return 0;
        // Exact targets go through the witnessed transform; every other selected class is only
        // observed by the scout.
        if (!"net/minecraft/server/MinecraftServer".equals(classNode.name)
                && !"net/minecraft/util/Mth".equals(classNode.name)
                && !AODynamicPrearm.targets().contains(classNode.name)
                && !AOTypedIdentityPrearm.targets().contains(classNode.name)) {
            // The scout only reads the node, so returning 0 tells the launcher nothing was
            // rewritten.
            AOCapabilityScout.observe(classNode);
            return 0;
        }
        // MinecraftServer gets only the tick patch. For any other target, the math patch runs only
        // when the name is Mth. The dynamic and typed-identity prearms are then tried in turn,
        // stopping at the first one that reports a change.
        final boolean changed = AOEarlyNodeWitness.observeAndTransform(classNode, "LAUNCH_PLUGIN",
                () -> "net/minecraft/server/MinecraftServer".equals(classNode.name)
                        ? PhysicalTickPatch.instrument(classNode, "LAUNCH_PLUGIN")
                        : "net/minecraft/util/Mth".equals(classNode.name)
                        && PhysicalMathPatch.instrument(classNode, "LAUNCH_PLUGIN") ||
                        AODynamicPrearm.transform(classNode, "LAUNCH_PLUGIN") ||
                        AOTypedIdentityPrearm.transform(classNode, "LAUNCH_PLUGIN"));
        // 256 marks the node as rewritten without requesting COMPUTE_MAXS or COMPUTE_FRAMES.
        return changed ? 256 : 0;
    }

    @Override
    public boolean processClass(final Phase phase, final ClassNode classNode, final Type classType) {
        // Delegates with a null reason and reports true whenever any flag came back, which here
        // means the node was rewritten.
        return processClassWithFlags(phase, classNode, classType, null) != 0;
    }
}
