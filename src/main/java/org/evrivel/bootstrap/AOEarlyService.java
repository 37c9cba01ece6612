/*
 * Registers a modlauncher transformation service with four ClassNode transformers, each of which
 * votes yes and then hands the class to a helper. Three of them run their rewrite through
 * AOEarlyNodeWitness.observeAndTransform under the SERVICE_TRANSFORMER backend, so a rewrite
 * attempt on a class with a valid name leaves a before/after receipt; the fourth passes the node
 * straight to an observer. Target sets are computed from the index and prearm helpers whenever
 * modlauncher asks for them. Every transformer mutates the node in place and returns the same
 * instance.
 */
package org.evrivel.bootstrap;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;

public final class AOEarlyService implements ITransformationService {

    /**
     * One shared instance per transformer; the list is built once and returned on every
     * transformers() call.
     */
    private static final ITransformer<ClassNode> PHYSICAL_TRANSFORMER = new PhysicalServerTransformer();
    private static final ITransformer<ClassNode> MATH_TRANSFORMER = new PhysicalMathTransformer();
    private static final ITransformer<ClassNode> DYNAMIC_TRANSFORMER = new DynamicTransformer();
    private static final ITransformer<ClassNode> DISCOVERY_TRANSFORMER = new PassiveDiscoveryTransformer();
    private static final List<ITransformer> TRANSFORMERS = List.of(
            PHYSICAL_TRANSFORMER,
            MATH_TRANSFORMER,
            DYNAMIC_TRANSFORMER,
            DISCOVERY_TRANSFORMER);

    @Override
    public String name() {
        // Identifier that modlauncher uses for this service.
        return "ao-minimal-boot";
    }

    @Override
    public void initialize(IEnvironment environment) {
        // Initialization and load only print phase markers; no environment state is read or
        // stored.
        System.out.println("AO_MINIMAL phase=BOOT_SERVICE_INITIALIZED backend=SERVICE");
    }

    @Override
    public void onLoad(IEnvironment environment, Set<String> otherServices) {
        System.out.println("AO_MINIMAL phase=BOOT_SERVICE_ON_LOAD target=net.minecraft.server.MinecraftServer");
    }

    @Override
    public List<ITransformer> transformers() {
        System.out.println(
                "AO_MINIMAL phase=BOOT_SERVICE_TARGET_REGISTERED target=net.minecraft.server.MinecraftServer");
        return TRANSFORMERS;
    }

    private static final class DynamicTransformer implements ITransformer<ClassNode> {
        /**
         * Union of both prearm target lists, converted from slash internal names to dotted names;
         * the HashSet removes any class named in both lists.
         */
        @Override
        public Set<Target> targets() {
            HashSet<Target> collected = new HashSet<>();
            for (var name : AODynamicPrearm.targets()) {
                collected.add(Target.targetClass(name.replace('/', '.')));
            }
            for (var name : AOTypedIdentityPrearm.targets()) {
                collected.add(Target.targetClass(name.replace('/', '.')));
            }
            return Set.copyOf(collected);
        }

        @Override
        public TransformerVoteResult castVote(ITransformerVotingContext context) {
            // Always YES, so the target set is the only filter.
            return TransformerVoteResult.YES;
        }

        @Override
        public ClassNode transform(ClassNode node, ITransformerVotingContext context) {
            // Because of ||, the typed identity transform runs only when the dynamic transform
            // returns false. The witness's boolean is discarded, since changes are made on the
            // node itself.
            AOEarlyNodeWitness.observeAndTransform(
                    node,
                    "SERVICE_TRANSFORMER",
                    () -> AODynamicPrearm.transform(node, "SERVICE_TRANSFORMER")
                            || AOTypedIdentityPrearm.transform(node, "SERVICE_TRANSFORMER"));
            return node;
        }
    }

    private static final class PhysicalMathTransformer implements ITransformer<ClassNode> {
        /**
         * A single fixed target, given in the dotted form that Target expects.
         */
        private static final Set<Target> TARGETS = Set.of(Target.targetClass("net.minecraft.util.Mth"));

        @Override
        public Set<Target> targets() {
            return TARGETS;
        }

        @Override
        public TransformerVoteResult castVote(ITransformerVotingContext context) {
            return TransformerVoteResult.YES;
        }

        @Override
        public ClassNode transform(ClassNode node, ITransformerVotingContext context) {
            AOEarlyNodeWitness.observeAndTransform(
                    node,
                    "SERVICE_TRANSFORMER",
                    () -> PhysicalMathPatch.instrument(node, "SERVICE_TRANSFORMER"));
            return node;
        }
    }

    private static final class PhysicalServerTransformer implements ITransformer<ClassNode> {
        private static final Set<Target> TARGETS = Set.of(
                Target.targetClass("net.minecraft.server.MinecraftServer"));

        @Override
        public Set<Target> targets() {
            return TARGETS;
        }

        @Override
        public TransformerVoteResult castVote(ITransformerVotingContext context) {
            return TransformerVoteResult.YES;
        }

        @Override
        public ClassNode transform(ClassNode node, ITransformerVotingContext context) {
            AOEarlyNodeWitness.observeAndTransform(
                    node,
                    "SERVICE_TRANSFORMER",
                    () -> PhysicalTickPatch.instrument(node, "SERVICE_TRANSFORMER"));
            return node;
        }
    }

    private static final class PassiveDiscoveryTransformer implements ITransformer<ClassNode> {
        @Override
        public Set<Target> targets() {
            // Reads the discovery index each time modlauncher asks; an invalid or absent index
            // gives an empty set and prints no log line.
            var found = new HashSet<Target>();
            for (var name : AOServiceDiscoveryIndex.targets()) {
                found.add(Target.targetClass(name.replace('/', '.')));
            }
            if (!found.isEmpty()) {
                System.out.println("AO_MINIMAL phase=SERVICE_PASSIVE_TARGETS_REGISTERED count=" + found.size());
            }
            return Set.copyOf(found);
        }

        @Override
        public TransformerVoteResult castVote(ITransformerVotingContext context) {
            return TransformerVoteResult.YES;
        }

        @Override
        public ClassNode transform(ClassNode node, ITransformerVotingContext context) {
            // Hands the node straight to the scout rather than through observeAndTransform.
            AOCapabilityScout.observeService(node);
            return node;
        }
    }
}
