/*
 * Models a game object drawn as outlined polygons whose local vertices are bytes holding
 * interleaved x,y pairs. Each update integrates motion, wraps the position around the game area,
 * rebuilds the transform matrix (composed with the parent's when one is set), maps the points into
 * reused world-space vectors, strokes them, and then tests them against collision candidates from
 * the game. updateMatrix, transformPoints and draw recurse into children after handling the sprite
 * itself, so each child builds on its parent's freshly computed matrix.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3;

import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

import java.util.ArrayList;
import java.util.Arrays;

public class Sprite implements com.pelmerio.bricks3dengine.core.Cloneable<Sprite> {
    protected final Vector2 linearVelocity = new Vector2();
    protected float angularVelocity = 0;
    protected final Vector2 acceleration = new Vector2();
    protected final Vector2 position = new Vector2();
    protected float rotation = 0;
    protected float scale = 1;
    protected float boundingRadius = 0;
    protected boolean visible = true;
    protected float strokeWidth = 1.0f;

    protected boolean destroyed = false;
    protected final ArrayList<String> collidesWith = new ArrayList<>();

    protected final ArcadeGame3 game;
    protected final byte[][] points;
    protected Sprite parent;
    /**
     * World-space copies of points, one reused Vector2 per x,y pair and filled by transformPoints;
     * null when there are no outlines, which makes transformPoints and draw return early and makes
     * other sprites skip this one in checkCollision.
     */
    private final Vector2[][] transformedPoints;
    protected final ArrayList<Sprite> children = new ArrayList<>();
    public final String name;
    public final float[] matrix = Matrix3.getInstance();

    public Sprite(ArcadeGame3 game, byte[] points) {
        this(game, new byte[][]{points});
    }

    public Sprite(ArcadeGame3 game, byte[][] points) {
        this(game, points, null);
    }

    public Sprite(ArcadeGame3 game, byte[] points, String name) {
        this(game, new byte[][]{points}, name);
    }

    public Sprite(ArcadeGame3 game, byte[][] points, String name) {
        this.game = game;
        this.points = points;

        if (points != null && points.length > 0) {
            transformedPoints = new Vector2[points.length][];
            for (int i = 0; i < points.length; i++) {
                // Integer division drops an odd trailing byte: an outline of 7 bytes gives 3
                // vectors.
                transformedPoints[i] = new Vector2[points[i].length / 2];
                for (int j = 0; j < transformedPoints[i].length; j++) {
                    transformedPoints[i][j] = new Vector2();
                }
            }
        } else {
            transformedPoints = null;
        }

        computeBoundingRadius();
        this.name = name == null ? getClass().getSimpleName() : name;
    }

    /**
     * Keeps the largest squared length over all local points and takes one square root, giving the
     * distance from the local origin to the farthest vertex before scaling; points (3,4) and
     * (-1,2) give 25 and 5, so the radius is 5.
     */
    public void computeBoundingRadius() {
        if (points == null) return;

        float max = 0;
        Vector2 vector = new Vector2();
        for (int i = 0; i < points.length; i++) {
            for (int j = 0; j + 1 < points[i].length; j += 2) {
                vector.set(points[i][j], points[i][j + 1]);
                max = Math.max(max, vector.lengthSq());
            }
        }
        boundingRadius = (float) Math.sqrt(max);
    }

    protected void preMove(float delta) {
    }

    /**
     * Velocity takes the acceleration before position uses the new velocity; hidden sprites,
     * destroyed ones included, do not move at all.
     */
    protected void move(float delta) {
        if (!visible) return;
        preMove(delta);
        linearVelocity.multiplyAdd(delta, acceleration);
        position.multiplyAdd(delta, linearVelocity);
        rotation += angularVelocity * delta;
        // Wraps rotation into 0..360: 350 plus 20 becomes 10, and -5 becomes 355.
        if (rotation > 360) {
            rotation -= 360;
        } else if (rotation < 0) {
            rotation += 360;
        }
        postMove();
    }

    /**
     * Moves a sprite that leaves the area to the opposite edge, e.g. x 801 in an 800-wide game
     * becomes 0; subclasses may override this and preMove to change each step.
     */
    protected void postMove() {
        if (position.x > game.getWidth()) {
            position.x = 0;
        } else if (position.x < 0) {
            position.x = game.getWidth();
        }
        if (position.y > game.getHeight()) {
            position.y = 0;
        } else if (position.y < 0) {
            position.y = game.getHeight();
        }
    }

    public void updateMatrix() {
        if (!visible) return;

        Matrix3.makeTransform(matrix, position.x, position.y, scale, scale, -Mathf.toRadians(rotation), 0, 0);

        if (parent != null) {
            // The parent's matrix must already be current; the recursion from the parent's own
            // updateMatrix ensures this for its children.
            Matrix3.multiplyMatrices(matrix, parent.matrix, matrix);
        }

        for (Sprite child : children) {
            child.updateMatrix();
        }
    }

    protected void transformPoints() {
        if (!visible || transformedPoints == null) return;

        for (int i = 0; i < points.length; i++) {
            int index = 0;
            for (int j = 0; j + 1 < points[i].length; j += 2) {
                transformedPoints[i][index++].set(points[i][j], points[i][j + 1]).applyMatrix3(matrix);
            }
        }

        for (Sprite child : children) {
            child.transformPoints();
        }
    }

    /**
     * Order matters: the matrix is rebuilt after moving and before points are transformed, and the
     * collision checks then use this sprite's points transformed in this same frame.
     */
    protected void update(float delta, GLCanvas canvas) {
        move(delta);
        updateMatrix();
        transformPoints();
        draw(canvas);

        for (Sprite sprite : game.findCollisionCandidates(this)) {
            checkCollision(sprite);
        }
    }

    public void addChild(Sprite sprite) {
        // Re-adding a child of this sprite is ignored so children never holds duplicates;
        // otherwise the sprite is first detached from any earlier parent.
        if (sprite == null || sprite.parent == this) return;
        removeChild(sprite);
        sprite.parent = this;
        children.add(sprite);
    }

    public void removeChild(Sprite sprite) {
        if (sprite.parent != null) {
            sprite.parent.children.remove(sprite);
            sprite.parent = null;
        }
    }

    public void draw(GLCanvas canvas) {
        if (!visible || transformedPoints == null) return;

        canvas.setStrokeWidth(strokeWidth);
        canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
        canvas.setColor(0x00ffffff);

        canvas.beginPath();
        for (int i = 0; i < transformedPoints.length; i++) {
            canvas.moveTo(transformedPoints[i][0].x, transformedPoints[i][0].y);
            for (int j = 1; j < transformedPoints[i].length; j++) {
                canvas.lineTo(transformedPoints[i][j].x, transformedPoints[i][j].y);
            }
        }
        canvas.closePath();
        canvas.drawPath();

        for (Sprite child : children) {
            child.draw(canvas);
        }
    }

    public void onCollision(Sprite sprite) {
    }

    /**
     * Uses only the first outline of each sprite: when any vertex of the other sprite lies inside
     * this sprite's first polygon, the other sprite's onCollision runs, then this one's, and the
     * loop stops so a pair reports once per call.
     */
    private void checkCollision(Sprite sprite) {
        if (sprite.transformedPoints == null) return;

        for (Vector2 point : sprite.transformedPoints[0]) {
            if (ShapeUtils.isPointInPolygon(point, Arrays.asList(transformedPoints[0]))) {
                sprite.onCollision(this);
                onCollision(sprite);
                break;
            }
        }
    }

    /**
     * Hiding the sprite makes move, updateMatrix, transformPoints and draw return early; destroyed
     * is kept as a separate flag.
     */
    public void destroy() {
        this.visible = false;
        this.destroyed = true;
    }

    @Override
    public Sprite copy(Sprite source) {
        linearVelocity.copy(source.linearVelocity);
        angularVelocity = source.angularVelocity;
        acceleration.copy(source.acceleration);
        position.copy(source.position);
        rotation = source.rotation;
        scale = source.scale;
        visible = source.visible;
        strokeWidth = source.strokeWidth;
        collidesWith.clear();
        collidesWith.addAll(source.collidesWith);
        return this;
    }

    @Override
    public Sprite clone() {
        return new Sprite(game, points);
    }
}
