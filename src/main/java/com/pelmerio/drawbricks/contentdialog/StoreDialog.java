/*
 * Shows the store's products in a list and starts a purchase when one is tapped. The constructor
 * keeps only the SkuDetails whose SKU appears in BillingConstants.skuList. The same filtered list
 * feeds the SkusAdapter and is indexed by the click position, so rows and purchases line up.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.widget.ListView;

import com.android.billingclient.api.SkuDetails;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.billing.SkusAdapter;

import java.util.List;

public class StoreDialog extends ContentDialog {

    /**
     * The activity is kept as a MainActivity to reach its billing manager and billingProvider.
     */
    private final MainActivity activity;
    private final List<SkuDetails> skuDetailsList;

    public StoreDialog(MainActivity activity, List<SkuDetails> skuDetailsList) {
        super(activity, R.layout.store_dialog);
        this.activity = activity;

        // The loop walks backward so that removing by index never shifts entries not yet checked.
        // It changes the caller's list in place.
        for (int i = skuDetailsList.size() - 1; i >= 0; i--) {
            SkuDetails skuDetails = skuDetailsList.get(i);
            if (!BillingConstants.skuList.contains(skuDetails.getSku())) {
                skuDetailsList.remove(i);
            }
        }

        this.skuDetailsList = skuDetailsList;
    }

    @Override
    public void create() {
        ListView listView = findViewById(R.id.ListView);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes the filtered list the adapter displays, so the tapped row's SKU
            // is the one purchased.
            activity.getBillingManager().initiatePurchaseFlow(skuDetailsList.get(position));
            dismiss();
        });
        listView.setAdapter(new SkusAdapter(activity.billingProvider, skuDetailsList));
    }
}
