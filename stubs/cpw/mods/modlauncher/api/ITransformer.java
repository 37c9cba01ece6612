// Stand-in for ModLauncher's transformer type: only the members this mod and the stand-in Launcher use.
package cpw.mods.modlauncher.api;

import java.util.Set;

public interface ITransformer<T> {
    T transform(T input, ITransformerVotingContext context);

    TransformerVoteResult castVote(ITransformerVotingContext context);

    Set<Target> targets();

    /** A class to transform, by its dotted name; equal targets name the same class. */
    record Target(String className) {
        public static Target targetClass(String className) {
            return new Target(className);
        }
    }
}
