package plugin.tpnlibrarybase;

/**
 * A function of the game's runtime that Java calls with Java values.
 */
public interface Callback {
    void invokeWith(Object... args);

    void invokeWithLove(Object... args);

    void invokeWithArray(Object[] args);
}
