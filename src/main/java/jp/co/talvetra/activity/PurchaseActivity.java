/*
 * Runs one in-app billing purchase for the SKU and key passed in the launching intent, and returns
 * the outcome to the caller through the activity result. onCreate builds an IabHelper and starts
 * setup. onIabSetupFinished then queries the inventory: an item already owned is consumed first
 * and setup is restarted with a fresh helper, otherwise action "buy" launches the purchase flow.
 * The flow's answer arrives in onActivityResult, which routes it to onIabPurchaseFinished. The
 * activity closes only after both the consume step and the result step have set their flags.
 */
package jp.co.talvetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

/**
 * アプリ内課金で購入を行う
 * ・起動時に自分の未消費アイテム在りなら購入せずに消費してから再度セットアップ
 * ・結果はintentにセットして返す
 */
public class PurchaseActivity extends Activity implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnIabSetupFinishedListener {

    /**
     * Created in onCreate and replaced after an owned item is consumed; disposeBillingHelper sets
     * it to null.
     */
    IabHelper mHelper;

    /**
     * Filled from the intent extras "key", "sku", "action" and "callback"; callback is copied into
     * every result intent so the caller can route the reply.
     */
    String base_64_key    = "";
    String sku = "";
    private Intent  ret_intent	= null;
    private String  callback	= "";
    String action = "";
    /**
     * Lets the anonymous listeners build a new helper and pass this activity back as the setup
     * listener.
     */
    Activity self = null;

    /**
     * Each flag is 0 or 1. The consume flag is set by a consume callback or by a failed purchase;
     * the result flag is set in onActivityResult.
     */
    int is_consume_done = 0;
    private int is_result_done = 0;

    static public int REQUEST_CODE = 29405;
    /**
     * Passed to launchPurchaseFlow and matched in onActivityResult to pick out the purchase reply.
     */
    private static int REQ_CODE = 1000; // 定数でも可

	private void disposeBillingHelper(){
		if (mHelper != null) {
			mHelper.dispose();
		}
		// Clearing the field is what lets onActivityResult detect that no helper is left.
		mHelper = null;
	}

    /**
     * Called from both the consume callback and onActivityResult, since either may finish last.
     * For example, consume completes with is_result_done 0, so the activity stays open;
     * onActivityResult then sets it to 1 and this call finishes.
     */
    final void doFinish(){
        if(is_consume_done == 1 && is_result_done == 1) {
            finish();
        } else {
            String mes = "not prepare to exit. is_consume_done is " + is_consume_done + " and is_result_done is " + is_result_done;
        }
    }

    /**
     * 戻ってきたら
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        String mes = getClass().getSimpleName() + ": onActivityResult- requestCode:" + requestCode;
        mes = getClass().getSimpleName() + ": onActivityResult- resultCode: " + resultCode;

        if (requestCode == REQ_CODE) {
            // With no helper, the receipt and signature are stored in default shared preferences
            // under "receipt" and "signature", and the activity closes without consuming. This
            // happens when onCreate skipped setup after a restore.
            if(mHelper == null){
                if(data != null) {
                    mes = "billingHelper is null. save receipt " + data.getStringExtra("INAPP_PURCHASE_DATA");
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    editor.putString("receipt", data.getStringExtra("INAPP_PURCHASE_DATA"));
                    editor.putString("signature", data.getStringExtra("INAPP_DATA_SIGNATURE"));
                    editor.commit();
                }
                finish();
            } else {
                // The helper passes the purchase on to onIabPurchaseFinished, which builds
                // ret_intent, so setResult must come after this call.
                mHelper.handleActivityResult(requestCode, resultCode, data);
                this.setResult(resultCode, ret_intent);
                is_result_done = 1;
                doFinish();
            }
        } 
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The marker written by onSaveInstanceState means this instance is being recreated, so no
        // helper is built and mHelper stays null.
        if(savedInstanceState != null && savedInstanceState.containsKey("ACTIVITY_CREATED") == true){
            String mes = getClass().getSimpleName() + ": App was destroyed before and restarting now. wait for user buying";
        }else {
        	// Stays the result unless onActivityResult replaces it.
        	this.setResult(RESULT_CANCELED); 
			Bundle  extras = getIntent().getExtras();
            // The intent must carry extras; getExtras returning null would throw here.
            action = extras.getString("action");
			base_64_key    = extras.getString("key");
			sku = extras.getString("sku");
			callback = extras.getString("callback");
            self = this;

			String str = "key: " + base_64_key;
			str = "sku: " + sku;
			str = "callback: " + callback;

			mHelper = new IabHelper(this, base_64_key);
			// Setup runs asynchronously and continues in onIabSetupFinished.
			mHelper.startSetup(this);
        }
    }

    @Override
    protected void onDestroy() {
		disposeBillingHelper();
        super.onDestroy();
    }

    protected void purchaseItem(){

        // The reply comes back through onActivityResult with REQ_CODE, and this activity receives
        // onIabPurchaseFinished.
        mHelper.launchPurchaseFlow(this, sku,
                REQ_CODE, this);
    }

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase){

        // A failed purchase returns only the callback. The consume flag is set because there is
        // nothing to consume, so the result step alone can close the activity.
        if (result.isFailure()) {
            ret_intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("callback", callback);
            ret_intent.putExtras(bundle);
            is_consume_done = 1;
            return;
        }

        // Consuming the item lets it be bought again; its callback marks the consume step done and
        // tries to finish.
        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                String mes = "consume finished. Is success? " + result.isSuccess();
                is_consume_done = 1;
                doFinish();
            }
        });

        // Result extras: "info" holds the purchase JSON, plus "signature" and "callback".
        ret_intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("info", purchase.getOriginalJson());
        bundle.putString("signature", purchase.getSignature());
        bundle.putString("callback", callback);
        ret_intent.putExtras(bundle);

        String mes = "order info: " + purchase.getOriginalJson();
	}


	@Override
	public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            String mes = "In-app Billing set up " + result;
        } else {
            String mes = "Problem setting up In-app Billing: " + result;
            // When setup fails, no query or purchase follows and the result stays RESULT_CANCELED.
            return;
        }

        mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    String mes = "Failed to query inventory: " + result;
                    return;
                }else{
                    boolean item_owned  = inv.hasPurchase(sku);
                    String mes = sku + " own status :" + item_owned;
                    // An owned item is consumed, then setup restarts with a new helper. The next
                    // inventory query no longer finds the item, so that pass reaches the purchase.
                    if(item_owned){
                        // consume item
                        mHelper.consumeAsync(inv.getPurchase(sku), new IabHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                String mes = "consume own item finished. Is success? " + result.isSuccess();
                                mHelper = new IabHelper(self, base_64_key);
                                mHelper.startSetup((IabHelper.OnIabSetupFinishedListener)self);
                            }
                        });
                    }else{
                        // With any other action, only the consume of an owned item is done.
                        if(action.equals("buy")) {
                            purchaseItem();
                        }
                    }
                }
            }

        });
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this marker to tell a recreation from a fresh start.
        outState.putInt("ACTIVITY_CREATED", 1);
    }
}
