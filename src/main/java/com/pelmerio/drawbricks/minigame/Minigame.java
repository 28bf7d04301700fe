/*
 * Base class of the games hosted on a piece. getInstance picks the subclass from the piece's model
 * name. The instance then receives onPreLoad, onLoad and onPostLoad in that order, which fetch the
 * view holder, build the game's own camera and switch rendering to it. Subclasses supply camera
 * placement, rounds, per-frame updates and touch handling, and clear their own state in exit
 * before calling this one.
 */
package com.pelmerio.drawbricks.minigame;

import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.ViewHolder;
import com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3.ArcadeGame3;
import com.pelmerio.drawbricks.minigame.billiards.BilliardsMinigame;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * A game played on a piece in character control. CharacterControl loads it through AsyncLoader,
 * then calls update and onTouchEvent each frame while its state is USING_MINIGAME, and exit at
 * the end. Subclasses set up their scene in onLoad and call super.onLoad last.
 */
public abstract class Minigame implements AsyncLoader.OnLoadListener {
    protected final MainActivity activity;
    protected final CharacterControl characterControl;
    protected final PieceView pieceView;
    /**
     * Set in onPreLoad. exit dereferences it, so exit needs loading to have begun.
     */
    protected ViewHolder viewHolder;
    /**
     * Built in onLoad from the activity's camera; null before that.
     */
    protected PerspectiveCamera camera;

    public Minigame(CharacterControl characterControl, PieceView pieceView) {
        this.characterControl = characterControl;
        this.activity = characterControl.activity;
        this.pieceView = pieceView;
    }

    /**
     * The minigame that the piece hosts, chosen by its model: a billiards table or an arcade
     * machine; null for any other piece.
     */
    public static Minigame getInstance(CharacterControl characterControl, PieceView pieceView) {
        // Models are matched by prefix, so any model name that begins with one of these stems maps
        // to that game.
        String model = pieceView.piece.getFilenameWithoutExtension();
        if (model.startsWith("billiards_table")) return new BilliardsMinigame(characterControl, pieceView);
        if (model.startsWith("arcade_machine")) return new ArcadeGame3(characterControl, pieceView);
        return null;
    }

    public PieceView getPieceView() {
        return pieceView;
    }

    /**
     * The minigame's asset folder, named after its package: "minigame/billiards" for
     * minigame.billiards.
     */
    public String getAssetDir() {
        // lastIndexOf('.') finds the last dot of the package name. For ArcadeGame3 the result is
        // "minigame/arcadegame3".
        String packageName = getClass().getPackage().getName();
        return "minigame/" + packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    /**
     * Places the camera, which onLoad has just created, for the start of the game.
     */
    protected abstract void setupCamera();

    /**
     * Starts a new round.
     */
    public abstract void start();

    public abstract void update(float delta);

    public abstract void onTouchEvent(MotionEvent event);

    @Override
    public void onPreLoad() {
        // Runs before onLoad, so viewHolder is set by the time subclasses build their scene.
        viewHolder = characterControl.getViewHolder();
    }

    @Override
    public void onLoad() {
        // The camera must exist before setupCamera, which only positions it.
        camera = new PerspectiveCamera(activity.getCamera());
        setupCamera();
    }

    /**
     * Switches to the minigame's camera and hands the frames to it; the crossfade ends after the
     * next drawn frame.
     */
    @Override
    public void onPostLoad() {
        activity.getRenderer().setCamera(camera);
        // From this state on, CharacterControl forwards update and touch events to the game.
        characterControl.setState(CharacterControl.State.USING_MINIGAME);
        activity.getRenderer().runOnEndDrawFrame(() -> activity.getCrossfadeView().animateOut());
    }

    /**
     * Clears the scoreboard. Subclasses remove their own objects first.
     */
    public void exit() {
        // The scoreboard views are changed only on the UI thread, so the work is posted there.
        activity.runOnUiThread(() -> {
            viewHolder.scoreboard.removeAllViews();
            viewHolder.scoreboard.setVisibility(View.GONE);
        });
    }
}
