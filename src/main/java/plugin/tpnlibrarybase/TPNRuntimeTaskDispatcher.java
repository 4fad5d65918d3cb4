package plugin.tpnlibrarybase;

/**
 * Sends tasks to the game's runtime.
 */
public interface TPNRuntimeTaskDispatcher {
    void send(TPNRuntimeTask task);
}
