/*
 * Lets a user whose username arrives in the launching intent buy consumable credit products
 * through Play Billing. Creation checks the username and connects the billing client, then owned
 * in-app purchases are queried. Each purchased item is posted from a worker thread to a server
 * and, after a 200 status, consumed locally. A one-second polling runnable waits until every
 * consume thread is no longer alive, then, unless one failed, loads product details and shows them
 * sorted in a selection fragment. A pick launches the billing flow, whose result re-enters the
 * same consume path through onPurchasesUpdated.
 */
package net.welvilin.vpn.credits;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.welvilin.vpn.MainApplication;
import net.welvilin.vpn.R;
import net.welvilin.vpn.api.WelvilinAPIResp;
import net.welvilin.vpn.main.MainFirewallBypass;
import net.welvilin.vpn.main.MainLogger;
import net.welvilin.vpn.util.EdgeToEdgeHelper;
import net.welvilin.vpn.utils.BundleBuilder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The activity itself is the billing client's purchase listener, the product-details callback and
 * the fragment's selection callback, so these three entry points all run against the same fields
 * below.
 */
public class CreditActivity extends AppCompatActivity implements PurchasesUpdatedListener,
        ProductDetailsResponseListener, CreditListFragment.CreditProductSelectionListener {

    /**
     * Caps the ERROR retries in onPurchasesUpdated; with the counter starting at 0, retries happen
     * at counts 0, 1 and 2, so the fourth consecutive ERROR shows the failure message.
     */
    private static final int MAX_PURCHASE_UPDATE_RETRY = 3;
    /**
     * Same cap for queryPurchases: three delayed retries follow the first ERROR, and only a
     * further ERROR reaches the user; an OK result resets the count.
     */
    private static final int MAX_QUERY_PURCHASES_RETRY = 3;

    static final String PRODUCT_MCVUSD0499 = "mcvusd0499";
    static final String PRODUCT_MCVUSD0999 = "mcvusd0999";
    static final String PRODUCT_MCVUSD2999 = "mcvusd2999";
    static final String PRODUCT_MCVUSD1999 = "mcvusd1999";
    static final String PRODUCT_MCVUSD4999 = "mcvusd4999";
    static final String PRODUCT_MCVUSD9999 = "mcvusd9999";

    /**
     * Every id here is sent in one product-details query; display order comes from sorting
     * CreditProduct objects, not from this array's order.
     */
    public static final String[] ALL_PRODUCTS = {
            PRODUCT_MCVUSD0499, PRODUCT_MCVUSD0999, PRODUCT_MCVUSD1999,
            PRODUCT_MCVUSD2999, PRODUCT_MCVUSD4999, PRODUCT_MCVUSD9999
    };

    /**
     * Rebuilt by connectPlayStoreBilling and set to null when the service disconnects; every
     * method that needs it checks for null and gives up, and nothing here reconnects afterwards.
     */
    private BillingClient billingClient;
    /**
     * Each started consume thread is appended and none is removed here, so queryPurchasesCheck
     * inspects all of them, and finished ones simply count as done.
     */
    private ArrayList<Thread> mThreads = new ArrayList<>();
    // Dialog-related variables
    private ProgressDialog mBuyPendingPaymentsDialog;
    /**
     * Holds only the most recently shown verification dialog, since each consume thread's call to
     * enableBuyVerifyDialog replaces it.
     */
    private ProgressDialog mBuyVerifyDialog;

    /**
     * Set once state is saved so onProductDetailsResponse stops showing the fragment; committing a
     * fragment after onSaveInstanceState throws IllegalStateException.
     */
    private boolean stateSaved;
    /**
     * Starts true and is set false by any consume thread that throws; nothing here sets it back,
     * so one failure keeps product loading skipped for the rest of this activity instance.
     */
    private boolean mBuyPendingPaymentsSuccess = true;
    /**
     * One-shot guard: true means the pending-payments dialog has not yet been shown for this
     * instance.
     */
    private boolean mBuyPendingPaymentsDialogShow = true;
    private int mPurchaseUpdateRetryCount = 0;
    private int mQueryPurchasesRetryCount = 0;
    private MainFirewallBypass mFirewallBypass;
    private MainLogger mLogger;
    /**
     * Both collaborators come from singletons and are used from the UI thread, billing callbacks
     * and worker threads alike.
     */
    public CreditActivity() {
        mFirewallBypass = MainFirewallBypass.getInstance();
        mLogger = MainLogger.getInstance();
    }

    /**
     * Polls every second until all consume threads have ended. Example: two threads, one still
     * alive at the first run, so it reposts itself; at the next run both are dead, the pending
     * dialog closes and products are queried. With an empty list the loop sets nothing, so
     * products load on the first run.
     */
    final Runnable queryPurchasesCheck = new Runnable() {
        public void run() {
            // An AtomicBoolean is used because the forEach lambda cannot assign a captured local
            // variable.
            AtomicBoolean threadsFinished = new AtomicBoolean(true);

            // 쓰레드가 끝났는지 체크
            mThreads.forEach((value) -> {
                mLogger.d("Credit Activity: Checking thread status - alive: " + value.isAlive());
                if(value.isAlive()) {
                    threadsFinished.set(false);
                }
            });

            if (threadsFinished.get()) {
                mLogger.d("Credit Activity: All purchase processing threads completed");
                disableBuyPendingPaymentsDialog();

                // Products are offered only when no consume thread has failed, so the user is not
                // invited to buy again while an earlier purchase stays unverified.
                if (mBuyPendingPaymentsSuccess) {
                    mLogger.d("Credit Activity: Purchase processing successful, querying available products");
                    queryAvailableCreditProducts();
                } else {
                    mLogger.w("Credit Activity: MUDEXP_00390: Purchase processing failed, skipping product query");
                }
            } else {
                mLogger.d("Credit Activity: Purchase processing still in progress, checking again in 1 second");
                // The Handler binds to the current thread's looper; the first post comes from
                // runOnUiThread, so every repeat also runs on the main thread.
                new Handler().postDelayed(queryPurchasesCheck, 1000);
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    /**
     * The guard flag is flipped before posting to the UI thread, so a second call, for example
     * after the billing client reconnects, shows no second dialog.
     */
    private void enableBuyPendingPaymentsDiaglog() {
        if(!mBuyPendingPaymentsDialogShow) {
            mLogger.d("Credit Activity: Pending payments dialog already shown, skipping");
            return;
        }

        mBuyPendingPaymentsDialogShow = false;
        mLogger.d("Credit Activity: Enabling pending payments dialog");
        runOnUiThread(() -> {
            if(!isFinishing()) {
                try {
                    // The last argument makes the dialog indeterminate; BadTokenException is
                    // caught because showing fails when the activity window is no longer attached.
                    mBuyPendingPaymentsDialog = ProgressDialog.show(
                            CreditActivity.this,
                            getString(R.string.buy_dialog_title),
                            getString(R.string.buy_pending_dialog_msg),
                            true);
                    // Lets the user dismiss the waiting dialog; the code does not depend on it
                    // staying open, as disableBuyPendingPaymentsDialog checks isShowing first.
                    mBuyPendingPaymentsDialog.setCanceledOnTouchOutside(true);
                    mLogger.d("Credit Activity: Pending payments dialog displayed");
                } catch (WindowManager.BadTokenException e) {
                    mLogger.w("Credit Activity: MUDEXP_00384: Failed to show pending payments dialog: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Called when polling finds all threads done and when a consume thread fails; the reference is
     * cleared so a later call finds nothing to dismiss.
     */
    private void disableBuyPendingPaymentsDialog() {
        mLogger.d("Credit Activity: Disabling pending payments dialog");
        runOnUiThread(() -> {
            if(!isFinishing()) {
                try {
                    if ((mBuyPendingPaymentsDialog != null) && mBuyPendingPaymentsDialog.isShowing()) {
                        mBuyPendingPaymentsDialog.dismiss();
                        mLogger.d("Credit Activity: Pending payments dialog dismissed");
                    }
                    mBuyPendingPaymentsDialog = null;
                } catch(Exception e) {
                    mLogger.w("Credit Activity: MUDEXP_00385: Error dismissing pending payments dialog: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Called at the start of every consume thread; the work is posted to the UI thread because
     * dialogs cannot be created from the worker.
     */
    private void enableBuyVerifyDialog() {
        mLogger.d("Credit Activity: Enabling purchase verification dialog");
        runOnUiThread(() -> {
            if(!isFinishing()) {
                try {
                    mBuyVerifyDialog = ProgressDialog.show(
                            CreditActivity.this,
                            getString(R.string.buy_dialog_title),
                            getString(R.string.buy_dialog_msg),
                            true);
                    mLogger.d("Credit Activity: Purchase verification dialog displayed");
                } catch (WindowManager.BadTokenException e) {
                    mLogger.w("Credit Activity: MUDEXP_00386: Failed to show verification dialog: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Called from the consume listener on every outcome and from the failure path; unlike the
     * pending-dialog version it leaves the field set.
     */
    private void disableBuyVerifyDialog() {
        mLogger.d("Credit Activity: Disabling purchase verification dialog");
        runOnUiThread(() -> {
            if(!isFinishing()) {
                try {
                    if ((mBuyVerifyDialog != null) && mBuyVerifyDialog.isShowing()) {
                        mBuyVerifyDialog.dismiss();
                        mLogger.d("Credit Activity: Purchase verification dialog dismissed");
                    }
                } catch(Exception e) {
                    mLogger.w("Credit Activity: MUDEXP_00387: Error dismissing verification dialog: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The username extra is keyed by the package name plus ".USERNAME". Null or empty text shows a
     * toast and finishes; finish() only schedules closing, so onCreate still goes on to connect
     * billing.
     */
    private void checkMandatoryThings() {
        String username = getIntent().getStringExtra(getPackageName() + ".USERNAME");
        mLogger.d("Credit Activity: Checking mandatory requirements - username: " + (username != null ? "[provided]" : "[null]"));

        if((username == null) || (username.length() <= 0)) {
            mLogger.w("Credit Activity: MUDEXP_00388: Missing username, finishing activity");
            Toast.makeText(this, getString(R.string.credits_buy_no_username), Toast.LENGTH_LONG).show();
            finish();
        } else {
            mLogger.d("Credit Activity: Mandatory requirements check passed");
        }
    }

    /**
     * The username is checked again on every resume, not only at creation.
     */
    @Override
    public void onResume() {
        super.onResume();

        mLogger.d("Credit Activity: Activity resumed, checking mandatory requirements");
        checkMandatoryThings();
    }

    /**
     * Reuses a ready client; otherwise builds a new one with this activity as purchase listener
     * and pending purchases enabled for one-time products, which the billing library requires.
     * Successful setup shows the pending dialog and starts queryPurchases.
     */
    private void connectPlayStoreBilling() {
        mLogger.d("Credit Activity: Starting Play Store billing connection");

        if(billingClient != null && billingClient.isReady()) {
            mLogger.d("Credit Activity: Billing client already connected and ready");
            return;
        }
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build()
                )
                .build();
        mLogger.d("Credit Activity: Billing client created, attempting connection");

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mLogger.d("Credit Activity: Billing setup completed with response code: " + billingResult.getResponseCode() +
                        " (thread: " + Thread.currentThread().getName() + ")");
                // A failed setup only toasts and logs; no purchase query or product list follows,
                // so the screen stays empty.
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    mLogger.w("Credit Activity: MUDEXP_00389: Billing setup failed with code: " + billingResult.getResponseCode());
                    Toast.makeText(CreditActivity.this, getString(R.string.credits_buy_client_error), Toast.LENGTH_LONG).show();
                    mLogger.w("MUDEXP_00113: Problem setting up in-app billing: " + billingResult);
                    return;
                }
                mLogger.d("Credit Activity: Billing setup successful, enabling pending payments dialog");
                enableBuyPendingPaymentsDiaglog();
                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                mLogger.d("Credit Activity: Billing service disconnected, clearing client reference");
                // Clearing the reference makes the later guards stop early instead of calling a
                // disconnected client.
                billingClient = null;
            }
        });
    }

    /**
     * Edge-to-edge is enabled before anything else, then the username is checked and billing is
     * connected; insets are applied to the content root so content clears the navigation bar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdgeHelper.enableEdgeToEdge(CreditActivity.this);

        mLogger.d("Credit Activity: Activity created, initializing billing system");
        checkMandatoryThings();
        connectPlayStoreBilling();

        // Apply window insets to handle NavigationBar under EdgeToEdge
        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            EdgeToEdgeHelper.applyWindowInsets(rootView);
        }
    }

    /**
     * Asks for owned in-app purchases asynchronously. On OK each one goes to consumePurchase and
     * the polling check is scheduled; other codes become a toast text prefixed with its code, and
     * ERROR is retried after three seconds up to the cap.
     */
    private void queryPurchases() {
        mLogger.d("Credit Activity: Starting purchase query");
        if(billingClient == null) {
            mLogger.w("Credit Activity: Cannot query purchases - billing client is null");
            return;
        }
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            mLogger.d("Credit Activity: Purchase query completed - response code: " + billingResult.getResponseCode() + 
                    ", purchases count: " + (purchases != null ? purchases.size() : 0));

            String errorMessage = "";
            switch(billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    // Reset retry count on success
                    mQueryPurchasesRetryCount = 0;

                    mLogger.d("Credit Activity: Processing " + (purchases != null ? purchases.size() : 0) + " purchases");
                    // Purchases still marked owned here are ones not yet consumed, so they are
                    // sent to the server again before new products are offered.
                    for(Purchase purchase : purchases) {
                        mLogger.d("Credit Activity: Processing purchase: " + purchase.getProducts());
                        consumePurchase(purchase);
                    }
                    // runOnUiThread ties the new Handler to the main looper; a Handler created
                    // without a looper argument needs one on the current thread.
                    runOnUiThread(() -> {
                        new Handler().postDelayed(queryPurchasesCheck, 1000);
                    });
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    mLogger.w("Credit Activity: MUDEXP_00393: Purchase query failed - user canceled");
                    errorMessage = "MUDEXP_00353:" + getString(R.string.credits_failure_message,
                            getString(R.string.credits_error_canceled));
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    mLogger.w("Credit Activity: MUDEXP_00391: Purchase query failed - item unavailable");
                    errorMessage = "MUDEXP_00351:" + getString(R.string.credits_failure_message,
                            getString(R.string.credits_error_unavailable));
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    mLogger.w("Credit Activity: MUDEXP_00392: Purchase query failed - item already owned");
                    errorMessage = "MUDEXP_00352:" + getString(R.string.credits_failure_message,
                            getString(R.string.credits_error_already_owned));
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    mLogger.w("Credit Activity: MUDEXP_00414: Purchase query failed - billing unavailable");
                    errorMessage = "MUDEXP_00415:" + getString(R.string.credits_failure_message,
                            getString(R.string.credits_error_billing_unavailable));
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    mLogger.w("Credit Activity: MUDEXP_00416: Purchase query failed with ERROR - debugMessage: " + 
                            billingResult.getDebugMessage() + ", responseCode: " + billingResult.getResponseCode() + 
                            ", retryCount: " + mQueryPurchasesRetryCount);

                    // Retry logic for ERROR responses
                    if (mQueryPurchasesRetryCount < MAX_QUERY_PURCHASES_RETRY) {
                        mQueryPurchasesRetryCount++;
                        mLogger.d("Credit Activity: Retrying purchase query in 3 seconds (attempt " + 
                                mQueryPurchasesRetryCount + "/" + MAX_QUERY_PURCHASES_RETRY + ")");
                        
                        new Handler().postDelayed(() -> {
                            // The retry is dropped if the activity is closing or the client
                            // disconnected in the meantime.
                            if (!isFinishing() && billingClient != null && billingClient.isReady()) {
                                queryPurchases();
                            }
                        }, 3000);
                        
                        // Don't show error to user while retrying
                        errorMessage = "";
                    } else {
                        mLogger.w("Credit Activity: MUDEXP_00417: Max retry attempts reached for purchase query");
                        errorMessage = "MUDEXP_00418:" + getString(R.string.credits_failure_message,
                                "Network or temporary service error. Please try again later.");
                    }
                    break;
                default:
                    mLogger.w("Credit Activity: MUDEXP_00394: Purchase query failed with unspecified error: " + 
                            billingResult.getResponseCode());
                    errorMessage = "MUDEXP_00354:" + getString(R.string.credits_failure_message,
                            getString(R.string.credits_unspecified_error, billingResult.getResponseCode()));
            }
            // An empty message, as set by the OK case and while retrying, suppresses the toast.
            if(errorMessage != "") {
                Toast.makeText(CreditActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                mLogger.w("Credit Activity: MUDEXP_00395: Displaying error message to user: " + errorMessage);
            }
        });
    }

    /**
     * Builds one INAPP product entry per id in ALL_PRODUCTS; the answer arrives in
     * onProductDetailsResponse because this activity is passed as the listener.
     */
    private void queryAvailableCreditProducts() {
        mLogger.d("Credit Activity: Starting query for available credit products");
        if(billingClient == null) {
            mLogger.w("Credit Activity: MUDEXP_00396: Cannot query products - billing client is null");
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : ALL_PRODUCTS) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            );
        }
        mLogger.d("Credit Activity: Querying " + products.size() + " credit products: " + Arrays.toString(ALL_PRODUCTS));

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                CreditActivity.this);

    }

    /**
     * A non-OK response is only logged, so the user sees no product list and no message.
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
        List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
        mLogger.d("Credit Activity: Product details response received - result code: " + billingResult.getResponseCode() + 
                ", products count: " + (productDetailsList != null ? productDetailsList.size() : 0));
        
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mLogger.w("MUDEXP_00114: failed to query inventory: " + billingResult);
            return;
        }

        // The list is shown only while the activity is live and its state is unsaved, for the
        // reason given at stateSaved.
        if(!isFinishing() && !stateSaved) {
            List<ProductDetails> filteredProductDetails = new ArrayList<>();
            for (ProductDetails details : productDetailsList) {
                // Every id in ALL_PRODUCTS shares this prefix, so the filter keeps all queried
                // products and drops only other ids.
                if (details.getProductId().startsWith("mcvusd")) {
                    mLogger.d("Credit Activity: Adding product to filtered list: " + details.getProductId());
                    filteredProductDetails.add(details);
                } else {
                    mLogger.d("Credit Activity: Skipping non-credit product: " + details.getProductId());
                }
            }
            mLogger.d("Credit Activity: Showing " + filteredProductDetails.size() + " filtered credit products");
            showSelectDialog(filteredProductDetails);
        } else {
            mLogger.w("MUDEXP_00115: activity no longer active");
        }
    }

    /**
     * 신용을 구입하기 위한 Dialog 생성
     */
    private void showSelectDialog(List<ProductDetails> productDetailsList) {
        mLogger.d("Credit Activity: Preparing to show product selection dialog");
        if(billingClient == null) {
            mLogger.w("Credit Activity: MUDEXP_00397: Cannot show dialog - billing client is null");
            return;
        }
        ArrayList<CreditProduct> items = new ArrayList<>(productDetailsList.size());
        for(ProductDetails productDetails : productDetailsList){
            mLogger.d("Credit Activity: Creating credit product for: " + productDetails.getProductId());
            items.add(new CreditProduct(productDetails));
        }

        Collections.sort(items);

        mLogger.d("Credit Activity: Displaying credit selection dialog with " + items.size() + " products");
        
        // Create and show the selection fragment
        CreditListFragment dialogFragment = new CreditListFragment();
        Bundle args = new BundleBuilder()
                .putParcelableArrayList(CreditListFragment.CREDIT_PRODUCTS, items)
                .build();
        dialogFragment.setArguments(args);
        // A null tag means the fragment manager cannot look this fragment up by tag later.
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Receives the outcome of launchBillingFlow. On OK each returned purchase goes to
     * consumePurchase; other codes build a toast text without a code prefix. No polling check is
     * scheduled here, so the product list is not reopened on success.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Reset retry count on success
            mPurchaseUpdateRetryCount = 0;
            mLogger.d("Credit Activity: Purchase update successful - purchases count: " + 
                    (purchases != null ? purchases.size() : 0));
        } else {
            mLogger.w("MUDEXP_00350: onPurchasesUpdated(" + billingResult.getResponseCode() + ", " + purchases
                    + "), debugMessage: " + billingResult.getDebugMessage());
        }
        String errorMessage = "";
        switch(billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    mLogger.d("Credit Activity: Processing " + purchases.size() + " updated purchases");
                    for(Purchase purchase : purchases){
                        mLogger.d("Credit Activity: Processing updated purchase: " + purchase.getProducts());
                        consumePurchase(purchase);
                    }
                } else {
                    mLogger.d("Credit Activity: Purchase update successful but no purchases returned");
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                mLogger.w("Credit Activity: MUDEXP_00400: Purchase update failed - user canceled");
                errorMessage = getString(R.string.credits_failure_message,
                        getString(R.string.credits_error_canceled));
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                mLogger.w("Credit Activity: MUDEXP_00398: Purchase update failed - item unavailable");
                errorMessage = getString(R.string.credits_failure_message,
                        getString(R.string.credits_error_unavailable));
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                mLogger.w("Credit Activity: MUDEXP_00399: Purchase update failed - item already owned");
                errorMessage = getString(R.string.credits_failure_message,
                        getString(R.string.credits_error_already_owned));
                break;
            case BillingClient.BillingResponseCode.ERROR:
                mLogger.w("Credit Activity: MUDEXP_00419: Purchase update failed with ERROR - debugMessage: " + 
                        billingResult.getDebugMessage() + ", responseCode: " + billingResult.getResponseCode() + 
                        ", retryCount: " + mPurchaseUpdateRetryCount);

                // Retry logic for ERROR responses
                if (mPurchaseUpdateRetryCount < MAX_PURCHASE_UPDATE_RETRY) {
                    mPurchaseUpdateRetryCount++;
                    mLogger.d("Credit Activity: Retrying purchase query in 2 seconds (attempt " + 
                            mPurchaseUpdateRetryCount + "/" + MAX_PURCHASE_UPDATE_RETRY + ")");

                    new Handler().postDelayed(() -> {
                        if (!isFinishing() && billingClient != null && billingClient.isReady()) {
                            queryPurchases();
                        }
                    }, 2000);

                    // Don't show error to user while retrying
                    errorMessage = "";
                } else {
                    mLogger.w("Credit Activity: MUDEXP_00420: Max retry attempts reached for purchase update");
                    errorMessage = getString(R.string.credits_failure_message,
                            "Network or temporary service error. Please try again later.");
                }
                break;
            default:
                mLogger.w("Credit Activity: MUDEXP_00401: Purchase update failed with code: " + billingResult.getResponseCode());
                errorMessage = getString(R.string.credits_failure_message,
                        getString(R.string.credits_unspecified_error, billingResult.getResponseCode()));
                break;
        }

        if(errorMessage != "") {
            Toast.makeText(CreditActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            mLogger.w("Credit Activity: MUDEXP_00402: Displaying purchase error to user: " + errorMessage);
        }
    }
    
    /**
     * The username is read again from the intent. PURCHASED items with a client get a consume
     * thread; PENDING items only get a waiting toast and stay unconsumed until a later query sees
     * them as purchased.
     */
    private void consumePurchase(final Purchase purchase) {
        String username = getIntent().getStringExtra(getPackageName() + ".USERNAME");
        String orderId = purchase.getOrderId();
        mLogger.d("Credit Activity: Attempting to consume purchase - product: " + purchase.getProducts() + 
                ", state: " + purchase.getPurchaseState() + ", orderId: " + orderId + 
                ", user: " + username);

        if((purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) &&
                (billingClient != null)) {
            // The network call blocks, so it runs on its own thread; the thread is recorded so
            // queryPurchasesCheck can wait for it.
            Thread thread = new Thread(() -> consumePurchaseThread(purchase, username));
            thread.start();
            mThreads.add(thread);
            mLogger.d("Credit Activity: Started purchase consumption thread, total threads: " + mThreads.size());
        } else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            mLogger.d("Credit Activity: Purchase is in PENDING state, showing user notification");
            toastOnUiThread(getString(R.string.credits_payment_pending_wait));
            return;
        } else if((purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) &&
                (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING)) {
            mLogger.w("Credit Activity: MUDEXP_00403: Skipping purchase consumption - not in PURCHASED or PENDING state: " + 
                    purchase.getPurchaseState());
        }
        // Also reached after a PURCHASED item when the client is null, which is why no thread was
        // started for it.
        if (billingClient == null) {
            mLogger.w("Credit Activity: MUDEXP_00404: Skipping purchase consumption - billing client is null");
        }
    }

    /**
     * Credit 구입 후 refresh_userinfo flag을 변경하기 위한 method
     */
    public void setRefreshUserinfo(boolean bRefresh) {
        // The cast assumes the application class is MainApplication; any other class makes it
        // throw ClassCastException.
        MainApplication app = (MainApplication)getApplication();
        if(app != null){
            mLogger.d("Credit Activity: Setting refresh userinfo flag to: " + bRefresh);
            app.setRefreshUserinfo(bRefresh);
        } else {
            mLogger.w("Credit Activity: MUDEXP_00405: Cannot set refresh userinfo flag - application is null");
        }
    }

    /**
     * Purchase 이후 credit을 충전하기 위한 method
     */
    private void handleAfterSuccessfulPayment() {
        mLogger.d("Credit Activity: Handling post-payment actions");
        setRefreshUserinfo(true);
    }

    /**
     * Purchase된 credit을 server에 전송하여 credit을 충전하고 local 장비에서
     * consume 하는 method
     */
    private void consumePurchaseThread(Purchase purchase, String username) {
        String orderId = purchase.getOrderId();
        mLogger.d("Credit Activity: Starting purchase consumption thread for product: " + purchase.getProducts() + 
                ", orderId: " + orderId + ", user: " + username);
        Gson gson = new Gson();
        // A new client is built per thread; nothing is shared with other consume threads.
        OkHttpClient mClient = new OkHttpClient();

        try {
            enableBuyVerifyDialog();

            JSONObject json = new JSONObject(purchase.getOriginalJson());
            // put replaces any existing "username" key, so the server sees the intent's value.
            json.put("username", username);
            mLogger.d("Credit Activity: Sending purchase verification request to server");
            RequestBody body = RequestBody.create(json.toString(),
                    MediaType.parse("application/json"));
            Request request = new Request.Builder()
                    .url(mFirewallBypass.U("https://credits.vpnvendor.example/api/android/inapp_purchase_v2"))
                    .post(body)
                    .build();
            // execute() blocks this worker thread until the response or an IOException arrives.
            Response response = mClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                // A non-2xx HTTP code is turned into an IOException so it shares the catch block's
                // failure handling.
                throw new IOException("Unexpected code " + response);
            } else {
                String bodyStr = response.body().string();
                mLogger.d("Credit Activity: Received server response: " + bodyStr);
                WelvilinAPIResp mresp = gson.fromJson(bodyStr, WelvilinAPIResp.class);
                // This is the application status inside the JSON body, checked separately from the
                // HTTP code; anything but 200 is also thrown as a failure.
                if (mresp.status == 200) {
                    mLogger.d("Credit Activity: Server verification successful, consuming purchase locally");
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                    // Consuming is what lets the same consumable product be bought again; a
                    // consume ERROR is only logged, and the verify dialog closes on every outcome.
                    ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
                        mLogger.d("Credit Activity: Purchase consumption completed with response code: " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mLogger.d("Credit Activity: Purchase consumption successful, credits should be added");
                            toastOnUiThread(getString(R.string.credits_buy_thankyou));
                            handleAfterSuccessfulPayment();
                        } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                            mLogger.w("Credit Activity: MUDEXP_00406: Purchase consumption failed with error status. Already consumed?");
                        } else {
                            mLogger.w("Credit Activity: MUDEXP_00407: Purchase consumption failed with code: " + billingResult.getResponseCode());
                        }

                        disableBuyVerifyDialog();
                    };
                    if (billingClient != null) {
                        billingClient.consumeAsync(consumeParams, listener);
                    } else {
                        mLogger.w("Credit Activity: MUDEXP_00408: Cannot consume purchase - billing client is null");
                    }
                } else {
                    throw new IOException("Unexpected status " + mresp.status + " " + mresp.error);
                }
            }
        } catch (Exception e) {
            mLogger.e("MUDEXP_00116: Failed to consume.", e);
            // Tells queryPurchasesCheck to skip the product list, so the user is not offered new
            // purchases while this one is unverified.
            mBuyPendingPaymentsSuccess = false;

            disableBuyVerifyDialog();
            disableBuyPendingPaymentsDialog();

            alertOnUiThread(e.toString());
        }
    }

    /**
     * Can be called from worker threads or billing callbacks because the toast is posted to the UI
     * thread and dropped if the activity is closing.
     */
    void toastOnUiThread(String str) {
        mLogger.d("Credit Activity: Showing toast message: " + str);
        runOnUiThread(() -> {
            if(isFinishing()) {
                return;
            }
            Toast.makeText(CreditActivity.this, str, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Posts an alert showing the given text to the UI thread; the OK button has no listener, so it
     * only closes the dialog, and show errors are logged instead of thrown.
     */
    void alertOnUiThread(String str) {
        mLogger.w("Credit Activity: MUDEXP_00409: Showing alert dialog with message: " + str);
        runOnUiThread(() -> {
            if(isFinishing()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.try_again_after_secs));
            builder.setMessage(str);
            builder.setNeutralButton("OK", null);
            mLogger.d("Showing alert dialog: " + str);
            try {
                builder.create().show();
            } catch (Exception e) {
                mLogger.e("MUDEXP_00178: Failed to show alert dialog.", e);
            }
        });
    }

    /**
     * Called by CreditListFragment with the chosen product. A null product gets a message, while a
     * null client returns silently. The returned result only reports whether the flow started; the
     * purchase outcome arrives later in onPurchasesUpdated.
     */
    @Override
    public void selectedCreditProduct(ProductDetails productDetails) {

        if (productDetails == null) {
            mLogger.w("Credit Activity: MUDEXP_00421: Cannot proceed with purchase - ProductDetails is null (likely restored from Parcel)");
            Toast.makeText(CreditActivity.this, 
                getString(R.string.credits_failure_message,
                    "Product information unavailable. Please refresh and try again."),
                Toast.LENGTH_LONG).show();
            return;
        }

        mLogger.d("Credit Activity: User selected credit product: " + productDetails.getProductId());
        
        if(billingClient == null) {
            mLogger.w("Credit Activity: MUDEXP_00410: Cannot launch billing flow - billing client is null");
            return;
        }
        
        // Builds a one-entry list because exactly one product is bought per flow.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        mLogger.d("Credit Activity: Launching billing flow for product: " + productDetails.getProductId());
        // Needs this activity so the billing flow can open its own screen on top of it.
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
        mLogger.d("Credit Activity: Billing flow launch result: " + billingResult.getResponseCode());

    }

}
