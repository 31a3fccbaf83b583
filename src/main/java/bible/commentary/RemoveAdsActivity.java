/*
 * Builds a text-and-button screen and links it to the billing library's BillingProcessor, which
 * reports back through the four IBillingHandler callbacks. A tap on buy starts the purchase of
 * product_id when the billing service is reachable. A completed purchase sets "isPurchased" in
 * AppHelper's preferences, and a billing error or unavailable service shows purchase_unavailable.
 * onActivityResult must hand results to the processor so the purchase flow can finish, and
 * onDestroy releases the processor.
 */
package bible.commentary;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

/**
 * Offers the remove-ads product through the store's billing service. A purchase stores
 * "isPurchased"; where no store answers, the screen says so and nothing is stored.
 */
public class RemoveAdsActivity extends BaseActivity implements BillingProcessor.IBillingHandler {

    private BillingProcessor billingProcessor;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_ads);
        AppHelper.INSTANCE.setupWindow(this, getWindow());
        status = new TextView(this);
        status.setText(R.string.remove_ads_text);
        Button buy = new Button(this);
        buy.setText(R.string.buy);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(status);
        root.addView(buy);
        setContentView(root);
        // No licence key is made for this build.
        billingProcessor = new BillingProcessor(this, null, getString(R.string.merchant_id), this);
        buy.setOnClickListener(v -> {
            // The short-circuit skips purchase when the service is missing, and a false result
            // from purchase shows the same message.
            if (!BillingProcessor.isIabServiceAvailable(this) || !billingProcessor.purchase(this, getString(R.string.product_id))) {
                status.setText(R.string.purchase_unavailable);
            }
        });
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // apply stores the flag asynchronously, and the status text changes at once.
        AppHelper.INSTANCE.getPreferences(this).edit().putBoolean("isPurchased", true).apply();
        status.setText(R.string.purchase_ok);
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        status.setText(R.string.purchase_unavailable);
    }

    @Override
    public void onBillingInitialized() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that the processor does not claim go on to the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Released before super, so the billing connection ends with the screen.
        billingProcessor.release();
        super.onDestroy();
    }
}
