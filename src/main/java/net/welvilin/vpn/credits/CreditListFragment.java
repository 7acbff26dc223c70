/*
 * Shows a dialog listing the credit products passed in its arguments and reports the chosen
 * product's ProductDetails to the host, which must implement CreditProductSelectionListener or
 * onAttach throws. Cancelling, whether through the cancel button or by dismissal, flags the
 * application to refresh user info and finishes the host activity.
 */
package net.welvilin.vpn.credits;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;

import net.welvilin.vpn.MainApplication;
import net.welvilin.vpn.R;
import net.welvilin.vpn.utils.Dialogs;

public class CreditListFragment extends Dialogs.BaseFragment {

    /**
     * Argument key under which the caller must put a parcelable ArrayList of CreditProduct before
     * the dialog is created.
     */
    static final String CREDIT_PRODUCTS = "products";
    private CreditProductSelectionListener listener;
    private ArrayList<CreditProduct> creditProductList;

    interface CreditProductSelectionListener {
        void selectedCreditProduct(ProductDetails product);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof CreditProductSelectionListener)) {
            throw new IllegalArgumentException(
                    "Context does not implement CreditProductSelectionListener");
        }
        listener = (CreditProductSelectionListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Labels are built in list order, so the tapped index maps straight back to the same
        // CreditProduct. Each label reads as the app name string, a dash and the product's price.
        creditProductList = getArguments().getParcelableArrayList(CREDIT_PRODUCTS);
        // Generate display text
        String[] creditTexts = new String[creditProductList.size()];
        for (int i = 0; i < creditProductList.size(); i++) {
            CreditProduct creditProduct = creditProductList.get(i);
            String priceText = getString(R.string.app) + " - " + creditProduct.getPrice();
            creditTexts[i] = priceText;
        }
        return new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.buy_credits))
                .setItems(creditTexts, (dialog, which) -> {
                    ProductDetails product = creditProductList.get(which).getProductDetails();
                    listener.selectedCreditProduct(product);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> onCancel(dialog))
                .create();
    }

    public void setRefreshUserinfo(boolean refreshUserinfo) {
        // Requires the fragment to still be attached, since getActivity supplies the application.
        MainApplication application = (MainApplication) getActivity().getApplication();
        if (application != null) {
            application.setRefreshUserinfo(refreshUserinfo);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back to the last activity
        setRefreshUserinfo(true);
        getActivity().finish();
    }
}
