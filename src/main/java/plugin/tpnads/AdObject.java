package plugin.tpnads;

/**
 * A loaded ad, as AdObjectStorage keeps it.
 */
public interface AdObject {
}
