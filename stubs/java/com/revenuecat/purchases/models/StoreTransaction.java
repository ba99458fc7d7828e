// Stand-in for the RevenueCat purchases SDK (billing, not rebuilt): it answers unpaid.
package com.revenuecat.purchases.models;

public class StoreTransaction {
}
