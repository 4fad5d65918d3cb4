package plugin.tpnlibrarybase;

/**
 * A task to run on the game's runtime.
 */
public interface TPNRuntimeTask {
}
