/*
 * Keeps two parallel lists: the animation at each index of pieceAnimations belongs to the view at
 * the same index of pieceViews. add, remove and getPieceAnimationFor all rely on that pairing.
 * Children get the activity that is set at the moment add runs, so setActivity has to come first.
 * update steps children in insertion order. onDestroy destroys every child and empties both lists.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

/**
 * One animation shared by several pieces: each added piece gets its own animation, and all of
 * them are stepped together. Subclasses need a public no-argument constructor, since
 * Piece.instantiatePieceAnimation creates them by name.
 */
public abstract class PieceListAnimation<T extends PieceAnimation> extends PieceAnimation {
    protected final ArrayList<PieceView> pieceViews = new ArrayList<>();
    protected final ArrayList<T> pieceAnimations = new ArrayList<>();

    /**
     * Called once after creation; returns this, so callers can store it in one expression.
     */
    public PieceAnimation init() {
        return this;
    }

    protected abstract T createPieceAnimation(PieceView pieceView);

    public T add(PieceView pieceView) {
        T pieceAnimation = createPieceAnimation(pieceView);
        // A later setActivity on this list does not reach children already added.
        pieceAnimation.setActivity(activity);
        pieceViews.add(pieceView);
        pieceAnimations.add(pieceAnimation);
        return pieceAnimation;
    }

    public void remove(PieceView pieceView) {
        // indexOf finds the first match, so a view added twice loses only its first pair here.
        int index = pieceViews.indexOf(pieceView);
        if (index < 0) return;
        pieceViews.remove(index);
        // Removing from both lists at the same index keeps the pairing intact.
        pieceAnimations.remove(index).onDestroy();
    }

    public T getPieceAnimationFor(PieceView pieceView) {
        int index = pieceViews.indexOf(pieceView);
        return index < 0 ? null : pieceAnimations.get(index);
    }

    @Override
    public void update(float deltaTime) {
        for (int i = 0; i < pieceAnimations.size(); i++) {
            pieceAnimations.get(i).update(deltaTime);
        }
    }

    @Override
    public void onDestroy() {
        for (T pieceAnimation : pieceAnimations) {
            pieceAnimation.onDestroy();
        }
        pieceAnimations.clear();
        pieceViews.clear();
    }
}
