package plugin.tpnlibrarybase;

/**
 * The game's runtime, as handed to deprecated callbacks.
 */
public interface TPNRuntime {
}
