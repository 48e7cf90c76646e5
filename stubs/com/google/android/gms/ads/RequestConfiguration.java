// Stand-in for the Google Mobile Ads SDK (not available here): there is never an ad; every load
// fails with "no fill", nothing is shown, rewarded or paid.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public static class Builder {
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
