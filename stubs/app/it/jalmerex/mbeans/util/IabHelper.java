// Stand-in for the Play in-app billing helper (IabHelper). It answers as for an unpaid user:
// setup succeeds, the inventory holds no purchase, every purchase flow ends cancelled.
package it.jalmerex.mbeans.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAsyncInProgress = false;

    /** The key is not read: nothing here checks signatures. */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Setup always succeeds; the listener runs on the main looper, after the caller's method returns. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /** Answers with an empty inventory: no product is owned. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // No busy check here: the library's helper throws IllegalStateException when another async
        // operation is in progress.
        mAsyncInProgress = true;
        mHandler.post(new Runnable() {
            public void run() {
                mAsyncInProgress = false;
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    /** No purchase screen exists: the flow ends as cancelled by the user, without a purchase. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        mAsyncInProgress = true;
        mHandler.post(new Runnable() {
            public void run() {
                mAsyncInProgress = false;
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            }
        });
    }

    /** Consuming a purchase always succeeds. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mAsyncInProgress = true;
        mHandler.post(new Runnable() {
            public void run() {
                mAsyncInProgress = false;
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /** Nothing to release: no billing service is bound. */
    public void dispose() {
    }
}
