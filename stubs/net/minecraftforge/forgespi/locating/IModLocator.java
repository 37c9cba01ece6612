// Stand-in for Forge's mod locator service type: only the members this mod overrides.
package net.minecraftforge.forgespi.locating;

import java.util.Map;

public interface IModLocator {
    String name();

    void initArguments(Map<String, ?> arguments);
}
