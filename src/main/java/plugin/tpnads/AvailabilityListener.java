package plugin.tpnads;

/**
 * errorType may be null; AdObjectStorage always passes null.
 */
public interface AvailabilityListener {
    void notifyAvailabilityChanged(String placementId, boolean isAvailable, String errorType);
}
