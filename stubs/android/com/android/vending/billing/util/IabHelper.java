// Stand-in for the in-app billing helper library's IabHelper: there is no Google Play billing here.
// It answers unpaid: setup succeeds, the inventory holds nothing, and a purchase ends as not bought.
// Only a test's own call, setTestPurchase, makes the next purchase of that sku succeed; the bought
// purchase is then owned until consumeAsync consumes it. Nothing is sent anywhere.
// As with the store, a purchase flow ends in the activity's onActivityResult, whose
// handleActivityResult call reports to the listener.
package com.android.vending.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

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

	/** The purchase a test has made ready: the next purchase flow for its sku buys it. */
	private static Purchase testPurchase;
	/** Bought and not yet consumed, by sku. */
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

	private boolean setupDone;
	private boolean disposed;
	private int pendingRequestCode;
	private OnIabPurchaseFinishedListener pendingListener;

	/** The key would check the store's signatures; with no store here it is not used. */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: the next launchPurchaseFlow for p's sku delivers p as bought. null withdraws it. */
	public static synchronized void setTestPurchase(Purchase p) {
		testPurchase = p;
	}

	/** For tests only: forgets the ready purchase and every owned one. */
	public static synchronized void clearTestState() {
		testPurchase = null;
		owned.clear();
	}

	/**
	 * Reports at once and may be called again; the library's startSetup reports only after the
	 * billing service connects, and throws if already set up.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		setupDone = !disposed;
		if (listener != null) {
			listener.onIabSetupFinished(setupDone
					? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
					: new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Helper was disposed."));
		}
	}

	public void dispose() {
		disposed = true;
		setupDone = false;
		pendingListener = null;
	}

	/**
	 * Answers at once on the calling thread and reports a helper that is not set up as an error
	 * result; the library's helper runs the query on a background thread and throws
	 * IllegalStateException when not set up.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		if (!setupDone) {
			listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not set up."), null);
			return;
		}
		Inventory inv = new Inventory();
		synchronized (IabHelper.class) {
			for (Purchase p : owned.values()) {
				inv.addPurchase(p);
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	/**
	 * Ends through act's onActivityResult(requestCode, ...), which is to call handleActivityResult;
	 * that reports to listener. Without a ready test purchase for sku the result is not bought.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (!setupDone) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not set up."), null);
			return;
		}
		Intent data = new Intent();
		int resultCode = Activity.RESULT_CANCELED;
		synchronized (IabHelper.class) {
			if (owned.containsKey(sku)) {
				data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
			} else if (testPurchase != null && testPurchase.getSku().equals(sku)) {
				owned.put(sku, testPurchase);
				data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
				data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, testPurchase.getOriginalJson());
				data.putExtra(RESPONSE_INAPP_SIGNATURE, testPurchase.getSignature());
				testPurchase = null;
				resultCode = Activity.RESULT_OK;
			} else {
				data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
			}
		}
		pendingRequestCode = requestCode;
		pendingListener = listener;

		int flags = PendingIntent.FLAG_ONE_SHOT;
		if (Build.VERSION.SDK_INT >= 31) {
			flags |= PendingIntent.FLAG_MUTABLE;
		}
		PendingIntent result = act.createPendingResult(requestCode, new Intent(), flags);
		if (result != null) {
			try {
				result.send(act, resultCode, data);
				return;
			} catch (PendingIntent.CanceledException e) {
				// handed over below
			}
		}
		// The platform gave no pending result (as under Robolectric): hand it to the activity's
		// onActivityResult on the main thread.
		final Activity target = act;
		final int rq = requestCode;
		final int rc = resultCode;
		final Intent d = data;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliverResult(target, rq, rc, d);
			}
		});
	}

	private void deliverResult(Activity act, int requestCode, int resultCode, Intent data) {
		try {
			Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			m.setAccessible(true);
			m.invoke(act, requestCode, resultCode, data);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
		} catch (ReflectiveOperationException | RuntimeException e) {
			handleActivityResult(requestCode, resultCode, data);
		}
	}

	/** @return false when no purchase flow of requestCode is waiting. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (disposed || pendingListener == null || requestCode != pendingRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = pendingListener;
		pendingListener = null;

		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
				: data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			if (response == BILLING_RESPONSE_RESULT_OK) {
				response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			}
			listener.onIabPurchaseFinished(new IabResult(response, "Item not bought."), null);
			return true;
		}
		Purchase purchase;
		try {
			purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
					data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
		} catch (JSONException | NullPointerException e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data."), null);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/**
	 * Consumes at once on the calling thread and reports a failure result when not set up; the
	 * library's helper consumes on a background thread and throws when not set up.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean consumed = false;
		synchronized (IabHelper.class) {
			if (setupDone && purchase != null) {
				Purchase p = owned.get(purchase.getSku());
				if (p != null && p.getOriginalJson().equals(purchase.getOriginalJson())) {
					owned.remove(purchase.getSku());
					consumed = true;
				}
			}
		}
		if (listener != null) {
			listener.onConsumeFinished(purchase, consumed
					? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
					: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
		}
	}
}
