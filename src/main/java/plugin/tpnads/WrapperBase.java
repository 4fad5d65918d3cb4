package plugin.tpnads;

import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

/**
 * One group of an ad network's Lua functions.
 */
public interface WrapperBase {
    /**
     * Appends this wrapper's functions to the network's module.
     */
    void addFunctions(ArrayList<NamedJavaFunction> functions);

    /**
     * Drops the Lua callbacks this wrapper holds.
     */
    void discardReferences();
}
