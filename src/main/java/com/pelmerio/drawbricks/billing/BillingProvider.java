/*
 * Both flags are volatile, so a value written on a store callback thread is seen by the thread
 * that reads it. Each setter replaces its flag outright.
 */
package com.pelmerio.drawbricks.billing;

/**
 * Holds what the user has bought. Both flags start false and are set from the store's purchases.
 */
public class BillingProvider {
    private volatile boolean noAdsPurchased = false;
    private volatile boolean premiumPack1Purchased = false;

    public boolean isNoAdsPurchased() {
        return noAdsPurchased;
    }

    public void setNoAdsPurchased(boolean noAdsPurchased) {
        this.noAdsPurchased = noAdsPurchased;
    }

    public boolean isPremiumPack1Purchased() {
        return premiumPack1Purchased;
    }

    public void setPremiumPack1Purchased(boolean premiumPack1Purchased) {
        this.premiumPack1Purchased = premiumPack1Purchased;
    }
}
