// Stand-in for Google Play licensing's LicenseChecker (a licence server): no licence server can
// be had, so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String publicKey) {
        this.policy = policy;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        policy.processServerResponse(Policy.NOT_LICENSED, null);
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
