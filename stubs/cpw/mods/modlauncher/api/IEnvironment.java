// Stand-in for ModLauncher's launch environment: this mod reads nothing from it.
package cpw.mods.modlauncher.api;

public interface IEnvironment {
}
