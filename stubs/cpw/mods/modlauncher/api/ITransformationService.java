// Stand-in for ModLauncher's transformation service type: only the members this mod overrides.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

public interface ITransformationService {
    String name();

    void initialize(IEnvironment environment);

    void onLoad(IEnvironment environment, Set<String> otherServices);

    @SuppressWarnings("rawtypes")
    List<ITransformer> transformers();
}
