package com.android.vending.billing;

import android.os.Bundle;

/**
 * The store's in-app billing interface (API version 3), with the calls that StoreBilling makes.
 * The ids keep the store's transaction numbers: its first two calls are not used here.
 */
interface IInAppBillingService {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) = 2;

    Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) = 3;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) = 4;
}
