/*
 * Holds constants only. Both lists are unmodifiable, so adding a product or a locked piece means
 * editing these literals. SkusAdapter switches on the same two product id strings.
 */
package com.pelmerio.drawbricks.billing;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Store product ids and the ids of the pieces that premium pack 1 unlocks.
 */
public final class BillingConstants {
    /**
     * The products the store dialog lists.
     */
    public static final List<String> skuList = Collections.unmodifiableList(Arrays.asList("no_ads", "premium_pack_1"));

    /**
     * Piece ids locked until "premium_pack_1" is bought, besides pieces whose premiumPackID names it:
     * the diagonal box, the fence and the flower (whose pieces.json entries name the pack too).
     */
    public static final List<Integer> premiumPack1List = Collections.unmodifiableList(Arrays.asList(29, 31, 32));

    private BillingConstants() {
    }
}
