// Stand-in for the RevenueCat purchases SDK (billing, not rebuilt): it answers unpaid.
package com.revenuecat.purchases;

import java.util.List;

public class Offerings {
    private final Offering current;

    public Offerings(Offering current) {
        this.current = current;
    }

    public Offering getCurrent() {
        return current;
    }

    public static class Offering {
        private final List<Package> availablePackages;

        public Offering(List<Package> availablePackages) {
            this.availablePackages = availablePackages;
        }

        public List<Package> getAvailablePackages() {
            return availablePackages;
        }
    }
}
