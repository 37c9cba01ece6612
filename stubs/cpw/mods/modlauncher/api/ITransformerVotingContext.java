// Stand-in for ModLauncher's voting context: this mod's transformers read nothing from it.
package cpw.mods.modlauncher.api;

public interface ITransformerVotingContext {
}
