// Stand-in for the RevenueCat purchases SDK (billing, not rebuilt): it answers unpaid.
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {
    public static class Builder {
        public Builder(Context context, String apiKey) {
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration();
        }
    }
}
