// Stand-in for ModLauncher's vote result: this mod only ever votes YES.
package cpw.mods.modlauncher.api;

public enum TransformerVoteResult {
    YES
}
