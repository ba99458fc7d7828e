// Stand-in for the RevenueCat purchases SDK (billing, not rebuilt): it answers unpaid.
package com.revenuecat.purchases;

import java.util.Map;

public class CustomerInfo {
    private final Map<String, EntitlementInfo> entitlements;

    public CustomerInfo(Map<String, EntitlementInfo> entitlements) {
        this.entitlements = entitlements;
    }

    public Map<String, EntitlementInfo> getEntitlements() {
        return entitlements;
    }

    public static class EntitlementInfo {
        private final boolean active;

        public EntitlementInfo(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }
    }
}
