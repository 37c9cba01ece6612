// Stand-in for ModLauncher's launch plugin service type: only the members this mod overrides.
package cpw.mods.modlauncher.serviceapi;

import java.util.EnumSet;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public interface ILaunchPluginService {
    enum Phase { BEFORE, AFTER }

    String name();

    EnumSet<Phase> handlesClass(Type classType, boolean isEmpty);

    /** Returns 0 for no change; 256 means rewritten, with no maxs or frames to compute. */
    int processClassWithFlags(Phase phase, ClassNode classNode, Type classType, String reason);

    boolean processClass(Phase phase, ClassNode classNode, Type classType);
}
