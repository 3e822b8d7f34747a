// Stand-in for the Play in-app billing helper's purchase (Purchase): only the fields the app reads.
package it.jalmerex.mbeans.util;

public class Purchase {
    private final String mSku;
    private final String mOrderId;
    private final String mToken;
    private final String mDeveloperPayload;

    /**
     * Unlike the billing helper's Purchase, built from purchase JSON and a signature, this one
     * takes the fields as given.
     */
    public Purchase(String sku, String orderId, String token, String developerPayload) {
        mSku = sku;
        mOrderId = orderId;
        mToken = token;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
