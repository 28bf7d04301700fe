/*
 * Turns a list of store product details into rows, one TextView per product. A row is greyed out
 * and can't be chosen once BillingProvider says that product is owned. Ownership is read at every
 * getView and isEnabled call, so notifyDataSetChanged after a purchase refreshes the rows.
 */
package com.pelmerio.drawbricks.billing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Lists store products, one row each with its title and price.
 */
public class SkusAdapter extends BaseAdapter {
    private final BillingProvider billingProvider;
    private final List<SkuDetails> skuDetailsList;

    public SkusAdapter(BillingProvider billingProvider, List<SkuDetails> skuDetailsList) {
        this.billingProvider = billingProvider;
        this.skuDetailsList = skuDetailsList;
    }

    @Override
    public int getCount() {
        return skuDetailsList.size();
    }

    @Override
    public SkuDetails getItem(int position) {
        return skuDetailsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row only when it is a TextView. Otherwise a plain TextView is made
        // with the parent's context.
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        SkuDetails skuDetails = getItem(position);
        textView.setText(skuDetails.getTitle() + "  " + skuDetails.getPrice());
        textView.setEnabled(isEnabled(position));
        return textView;
    }

    /**
     * Products already bought can't be chosen again.
     */
    @Override
    public boolean isEnabled(int position) {
        return !isPurchased(getItem(position).getSku());
    }

    private boolean isPurchased(String sku) {
        // Any product other than the two known ids counts as never bought, so its row stays
        // enabled.
        switch (sku) {
            case "no_ads":
                return billingProvider.isNoAdsPurchased();
            case "premium_pack_1":
                return billingProvider.isPremiumPack1Purchased();
            default:
                return false;
        }
    }
}
