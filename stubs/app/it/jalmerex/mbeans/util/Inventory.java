// Stand-in for the Play in-app billing helper's inventory (Inventory): the purchases owned.
// IabHelper always hands out an empty one; only a test fills one, with addPurchase.
package it.jalmerex.mbeans.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** For tests only: nothing in the app adds purchases. */
    public void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
