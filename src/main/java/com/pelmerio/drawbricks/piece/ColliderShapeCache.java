/*
 * Caches collider shapes by key with LRU eviction; on a miss it builds from the view last passed
 * to setPieceView, ignoring the key.
 */
package com.pelmerio.drawbricks.piece;

import android.util.LruCache;

class ColliderShapeCache extends LruCache<String, ColliderShape> {
    private PieceView pieceView;

    protected ColliderShapeCache() {
        super(PieceHelper.MAX_CACHE_SIZE);
    }

    protected void setPieceView(PieceView pieceView) {
        this.pieceView = pieceView;
    }

    @Override
    protected ColliderShape create(String key) {
        return new ColliderShape(pieceView);
    }
}
