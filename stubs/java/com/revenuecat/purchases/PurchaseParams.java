// Stand-in for the RevenueCat purchases SDK (billing, not rebuilt): it answers unpaid.
package com.revenuecat.purchases;

import android.app.Activity;

public class PurchaseParams {
    private final Package aPackage;

    private PurchaseParams(Package aPackage) {
        this.aPackage = aPackage;
    }

    public Package getPackage() {
        return aPackage;
    }

    public static class Builder {
        private final Package aPackage;

        public Builder(Activity activity, Package aPackage) {
            this.aPackage = aPackage;
        }

        public PurchaseParams build() {
            return new PurchaseParams(aPackage);
        }
    }
}
