// Stand-in for Singular's SDK configuration: the app's API key and secret with the session timeout
// and the limit-data-sharing flag.
package com.singular.sdk;

public class SingularConfig {
    final String apiKey;
    final String secret;
    long sessionTimeoutInSec;
    boolean limitDataSharing;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withSessionTimeoutInSec(long seconds) {
        sessionTimeoutInSec = seconds;
        return this;
    }

    public SingularConfig withLimitDataSharing(boolean limit) {
        limitDataSharing = limit;
        return this;
    }

    @Override
    public String toString() {
        return "{apiKey=" + apiKey + ", sessionTimeoutInSec=" + sessionTimeoutInSec + ", limitDataSharing=" + limitDataSharing + "}";
    }
}
