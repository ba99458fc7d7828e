// Stand-in for the RevenueCat purchases SDK (billing, not rebuilt): it answers unpaid. One offering with one
// package and its price; a purchase ends in onError; the customer has no "Premium" entitlement unless a test
// grants it with grantPremiumForTest.
package com.revenuecat.purchases;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.interfaces.SyncPurchasesCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Collections;

public class Purchases {
    private static Purchases sharedInstance;
    private static boolean premium;

    // for tests only: the store then reports the Premium entitlement as bought
    public static void grantPremiumForTest(boolean granted) {
        premium = granted;
    }

    public static Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) throw new IllegalStateException("Purchases.configure was not called");
        return sharedInstance;
    }

    private CustomerInfo customerInfo() {
        return new CustomerInfo(premium ? Collections.singletonMap("Premium", new CustomerInfo.EntitlementInfo(true))
                : Collections.emptyMap());
    }

    public void syncPurchases(SyncPurchasesCallback callback) {
        callback.onSuccess(customerInfo());
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        Package upgrade = new Package(new StoreProduct("$1.99"));
        callback.onReceived(new Offerings(new Offerings.Offering(Collections.singletonList(upgrade))));
    }

    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        if (premium) {
            callback.onCompleted(new StoreTransaction(), customerInfo());
        } else {
            callback.onError(new PurchasesError("The purchase could not be completed: no store is available.",
                    "billing stand-in"), false);
        }
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(customerInfo());
    }
}
