// Stand-in for the RevenueCat purchases SDK (billing, not rebuilt): it answers unpaid.
package com.revenuecat.purchases.models;

public class StoreProduct {
    private final Price price;

    public StoreProduct(String formattedPrice) {
        price = new Price(formattedPrice);
    }

    public Price getPrice() {
        return price;
    }

    public static class Price {
        private final String formatted;

        Price(String formatted) {
            this.formatted = formatted;
        }

        public String getFormatted() {
            return formatted;
        }
    }
}
