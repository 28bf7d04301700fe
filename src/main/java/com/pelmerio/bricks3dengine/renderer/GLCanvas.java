/*
 * Records 2D drawing calls (rectangles, paths, arcs, stars, lines, text and images) as a queue of
 * renderable objects, then replays that queue through OpenGL ES 2.0 when render is called. Each
 * drawing call reads the current CanvasContext (matrix, color, paint style, blending, scissor) and
 * appends its vertices to shared fill and stroke float lists, keeping only start and count offsets
 * in the queued object. render uploads both lists once, drains the queue in order and draws each
 * object from its range. Non-convex fills and text are drawn by toggling stencil bits and then
 * covering the bounding box with one quad, and antialiasing is done by drawing a feathered stroke
 * band around the edge. With offscreen set, all drawing goes into the canvas's own RenderTarget,
 * which generateTexture can copy into a texture.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.graphics.Color;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.extras.font.Font;
import com.pelmerio.bricks3dengine.extras.font.Glyph;
import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.extras.shape.Path;
import com.pelmerio.bricks3dengine.extras.shape.PathStroke;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.curves.ArcCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.EllipseCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.LineCurve;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.renderer.shader.Attribute;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Implements OnDestroyListener so the offscreen RenderTarget's destruction also releases this
 * canvas's vertex buffers and glyph caches.
 */
public class GLCanvas implements EventListeners.OnDestroyListener {

    private final RenderTarget renderTarget;
    /**
     * Holds every per-draw setting that save and restore swap; drawing calls copy values out of it
     * at record time, so later changes never affect already queued objects.
     */
    private CanvasContext currentContext = new CanvasContext();
    /**
     * A single save slot rather than a stack: it is non-null only between save and restore.
     */
    private CanvasContext savedContext;
    private final ShaderMaterial fillMaterial;
    private final ShaderMaterial strokeMaterial;
    private final ShaderMaterial imageMaterial;
    /**
     * Color used by the next clear of the offscreen target and by clearRect; clear() with no
     * argument sets it to opaque black even though the field starts as opaque white.
     */
    private int clearColor = 0xFFFFFFFF;
    /**
     * Scratch box reused by text measurement and renderText, so its contents are only valid right
     * after computeBoundingBox fills it.
     */
    private final Box2 boundingBox;
    /**
     * Scratch list for stroke outlines that have no fill points to start from; it is cleared right
     * after each PathStroke.create call so it is empty between draws.
     */
    private final FloatList tmpPoints;
    private Path currentPath;
    /**
     * Flat x,y pairs for every fill recorded since the last render; shapes keep an offset into
     * this list, so it must not be reordered or trimmed before render uploads it.
     */
    private final FloatList fillPoints;
    /**
     * Output of PathStroke.create for all pending strokes, three floats per vertex (x, y and a
     * packed z that the stroke vertex shader decodes); cleared once it is uploaded in render.
     */
    private final FloatList strokePoints;
    /**
     * Finished subpaths collected by moveTo; drawPath draws each of them before the path still
     * being built.
     */
    private final ArrayList<Path> subPaths;
    /**
     * Draw order queue: render polls it from the front, so objects are painted in the order they
     * were recorded, and clearRect and the convex flag setters rely on getLast being the object
     * just added.
     */
    private final ArrayDeque<RenderableObject> renderableObjects;
    /**
     * Unit square (0,0),(0,1),(1,0),(1,1) drawn as a triangle strip; the offsetScale uniform
     * stretches it to an image rectangle or to a stencil cover box.
     */
    private final FloatArrayBuffer quadVertices;
    /**
     * Set by clear and on construction, so the first render always clears the target before
     * drawing.
     */
    private boolean requestClear = true;
    /**
     * Set by every call that queues an object; render and generateTexture skip the drawing pass
     * when it is false.
     */
    private boolean requestRender = false;
    /**
     * Last material whose program was put into use; reset to null at the start of each render so
     * the first draw of a frame always binds its program again.
     */
    private ShaderMaterial currentMaterial = null;
    /**
     * Per-character cache of glyph geometry keyed by the char value, built lazily by renderText
     * and dropped when the font changes.
     */
    private final SparseArray<GlyphGroup> glyphGroups;
    /**
     * The same Vector2 instance is set as the viewSize uniform value of all three materials, so
     * the shaders convert pixel positions to clip space against the canvas size.
     */
    private final Vector2 viewSize;
    private final Vector2 tmpPoint;
    private Font font;
    /**
     * Base number of segments used to flatten curves; parseCurveSegments scales it per curve type
     * and caps the result at 64.
     */
    private byte curveSegments;
    /**
     * Width in pixels of the soft edge used for antialiasing; also sets how far scalePoints pulls
     * fill points inward.
     */
    private float feather;
    private boolean destroyed;
    private boolean antialias;

    public GLCanvas(int width, int height) {
        this(width, height, true);
    }

    /**
     * Creates the three shader materials and scratch buffers; with offscreen true it also owns a
     * RenderTarget of the given size, otherwise it draws into whatever target the renderer has
     * bound when render is called.
     */
    public GLCanvas(int width, int height, boolean offscreen) {
        fillMaterial = createFillMaterial();
        strokeMaterial = createStrokeMaterial();
        imageMaterial = createImageMaterial();
        boundingBox = new Box2();
        tmpPoints = new FloatList();
        currentPath = new Path();
        fillPoints = new FloatList();
        strokePoints = new FloatList();
        subPaths = new ArrayList<>();
        renderableObjects = new ArrayDeque<>();
        quadVertices = new FloatArrayBuffer(2);
        glyphGroups = new SparseArray<>();
        tmpPoint = new Vector2();
        antialias = true;
        curveSegments = 8;
        feather = 3.0f;
        destroyed = false;

        // The anonymous target forwards its render callback to this canvas and calls onDestroy
        // here after its own cleanup, so destroying the target also frees the canvas buffers.
        if (offscreen) {
            renderTarget = new RenderTarget(width, height) {
                @Override
                public void onRender(GLRenderer renderer) {
                    GLCanvas.this.render(renderer);
                }

                @Override
                public void onDestroy() {
                    super.onDestroy();
                    GLCanvas.this.onDestroy();
                }
            };
            // A stencil buffer is required because non-convex fills and text are built with
            // stencil parity; depth is never tested, so no depth buffer is requested.
            renderTarget.setUseDepthBuffer(false);
            renderTarget.setUseStencilBuffer(true);
        } else {
            renderTarget = null;
        }

        // Vertex order (0,0),(0,1),(1,0),(1,1) makes the two triangles of a TRIANGLE_STRIP cover
        // the whole unit square.
        quadVertices.put(new float[]{
                0, 0, 0, 1, 1, 0, 1, 1
        });
        quadVertices.setNeedsUpdate(true);

        // The size is fixed at construction; getWidth, getHeight, scissor and centered text all
        // read this vector.
        viewSize = new Vector2(width, height);
        fillMaterial.uniform("viewSize").value = viewSize;
        strokeMaterial.uniform("viewSize").value = viewSize;
        imageMaterial.uniform("viewSize").value = viewSize;

        // One shared Vector4 for all three materials: every path that changes it for a draw sets
        // it back to (0,0,1,1), the identity mapping that leaves fillPoints and strokePoints in
        // pixel units.
        final Vector4 offsetScale = new Vector4(0, 0, 1, 1);
        fillMaterial.uniform("offsetScale").value = offsetScale;
        strokeMaterial.uniform("offsetScale").value = offsetScale;
        imageMaterial.uniform("offsetScale").value = offsetScale;
    }

    public synchronized void clear() {
        clear(0xFF000000);
    }

    /**
     * Drops every recorded but not yet rendered object and vertex, and the current scissor, so
     * only the clear shows on the next render.
     */
    public synchronized void clear(int color) {
        clearColor = color;
        fillPoints.clear();
        strokePoints.clear();
        subPaths.clear();
        currentPath.clear();
        // Only the scissor is reset here; the matrix, color and styles of the context survive a
        // clear.
        currentContext.scissor = null;
        renderableObjects.clear();
        requestClear = true;
    }

    public synchronized void resetTransform() {
        Matrix3.identity(currentContext.matrix);
    }

    /**
     * Draws a rectangle in FILL style and then rewrites the queued object's color and blending, so
     * the area is overwritten with the clear color instead of blended with what is already there.
     */
    public synchronized void clearRect(float x, float y, float width, float height) {
        PaintStyle fillStyle = currentContext.paintStyle;
        currentContext.paintStyle = PaintStyle.FILL;
        drawRect(x, y, width, height);
        currentContext.paintStyle = fillStyle;
        // drawRect always queues exactly one shape, so the last object in the queue is that
        // rectangle.
        RenderableObject renderable = renderableObjects.getLast();
        renderable.color = clearColor;
        renderable.blending = Material.Blending.COPY;
    }

    public byte getCurveSegments() {
        return curveSegments;
    }

    /**
     * The value is narrowed to a byte, so values above 127 wrap (200 becomes -56);
     * parseCurveSegments later takes the absolute value.
     */
    public void setCurveSegments(int curveSegments) {
        this.curveSegments = (byte) curveSegments;
    }

    public float getFeather() {
        return feather;
    }

    public void setFeather(float feather) {
        this.feather = feather;
    }

    public Material.Blending getBlending() {
        return currentContext.blending;
    }

    public void setBlending(Material.Blending blending) {
        currentContext.blending = blending;
    }

    public boolean isAntialias() {
        return antialias;
    }

    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
    }

    /**
     * Saves the entire state of the canvas.
     */
    public synchronized void save() {
        // A second save while a state is already stored is ignored, so nested save calls do not
        // stack; the first saved state wins.
        if (savedContext != null) return;
        savedContext = currentContext.clone();
    }

    /**
     * Restores the most recently saved canvas state.
     */
    public synchronized void restore() {
        // Restore without a pending save does nothing; after restoring, the slot is empty again.
        if (savedContext == null) return;
        currentContext = savedContext;
        savedContext = null;
    }

    public synchronized void translate(float x, float y) {
        Matrix3.translate(currentContext.matrix, x, y);
    }

    public synchronized void rotate(float angle) {
        Matrix3.rotate(currentContext.matrix, Mathf.toRadians(angle));
    }

    /**
     * Applies a translation by the negated origin, the rotation, then a translation back, all onto
     * the current matrix; the angle is in degrees and converted with Mathf.toRadians.
     */
    public synchronized void rotate(float angle, float originX, float originY) {
        translate(-originX, -originY);
        Matrix3.rotate(currentContext.matrix, Mathf.toRadians(angle));
        translate(originX, originY);
    }

    public synchronized void scale(float x, float y) {
        Matrix3.scale(currentContext.matrix, x, y);
    }

    /**
     * Sets the text size in pixels.
     *
     * @param size The text size in pixels.
     */
    public void setTextSize(float size) {
        currentContext.textSize = size;
    }

    public void setColor(int color) {
        setColor(color, 1.0f);
    }

    /**
     * The alpha byte of color is ignored and replaced by alpha times 255, truncated: alpha 0.5
     * gives 127. Red, green and blue are kept.
     */
    public void setColor(int color, float alpha) {
        currentContext.color = Color.argb((int) (alpha * 255.0f), Color.red(color), Color.green(color), Color.blue(color));
    }

    public synchronized void setStrokeWidth(float width) {
        currentContext.strokeWidth = width;
    }

    public float getStrokeWidth() {
        return currentContext.strokeWidth;
    }

    public void setStrokeJoinStyle(PathStroke.JoinStyle style) {
        currentContext.strokeJoinStyle = style;
    }

    public PathStroke.JoinStyle getStrokeJoinStyle() {
        return currentContext.strokeJoinStyle;
    }

    public void setStrokeCapStyle(PathStroke.CapStyle style) {
        currentContext.strokeCapStyle = style;
    }

    public PathStroke.CapStyle getStrokeCapStyle() {
        return currentContext.strokeCapStyle;
    }

    public void setPaintStyle(PaintStyle style) {
        currentContext.paintStyle = style;
    }

    /**
     * The rectangle is recorded as a closed five-point polygon (the first corner repeated) with
     * antialias switched off for the call, so it gets no inset and no feathered outline in FILL
     * mode.
     */
    public synchronized void drawRect(float x, float y, float width, float height) {
        boolean antialias = this.antialias;
        // antialias is an instance field read inside drawPolygon, so it has to be switched here
        // and put back after the call rather than passed in.
        this.antialias = false;
        drawPolygon(x, y, x + width, y, x + width, y + height, x, y + height, x, y);
        // Marking the shape convex lets renderShape draw its fan straight to the color buffer and
        // skip the stencil pass.
        RenderableShape renderable = (RenderableShape) renderableObjects.getLast();
        renderable.convex = true;
        this.antialias = antialias;
    }

    /**
     * Rebuilds currentPath as a rounded rectangle and draws it; the result is flagged convex, so
     * its fan is drawn without the stencil pass.
     */
    public synchronized void drawRoundRect(float x, float y, float width, float height, float radius) {
        beginPath();
        drawPath(currentPath.roundRect(x, y, x + width, y + height, radius));
        RenderableShape renderable = (RenderableShape) renderableObjects.getLast();
        renderable.convex = true;
    }

    public synchronized void drawCircle(float x, float y, float radius) {
        beginPath();
        drawPath(currentPath.ellipse(x, y, radius, radius));
        RenderableShape renderable = (RenderableShape) renderableObjects.getLast();
        renderable.convex = true;
    }

    /**
     * Draws a pie slice: an arc of the given angles in the direction chosen by clockwise, closed
     * back through the center.
     */
    public synchronized void drawArc(float cx, float cy, float radius, float startAngle, float centralAngle) {
        drawArc(cx, cy, radius, startAngle, centralAngle, false);
    }

    public synchronized void drawArc(float cx, float cy, float radius, float startAngle, float centralAngle, boolean clockwise) {
        beginPath();
        currentPath.arc(cx, cy, radius, startAngle, centralAngle, clockwise);
        // Adding the center point and closing the path turns the open arc into a wedge, so filling
        // covers the slice and stroking outlines its two radii.
        currentPath.lineTo(cx, cy);
        currentPath.closePath();
        drawPath(currentPath);
    }

    /**
     * Builds a star polygon in currentPath and draws it; it is not flagged convex, so its fill
     * goes through the stencil pass.
     */
    public synchronized void drawStar(float cx, float cy, int points, float outerRad, float innerRad) {
        beginPath();
        drawPath(currentPath.star(cx, cy, points, outerRad, innerRad));
    }

    /**
     * The line is built as a filled outline of the current stroke width by Path.stroke, so it is
     * drawn as a shape in whatever paint style is current.
     */
    public synchronized void drawLine(float x0, float y0, float x1, float y1) {
        beginPath();
        drawPath(currentPath.stroke(x0, y0, x1, y1, currentContext.strokeWidth));
    }

    /**
     * Takes flat x,y pairs, applies the current matrix once per point and records a fill range, a
     * stroke range or both, depending on paint style and antialias.
     */
    public synchronized void drawPolygon(float... points) {
        RenderableShape renderable = new RenderableShape();
        renderable.color = currentContext.color;
        renderable.blending = currentContext.blending;
        // Skipping the matrix multiply for the identity matrix saves work on the common
        // untransformed path.
        final boolean hasTransformation = !Matrix3.isIdentity(currentContext.matrix);

        if (currentContext.paintStyle == PaintStyle.FILL) {
            renderable.boundingBox = new Box2();
            // Offsets are in floats, not vertices; renderShape divides by two to get the first
            // vertex index.
            renderable.fillStart = fillPoints.size();
            for (int i = 0; i < points.length; i += 2) {
                tmpPoint.set(points[i + 0], points[i + 1]);
                if (hasTransformation) tmpPoint.applyMatrix3(currentContext.matrix);
                fillPoints.add(tmpPoint.x, tmpPoint.y);
                renderable.boundingBox.expand(tmpPoint);
            }
            // The float count is stored as a short, so one shape's range holds at most 32767
            // floats before the value wraps.
            renderable.fillCount = (short) (fillPoints.size() - renderable.fillStart);
            // Pulls the new fill points toward the box center so the feathered outline added next
            // lies on the shape edge instead of spilling outside it.
            scalePoints(renderable.boundingBox, fillPoints, renderable.fillStart, renderable.fillCount);
        }

        // In FILL mode with antialias on, a zero-width outline is still generated; only its
        // feather band is drawn, which softens the fill edge.
        if (antialias || currentContext.paintStyle == PaintStyle.STROKE) {
            renderable.strokeStart = strokePoints.size();
            // A width of 0 marks a fill outline; renderShape then uses the feather alone as the
            // stroke width.
            renderable.strokeWidth = (currentContext.paintStyle == PaintStyle.STROKE) ? currentContext.strokeWidth : 0;

            // When a fill was recorded, its already transformed and inset points are reused as the
            // outline so the two edges line up.
            if (renderable.fillCount > 0) {
                PathStroke.create(
                        fillPoints,
                        renderable.fillStart,
                        renderable.fillCount,
                        currentContext.strokeJoinStyle,
                        currentContext.strokeCapStyle,
                        curveSegments,
                        strokePoints
                );
            } else {
                // In STROKE mode no fill points exist, so the polygon is transformed again into
                // the scratch list and stroked without any inset.
                for (int i = 0; i < points.length; i += 2) {
                    tmpPoint.set(points[i + 0], points[i + 1]);
                    if (hasTransformation) tmpPoint.applyMatrix3(currentContext.matrix);
                    tmpPoints.add(tmpPoint.x, tmpPoint.y);
                }
                PathStroke.create(
                        tmpPoints,
                        currentContext.strokeJoinStyle,
                        currentContext.strokeCapStyle,
                        curveSegments,
                        strokePoints
                );
                tmpPoints.clear();
            }

            renderable.strokeCount = (short) (strokePoints.size() - renderable.strokeStart);
        }

        // The scissor array is copied, so changing the scissor later does not change objects
        // already queued.
        renderable.scissor = (currentContext.scissor != null) ? currentContext.scissor.clone() : null;
        renderableObjects.add(renderable);
        requestRender = true;
    }

    /**
     * Must be called before building a new path; otherwise moveTo, lineTo and the curve methods
     * add to the previous path and its subpaths.
     */
    public synchronized void beginPath() {
        currentPath.clear();
        subPaths.clear();
    }

    /**
     * Starting a new subpath parks the current non-empty path in subPaths and replaces it with a
     * fresh Path, so each subpath is filled and stroked separately by drawPath.
     */
    public synchronized void moveTo(float x, float y) {
        if (!currentPath.isEmpty()) {
            subPaths.add(currentPath);
            currentPath = new Path();
        }
        currentPath.moveTo(x, y);
    }

    public synchronized void lineTo(float x, float y) {
        currentPath.lineTo(x, y);
    }

    public synchronized void arcTo(float x, float y, float radius, float startAngle, float endAngle) {
        currentPath.arcTo(x, y, radius, startAngle, endAngle);
    }

    public synchronized void quadraticCurveTo(float cpx, float cpy, float x, float y) {
        currentPath.quadraticCurveTo(cpx, cpy, x, y);
    }

    public synchronized void bezierCurveTo(float cp1x, float cp1y, float cp2x, float cp2y, float x, float y) {
        currentPath.bezierCurveTo(cp1x, cp1y, cp2x, cp2y, x, y);
    }

    /**
     * Sets the font for drawing text.
     */
    public synchronized void setFont(Font font) {
        this.font = font;
    }

    /**
     * Draw text at the specified position using the current text settings.
     *
     * @param text The text to be drawn.
     * @param x    The x-coordinate of the left edge of the text.
     * @param y    The y-coordinate of the top edge of the text.
     */
    public synchronized void drawText(Object text, float x, float y) {
        drawText(text, x, y, HorizontalAlign.LEFT, VerticalAlign.TOP);
    }

    /**
     * Draw text in the center of the viewport.
     *
     * @param text The text to be drawn.
     */
    public synchronized void drawText(Object text) {
        drawText(text, 0);
    }

    /**
     * Draw text in the center of the viewport, with a specific margin.
     * The font size is automatically calculated to fit the box.
     *
     * @param text   The text to be drawn.
     * @param margin The margin value in pixels.
     */
    public synchronized void drawText(Object text, float margin) {
        // Queues centered text and then turns it into a fit-to-box request; the size and margin
        // are resolved in renderText once the font is known.
        drawText(text, viewSize.x * 0.5f, viewSize.y * 0.5f, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        RenderableText renderable = (RenderableText) renderableObjects.getLast();
        // -1 is the marker renderText checks to compute the size from the view size minus twice
        // the margin.
        renderable.textSize = -1;
        renderable.margin = margin;
    }

    public synchronized void drawText(Object text, float x, float y, HorizontalAlign horizontalAlign) {
        drawText(text, x, y, horizontalAlign, VerticalAlign.TOP);
    }

    public synchronized void drawText(Object text, float x, float y, HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {
        RenderableText renderable = new RenderableText();
        // Any object is accepted and converted with String.valueOf; leading and trailing
        // whitespace is removed, so text of only whitespace draws nothing.
        renderable.text = String.valueOf(text).trim();
        renderable.color = currentContext.color;
        renderable.blending = currentContext.blending;
        renderable.paintStyle = currentContext.paintStyle;
        renderable.strokeWidth = (currentContext.paintStyle == PaintStyle.STROKE) ? currentContext.strokeWidth : 0;
        renderable.textSize = currentContext.textSize;
        renderable.horizontalAlign = horizontalAlign;
        renderable.verticalAlign = verticalAlign;
        // Only the anchor point goes through the matrix; glyphs are drawn upright at textSize, so
        // rotation and scale do not change their shape.
        tmpPoint.set(x, y).applyMatrix3(currentContext.matrix);
        renderable.x = tmpPoint.x;
        renderable.y = tmpPoint.y;

        renderable.scissor = (currentContext.scissor != null) ? currentContext.scissor.clone() : null;
        renderableObjects.add(renderable);
        requestRender = true;
    }

    /**
     * Draw an image at the specified position.
     */
    public synchronized void drawImage(Texture texture, float x, float y) {
        drawImage(texture, x, y, 0, 0);
    }

    /**
     * Draw an image at the specified position, with a specific width and height.
     */
    public synchronized void drawImage(Texture texture, float x, float y, float width, float height) {
        // 0xFFFFFF is white; its alpha bits do not matter because the full overload rebuilds the
        // alpha from opacity.
        drawImage(texture, x, y, width, height, 0xFFFFFF);
    }

    /**
     * Draw an image at the specified position, with a specific width, height, and color.
     */
    public synchronized void drawImage(Texture texture, float x, float y, float width, float height, int color) {
        drawImage(texture, x, y, width, height, color, 1.0f);
    }

    /**
     * Draw an image at the specified position, with a specific width, height, color, and opacity.
     */
    public synchronized void drawImage(Texture texture, float x, float y, float width, float height, int color, float opacity) {
        RenderableImage renderable = new RenderableImage();
        // The alpha byte comes from opacity alone: opacity 0.25 gives 63, and any alpha in color
        // is discarded.
        renderable.color = Color.argb(
                (int) (opacity * 255.0f),
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        );
        renderable.blending = currentContext.blending;
        renderable.texture = texture;
        tmpPoint.set(x, y).applyMatrix3(currentContext.matrix);
        renderable.x = tmpPoint.x;
        renderable.y = tmpPoint.y;
        renderable.width = width;
        renderable.height = height;
        renderable.scissor = (currentContext.scissor != null) ? currentContext.scissor.clone() : null;
        renderableObjects.add(renderable);
        requestRender = true;
    }

    public synchronized void closePath() {
        currentPath.closePath();
    }

    /**
     * Draws every finished subpath and then the one being built, each as its own queued shape with
     * its own fill and stroke ranges.
     */
    public synchronized void drawPath() {
        if (!subPaths.isEmpty()) {
            for (Path path : subPaths) {
                drawPath(path);
            }
        }
        drawPath(currentPath);
    }

    /**
     * Like drawPolygon, but the points come from flattening the path's curves, and the matrix is
     * applied inside appendFillPoints.
     */
    private synchronized void drawPath(Path path) {
        RenderableShape renderable = new RenderableShape();
        renderable.color = currentContext.color;
        renderable.blending = currentContext.blending;

        // The bounding box is created only in FILL mode; appendStrokePoints passes the null box on
        // in STROKE mode, and renderShape then clips the stroke to the whole view.
        if (currentContext.paintStyle == PaintStyle.FILL) {
            Box2 boundingBox = new Box2();
            renderable.fillStart = fillPoints.size();
            appendFillPoints(path, boundingBox, fillPoints);
            renderable.boundingBox = boundingBox;
            renderable.fillCount = (short) (fillPoints.size() - renderable.fillStart);
            scalePoints(boundingBox, fillPoints, renderable.fillStart, renderable.fillCount);
        }

        // appendStrokePoints reuses the fill range when there is one, so the stroke must be built
        // after the fill and its scaling.
        if (antialias || currentContext.paintStyle == PaintStyle.STROKE) {
            renderable.strokeStart = strokePoints.size();
            renderable.strokeWidth = (currentContext.paintStyle == PaintStyle.STROKE) ? currentContext.strokeWidth : 0;
            appendStrokePoints(path, renderable);
            renderable.strokeCount = (short) (strokePoints.size() - renderable.strokeStart);
        }

        renderable.scissor = (currentContext.scissor != null) ? currentContext.scissor.clone() : null;
        renderableObjects.add(renderable);
        requestRender = true;
    }

    public synchronized void resetScissor() {
        currentContext.scissor = null;
    }

    /**
     * The matrix is applied to the top-left corner only; width and height are added unchanged. The
     * rectangle is stored in OpenGL's bottom-left origin convention as x, y, width, height.
     */
    public synchronized void scissor(float x, float y, float width, float height) {
        tmpPoint.set(x, y).applyMatrix3(currentContext.matrix);
        short left = (short) Mathf.floor(tmpPoint.x);
        short top = (short) Mathf.floor(tmpPoint.y);
        short right = (short) Mathf.ceil(tmpPoint.x + width);
        short bottom = (short) Mathf.ceil(tmpPoint.y + height);

        currentContext.scissor = new short[4];
        currentContext.scissor[0] = left;
        // Flips from the canvas's top-down y to OpenGL's bottom-up y: with a view height of 600,
        // top 100 and height 50, y becomes 450.
        currentContext.scissor[1] = (short) (viewSize.y - (top + height));
        currentContext.scissor[2] = (short) (right - left);
        currentContext.scissor[3] = (short) (bottom - top);
    }

    /**
     * Drains the queue, so each recorded object is drawn once; drawing a second time needs new
     * calls.
     */
    private void renderObjects(GLRenderer renderer) {
        RenderableObject renderable;
        while (!renderableObjects.isEmpty()) {
            renderable = renderableObjects.poll();

            // Scissor testing is enabled per object and turned off again after it, so an
            // unscissored object never inherits a previous object's rectangle.
            if (renderable.scissor != null) {
                renderer.state.setScissorTest(true);
                renderer.state.scissor(
                        renderable.scissor[0],
                        renderable.scissor[1],
                        renderable.scissor[2],
                        renderable.scissor[3]
                );
            }

            if (renderable instanceof RenderableShape) {
                renderShape(renderer, (RenderableShape) renderable);
            } else if (renderable instanceof RenderableText) {
                renderText(renderer, (RenderableText) renderable);
            } else if (renderable instanceof RenderableImage) {
                renderImage(renderer, (RenderableImage) renderable);
            }

            renderer.state.setScissorTest(false);
        }
    }

    /**
     * Returns null for an onscreen canvas. Pending objects are drawn first, then the offscreen
     * target is bound only for the copy and the caller's target is bound again afterwards.
     */
    public synchronized Texture generateTexture(GLRenderer renderer) {
        if (renderTarget == null) return null;

        if (requestRender) render(renderer);

        RenderTarget currentRenderTarget = renderer.currentRenderTarget;
        renderer.setRenderTarget(renderTarget);
        Texture texture = GLTextures.copyTexture(renderTarget);
        renderer.setRenderTarget(currentRenderTarget);

        return texture;
    }

    /**
     * Called by the offscreen target's render callback or directly by the caller; it draws only
     * when a clear or new objects are pending.
     */
    public synchronized void render(GLRenderer renderer) {
        if (!requestClear && !requestRender) return;

        RenderTarget currentRenderTarget = renderer.currentRenderTarget;
        // For an onscreen canvas the renderer's current target is used as is; the saved target is
        // bound again only in the offscreen case.
        if (renderTarget != null) renderer.setRenderTarget(renderTarget);

        // The offscreen target is cleared with clearColor; the onscreen path calls
        // renderer.clear(false, true, true) and does not apply clearColor.
        if (requestClear) {
            if (renderTarget != null) {
                renderer.state.setClearColor(clearColor);
                renderer.clear();
            } else {
                renderer.clear(false, true, true);
            }
            requestClear = false;
        }

        // Forces setCurrentMaterial to bind a program on the first draw, since other code may have
        // changed the active program since the last frame.
        currentMaterial = null;

        if (requestRender) {
            requestRender = false;

            // All fill points of the frame go into one vertex buffer, and each shape draws its own
            // slice by index, so the lists must be uploaded before any object is drawn.
            if (!fillPoints.isEmpty()) {
                Attribute attribute = fillMaterial.attribute("vertex");
                attribute.value.put(fillPoints.toArray());
                attribute.value.setNeedsUpdate(true);
                fillPoints.clear();
            }

            if (!strokePoints.isEmpty()) {
                Attribute attribute = strokeMaterial.attribute("vertex");
                attribute.value.put(strokePoints.toArray());
                attribute.value.setNeedsUpdate(true);
                strokePoints.clear();
            }

            // Canvas geometry has no consistent winding or depth, so culling and depth testing are
            // switched off for the whole pass.
            renderer.state.setFaceCulling(Material.FaceCulling.NONE);
            renderer.state.setDepthTest(false);
            renderer.state.setDepthWrite(false);

            // renderer.state.reset is called after the queue is drained so the canvas's blending,
            // stencil and color write settings do not leak into later rendering.
            renderObjects(renderer);
            renderer.state.reset();
            // The uploaded vertex data is dropped after the pass; the next frame uploads fresh
            // lists.
            fillMaterial.attribute("vertex").value.clear(false);
            strokeMaterial.attribute("vertex").value.clear(false);
        }

        if (renderTarget != null) {
            renderer.setRenderTarget(currentRenderTarget);
        }
    }

    /**
     * Draws one shape's fill and then its stroke or antialias band from the shared buffers
     * uploaded in render.
     */
    private void renderShape(GLRenderer renderer, RenderableShape renderable) {
        // Converts the color's alpha byte to 0..1: alpha 128 gives about 0.502.
        final float opacity = Color.alpha(renderable.color) * (1 / 255f);

        if (renderable.fillCount > 0) {
            fillMaterial.setColor(renderable.color);
            fillMaterial.setOpacity(opacity);
            setCurrentMaterial(renderer, fillMaterial);

            Attribute attribute = fillMaterial.attribute("vertex");
            renderer.state.initAttributes();
            renderer.bindVertexAttribute(attribute.location, attribute.value);
            renderer.state.disableUnusedAttributes();

            // The fill buffer holds two floats per vertex, so a float offset of 20 and a count of
            // 12 become vertex 10 and 6 vertices.
            final int first = renderable.fillStart / 2;
            final int count = renderable.fillCount / 2;

            // A triangle fan is exact only for convex outlines; other shapes use the fan to flip
            // stencil bits instead of writing color.
            if (renderable.convex) {
                renderer.state.setBlending(renderable.blending, false);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, first, count);
            } else {
                // Each fan triangle inverts the stencil bit of the pixels it covers, so pixels
                // covered an odd number of times, the inside under the even-odd rule, end up set.
                beginStencilTest(renderer);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, first, count);

                // Stretches the unit quad to the shape's integer-snapped bounding box so the cover
                // pass touches every pixel the fan could have marked.
                Uniform uniform = fillMaterial.uniform("offsetScale");
                Vector4 offsetScale = (Vector4) uniform.value;
                offsetScale.set(
                        renderable.boundingBox.min.x,
                        renderable.boundingBox.min.y,
                        renderable.boundingBox.getWidth(),
                        renderable.boundingBox.getHeight()
                );
                uniform.assign(renderer);
                renderFill(renderer, renderable.blending);
                // Restores the identity mapping that the shared offsetScale must hold for the
                // other draws.
                offsetScale.set(0, 0, 1, 1);
            }
        }

        if (renderable.strokeCount > 0) {
            // With antialias and a fill box, stroke fragments outside that box are discarded so
            // the feather band never spreads past the shape; otherwise only the view bounds clip.
            Vector4 clippingRect = (Vector4) strokeMaterial.uniform("clippingRect").value;
            if (antialias && renderable.boundingBox != null) {
                clippingRect.set(
                        renderable.boundingBox.min.x,
                        renderable.boundingBox.min.y,
                        renderable.boundingBox.max.x,
                        renderable.boundingBox.max.y
                );
            } else {
                clippingRect.set(0, 0, viewSize.x, viewSize.y);
            }

            renderer.state.setBlending(renderable.blending, false);
            strokeMaterial.setColor(renderable.color);
            strokeMaterial.setOpacity(opacity);
            // With antialias, the band is at least feather wide: a fill outline (width 0) with
            // feather 3 gets width 3, a 10 pixel stroke stays 10.
            final float feather = antialias ? Math.max(this.feather, renderable.strokeWidth) : renderable.strokeWidth;
            strokeMaterial.uniform("strokeWidth").value = feather;
            // The feather uniform is the soft fraction of the half width: 3/3 = 1 fades across the
            // whole band, 3/10 = 0.3 fades only the outer 30 percent.
            strokeMaterial.uniform("feather").value = antialias ? this.feather / feather : 0f;
            setCurrentMaterial(renderer, strokeMaterial);

            Attribute attribute = strokeMaterial.attribute("vertex");
            renderer.state.initAttributes();
            renderer.bindVertexAttribute(attribute.location, attribute.value);
            renderer.state.disableUnusedAttributes();
            // Stroke vertices are three floats each, so float offsets and counts are divided by
            // three to get vertex indices.
            GLES20.glDrawArrays(
                    GLES20.GL_TRIANGLE_STRIP,
                    renderable.strokeStart / 3,
                    renderable.strokeCount / 3
            );
        }
    }

    /**
     * Lays out the text glyph by glyph, groups glyph positions by character, then fills through
     * the stencil and draws the antialias or stroke outlines.
     */
    private void renderText(GLRenderer renderer, RenderableText renderable) {
        if (font == null) {
            font = FontUtils.getFont(renderer.getContext(), "RobotoMedium.ttf");
            if (font == null) return;
        }

        // Resolves the fit-to-box request from drawText(text, margin): a 1080x1920 view with
        // margin 40 gives a 1000x1840 box.
        if (renderable.textSize == -1) {
            float boxWidth = viewSize.x - renderable.margin * 2;
            float boxHeight = viewSize.y - renderable.margin * 2;
            renderable.textSize = getTextSizeForBox(renderable.text, boxWidth, boxHeight);
        }

        float lineHeight = font.getLineHeight(renderable.textSize);
        float scale = renderable.textSize / font.getUnitsPerEm();
        // The box's y values are negated so font coordinates, where y grows upward, match the
        // canvas, where y grows downward.
        font.computeBoundingBox(renderable.text, renderable.textSize, boundingBox);
        boundingBox.max.y *= -1;
        boundingBox.min.y *= -1;
        float offsetX = 0;
        float offsetY = 0;

        // LEFT puts the left edge of the ink at x, RIGHT puts the right edge there, and CENTER
        // puts the box center there.
        switch (renderable.horizontalAlign) {
            case LEFT -> offsetX = renderable.x - boundingBox.min.x;
            case RIGHT -> offsetX = renderable.x - boundingBox.max.x;
            case CENTER -> offsetX = renderable.x - (boundingBox.max.x + boundingBox.min.x) * 0.5f;
        }

        // After the flip, max.y is the top of the ink: with ink from 10 above to 3 below the
        // baseline, max.y is -10, so TOP gives a baseline at y+10 and the top of the ink at y.
        // BASELINE puts the baseline itself at y.
        switch (renderable.verticalAlign) {
            case TOP -> offsetY = renderable.y - boundingBox.max.y;
            case BOTTOM -> offsetY = renderable.y - boundingBox.min.y;
            case MIDDLE -> offsetY = renderable.y - (boundingBox.max.y + boundingBox.min.y) * 0.5f;
            case BASELINE -> offsetY = renderable.y;
        }

        // Groups built for a different font are removed and the rest have their positions reset,
        // so only this text's placements are drawn and cached geometry matches the current font.
        int fontId = font.getFullName().hashCode();
        for (int i = glyphGroups.size() - 1; i >= 0; i--) {
            GlyphGroup group = glyphGroups.valueAt(i);
            if (group.fontId != fontId) {
                glyphGroups.removeAt(i);
            } else {
                group.offsets.clear();
            }
        }

        // The pen starts at the aligned origin and moves right by each glyph's scaled advance; a
        // newline returns it to offsetX and moves it down one line height.
        float xOffset = offsetX;
        float yOffset = offsetY;
        final int length = renderable.text.length();

        for (int i = 0; i < length; i++) {
            char c = renderable.text.charAt(i);
            // Breaks the line.
            if (c == '\n') {
                xOffset = offsetX;
                yOffset += lineHeight;
                continue;
            }
            Glyph glyph = font.getGlyphAt(c);
            if (glyph == null) continue;

            // Each distinct character's geometry is built once and then reused for every place it
            // appears, here and in later texts with the same font.
            GlyphGroup group = glyphGroups.get(c);
            if (group == null) {
                group = new GlyphGroup(glyph);
                group.fontId = fontId;
                glyphGroups.put(c, group);
            }

            // Only the pen position is stored; the glyph's outline is placed at draw time by the
            // offsetScale uniform.
            group.offsets.add(xOffset, yOffset);
            xOffset += glyph.getAdvanceWidth() * scale;
        }

        // Shared by the fill and stroke passes below.
        final float opacity = Color.alpha(renderable.color) * (1 / 255f);
        int size, index;

        if (renderable.paintStyle == PaintStyle.FILL) {
            Uniform uniform = fillMaterial.uniform("offsetScale");
            Attribute attribute = fillMaterial.attribute("vertex");
            Vector4 offsetScale = (Vector4) uniform.value;
            fillMaterial.setColor(renderable.color);
            fillMaterial.setOpacity(opacity);
            setCurrentMaterial(renderer, fillMaterial);

            // All glyph fans of the text toggle the same stencil bits, so overlapping glyphs and
            // holes in letters resolve by parity, and a single cover quad fills the result.
            beginStencilTest(renderer);

            // Each group's buffer is bound once and drawn at every stored position, with
            // offsetScale set to the pen position and the font scale.
            for (size = glyphGroups.size(), index = 0; index < size; index++) {
                GlyphGroup group = glyphGroups.valueAt(index);
                if (group.offsets.isEmpty()) continue;

                renderer.state.initAttributes();
                renderer.bindVertexAttribute(attribute.location, group.fillVertices);
                renderer.state.disableUnusedAttributes();
                int count = group.fillVertices.count();

                for (int i = 0; i < group.offsets.size(); i += 2) {
                    offsetScale.set(group.offsets.get(i + 0), group.offsets.get(i + 1), scale, scale);
                    uniform.assign(renderer);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, count);
                }
            }

            // The cover quad spans the flipped text box from its min corner, offset by the aligned
            // origin, so it covers every glyph marked in the stencil.
            offsetScale.set(
                    offsetX + boundingBox.min.x,
                    offsetY + boundingBox.min.y,
                    boundingBox.getWidth(),
                    boundingBox.getHeight()
            );
            uniform.assign(renderer);

            // renderFill also clears the stencil bits it tests, leaving the buffer clean for the
            // next fill.
            renderFill(renderer, renderable.blending);
            offsetScale.set(0, 0, 1, 1);
        }

        // Glyph outlines are drawn in STROKE mode, or as a thin feathered edge over the fill when
        // antialias is on.
        if (antialias || renderable.paintStyle == PaintStyle.STROKE) {
            Vector4 clippingRect = (Vector4) strokeMaterial.uniform("clippingRect").value;
            Uniform uniform = strokeMaterial.uniform("offsetScale");
            Attribute attribute = strokeMaterial.attribute("vertex");
            Vector4 offsetScale = (Vector4) uniform.value;
            renderer.state.setBlending(renderable.blending, false);
            clippingRect.set(0, 0, viewSize.x, viewSize.y);
            strokeMaterial.setColor(renderable.color);
            strokeMaterial.setOpacity(opacity);
            // The feather grows with text size and is capped at 3: size 12 gives 1, 48 gives 3,
            // 100 is capped at 3.
            final float feather = Math.min(3, Mathf.floor(renderable.textSize * 0.05f) + 1);
            float strokeWidth = antialias ? Math.max(feather, renderable.strokeWidth) : renderable.strokeWidth;
            strokeMaterial.uniform("strokeWidth").value = strokeWidth;
            strokeMaterial.uniform("feather").value = antialias ? feather / strokeWidth : 0f;
            setCurrentMaterial(renderer, strokeMaterial);

            // A glyph may have several outlines (outer contours and holes), each kept in its own
            // strip buffer and drawn at every stored position.
            for (size = glyphGroups.size(), index = 0; index < size; index++) {
                GlyphGroup group = glyphGroups.valueAt(index);
                if (group.offsets.isEmpty()) continue;

                for (FloatArrayBuffer buffer : group.strokeVertices) {
                    renderer.state.initAttributes();
                    renderer.bindVertexAttribute(attribute.location, buffer);
                    renderer.state.disableUnusedAttributes();
                    int count = buffer.count();

                    for (int i = 0; i < group.offsets.size(); i += 2) {
                        offsetScale.set(group.offsets.get(i + 0), group.offsets.get(i + 1), scale, scale);
                        uniform.assign(renderer);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, count);
                    }
                }
            }
            // Restores the identity mapping on the shared offsetScale for later shape draws.
            offsetScale.set(0, 0, 1, 1);
        }
    }

    /**
     * Draws one textured rectangle by stretching the unit quad to the image rectangle and mapping
     * its corners through the texture's offset and scale.
     */
    private void renderImage(GLRenderer renderer, RenderableImage renderable) {
        renderer.state.setBlending(renderable.blending, true);
        final Uniform mapUniform = imageMaterial.uniform("map");
        mapUniform.value = renderable.texture;
        final Vector4 offsetScale = (Vector4) imageMaterial.uniform("offsetScale").value;
        // A width or height of zero or less means the texture's own size in that direction.
        float width = (renderable.width <= 0) ? renderable.texture.getWidth() : renderable.width;
        float height = (renderable.height <= 0) ? renderable.texture.getHeight() : renderable.height;
        offsetScale.set(renderable.x, renderable.y, width, height);
        final Vector4 uvOffsetScale = (Vector4) imageMaterial.uniform("uvOffsetScale").value;
        uvOffsetScale.set(
                renderable.texture.offset.x,
                renderable.texture.offset.y,
                renderable.texture.scale.x,
                renderable.texture.scale.y
        );
        final float opacity = Color.alpha(renderable.color) * (1 / 255f);
        // The color passed to the shader is first run through ColorUtils.multiply with the
        // opacity, and the same opacity goes to the opacity uniform.
        imageMaterial.setColor(ColorUtils.multiply(renderable.color, opacity));
        imageMaterial.setOpacity(opacity);
        setCurrentMaterial(renderer, imageMaterial);
        Attribute attribute = imageMaterial.attribute("vertex");
        renderer.state.initAttributes();
        renderer.bindVertexAttribute(attribute.location, quadVertices);
        renderer.state.disableUnusedAttributes();
        // Four vertices from quadVertices make the two triangles of the image rectangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, quadVertices.count());

        // The texture reference is dropped from the uniform and the shared offsetScale reset, so
        // neither carries into the next draw.
        mapUniform.value = null;
        offsetScale.set(0, 0, 1, 1);
    }

    /**
     * Solid fill material: vertices are in pixels, placed by offsetScale, then turned into clip
     * space with y flipped so pixel row 0 is the top of the view.
     */
    private static ShaderMaterial createFillMaterial() {
        final ShaderMaterial material = new ShaderMaterial("GLCanvasFillMaterial");
        material.setVertexShader(
                "attribute vec2 vertex;",
                "uniform vec4 offsetScale;",
                "uniform vec2 viewSize;",
                "void main() {",
                "vec2 pos = offsetScale.xy + vertex * offsetScale.zw;",
                "gl_Position = vec4(2.0 * pos.x / viewSize.x - 1.0, 1.0 - 2.0 * pos.y / viewSize.y, 0.0, 1.0);",
                "}");
        material.setFragmentShader(
                "uniform vec3 color;",
                "uniform float opacity;",
                "void main() {",
                "gl_FragColor = vec4(color, opacity);",
                "}");
        // The vertex attribute owns a two-component buffer that render refills each frame from
        // fillPoints.
        material.addAttribute("vertex", new FloatArrayBuffer(2));
        material.addUniform("offsetScale", Uniform.Type.v4);
        material.addUniform("color", Uniform.Type.c);
        material.addUniform("opacity", Uniform.Type.f);
        material.addUniform("viewSize", Uniform.Type.v2);
        return material;
    }

    /**
     * Stroke material whose vertex shader widens each centerline vertex sideways by the stroke
     * width and whose fragment shader fades the band edge.
     */
    private static ShaderMaterial createStrokeMaterial() {
        final ShaderMaterial material = new ShaderMaterial("GLCanvasStrokeMaterial");
        // The shader reads two 11-bit fields and a 2-bit field from vertex.z: bits from 8192 up
        // hold angle1, bits from 4 up hold angle2, and the low two bits minus one give the side
        // offset. Each angle field is multiplied by ANGLE_UNPACK_FACTOR and shifted by -PI. The
        // vertex moves perpendicular to angle2 by half the width, divided by the cosine of the
        // angle between the two, so joins keep the full width.
        material.setVertexShader(
                "attribute vec3 vertex;",
                "uniform vec2 viewSize;",
                "uniform float strokeWidth;",
                "uniform vec4 offsetScale;",
                "varying float vOffset;",
                "varying vec2 vPos;",
                "void main() {",
                "float angle1 = mod(floor(vertex.z / 8192.0), 2048.0) * ANGLE_UNPACK_FACTOR - PI;",
                "float angle2 = mod(floor(vertex.z / 4.0), 2048.0) * ANGLE_UNPACK_FACTOR - PI;",
                "vOffset = mod(vertex.z, 4.0) - 1.0;",
                "float dist = vOffset * strokeWidth * 0.5 / cos(angle1 - angle2);",
                "vPos = offsetScale.xy + vertex.xy * offsetScale.zw;",
                "vPos.x += dist * sin(angle2);",
                "vPos.y -= dist * cos(angle2);",
                "gl_Position = vec4(2.0 * vPos.x / viewSize.x - 1.0, 1.0 - 2.0 * vPos.y / viewSize.y, 0.0, 1.0);",
                "}");
        // vOffset runs from -1 on one side through 0 at the centerline to 1 on the other; alpha
        // fades as |vOffset| goes from 1 - feather to 1, and pixels outside clippingRect are
        // discarded.
        material.setFragmentShader(
                "uniform vec3 color;",
                "uniform vec4 clippingRect;",
                "uniform float opacity;",
                "uniform float feather;",
                "varying float vOffset;",
                "varying vec2 vPos;",
                "void main() {",
                "if (vPos.x < clippingRect.x || vPos.y < clippingRect.y || vPos.x > clippingRect.z || vPos.y > clippingRect.w) discard;",
                "float alpha = (1.0 - smoothstep(max(0.0, 1.0 - feather), 1.0, abs(vOffset))) * opacity;",
                "gl_FragColor = vec4(color, alpha);",
                "}");
        material.addAttribute("vertex", new FloatArrayBuffer(3));
        material.addUniform("offsetScale", Uniform.Type.v4);
        material.addUniform("clippingRect", Uniform.Type.v4, new Vector4());
        material.addUniform("color", Uniform.Type.c);
        material.addUniform("opacity", Uniform.Type.f);
        material.addUniform("strokeWidth", Uniform.Type.f);
        material.addUniform("feather", Uniform.Type.f);
        material.addUniform("viewSize", Uniform.Type.v2);
        // These defines are used as plain names in the stroke vertex shader.
        material.defines.put("PI", (float) Math.PI);
        material.defines.put("ANGLE_UNPACK_FACTOR", 0.0031415927f);
        return material;
    }

    /**
     * Textured quad material: the unit vertex also serves as the texture coordinate, with v
     * flipped and then offset and scaled by uvOffsetScale.
     */
    private static ShaderMaterial createImageMaterial() {
        final ShaderMaterial material = new ShaderMaterial("GLCanvasImageMaterial");
        material.setVertexShader(
                "attribute vec2 vertex;",
                "uniform vec2 viewSize;",
                "uniform vec4 offsetScale;",
                "uniform vec4 uvOffsetScale;",
                "varying vec2 vUV;",
                "void main() {",
                "vUV = uvOffsetScale.xy + vec2(vertex.x, 1.0 - vertex.y) * uvOffsetScale.zw;",
                "vec2 pos = offsetScale.xy + vertex * offsetScale.zw;",
                "gl_Position = vec4(2.0 * pos.x / viewSize.x - 1.0, 1.0 - 2.0 * pos.y / viewSize.y, 0.0, 1.0);",
                "}");
        material.setFragmentShader(
                "uniform vec3 color;",
                "uniform float opacity;",
                "uniform sampler2D map;",
                "varying vec2 vUV;",
                "void main() {",
                "vec4 textureColor = texture2D(map, vUV);",
                "gl_FragColor = textureColor * vec4(color, opacity);",
                "}");
        // No buffer is attached to this attribute; renderImage binds quadVertices to its location
        // for each draw.
        material.addAttribute("vertex", null);
        material.addUniform("color", Uniform.Type.c);
        material.addUniform("map", Uniform.Type.t);
        material.addUniform("opacity", Uniform.Type.f);
        material.addUniform("offsetScale", Uniform.Type.v4);
        material.addUniform("uvOffsetScale", Uniform.Type.v4, new Vector4());
        material.addUniform("viewSize", Uniform.Type.v2);
        return material;
    }

    /**
     * Compiles the material's program on first use and looks up every uniform and attribute
     * location once; later calls only switch programs when the material changes.
     */
    private void setCurrentMaterial(GLRenderer renderer, ShaderMaterial material) {
        if (material != currentMaterial) {
            currentMaterial = material;
            if (currentMaterial._program == null) {
                GLProgram program = new GLProgram(renderer, currentMaterial);
                for (Uniform uniform : currentMaterial.getUniforms()) {
                    uniform.fetchLocation(program.programId);
                }
                for (Attribute attribute : currentMaterial.getAttributes()) {
                    attribute.fetchLocation(program.programId);
                }
                currentMaterial._program = program;
            }
            currentMaterial._program.use();
        }
        // Every uniform is assigned on each call, with color and opacity refreshed from the
        // material, so values set just before this call reach the shader.
        for (Uniform uniform : currentMaterial.getUniforms()) {
            if (uniform.name.equals("color")) {
                uniform.value = currentMaterial.getColor();
            } else if (uniform.name.equals("opacity")) {
                uniform.value = currentMaterial.getOpacity();
            }
            uniform.assign(renderer);
        }
    }

    /**
     * Calculates the font size that best fits the given text within a specified bounding box.
     */
    public synchronized float getTextSizeForBox(String text, float width, float height) {
        if (font == null) return 0;
        // Measures at a reference size of 48 and scales linearly to the box: ink 240 wide and 60
        // tall in a 600x200 box gives min(120, 160) = 120. The result is 0 until a font is set,
        // since renderText loads the default font lazily.
        float fontSize = 48.0f;
        font.computeBoundingBox(text, fontSize, boundingBox);
        float widthRatio = width * fontSize / (boundingBox.max.x - boundingBox.min.x);
        float heightRatio = height * fontSize / (boundingBox.max.y - boundingBox.min.y);
        return Math.min(widthRatio, heightRatio);
    }

    /**
     * Measures the width of the specified text based on the current text settings.
     */
    public synchronized float getTextWidth(Object text) {
        // Uses the current context's text size; returns 0 while no font has been set or loaded.
        if (font == null) return 0;
        return font.measureText(String.valueOf(text), currentContext.textSize);
    }

    /**
     * Measures the height of the specified text based on the current text settings.
     */
    public synchronized float getTextHeight(Object text) {
        if (font == null) return 0;
        // Fills the shared scratch box, so the result reflects the ink bounds at the current text
        // size.
        font.computeBoundingBox(String.valueOf(text), currentContext.textSize, boundingBox);
        return boundingBox.max.y - boundingBox.min.y;
    }

    public RenderTarget getRenderTarget() {
        return renderTarget;
    }

    public int getWidth() {
        return (int) viewSize.x;
    }

    public int getHeight() {
        return (int) viewSize.y;
    }

    /**
     * Turns off color writes and blending and sets the stencil to always pass and to invert the
     * low bit wherever a triangle is drawn, whether or not the depth test passes.
     */
    private void beginStencilTest(GLRenderer renderer) {
        renderer.state.setBlending(Material.Blending.NONE, false);
        renderer.state.setColorWrite(false);
        renderer.state.setStencilTest(true);
        renderer.state.setStencilFunc(GLES20.GL_ALWAYS, 1, 1);
        // The reference and mask of 1 limit the toggling to the lowest stencil bit.
        renderer.state.setStencilOp(GLES20.GL_KEEP, GLES20.GL_INVERT, GLES20.GL_INVERT);
    }

    /**
     * Cover pass for a stencil fill: draws the unit quad, already stretched by offsetScale to the
     * bounding box, with color writes back on.
     */
    private void renderFill(GLRenderer renderer, Material.Blending blending) {
        Attribute attribute = fillMaterial.attribute("vertex");
        renderer.state.initAttributes();
        renderer.bindVertexAttribute(attribute.location, quadVertices);
        renderer.state.disableUnusedAttributes();

        renderer.state.setBlending(blending, false);
        renderer.state.setColorWrite(true);
        // Only pixels whose low stencil bit is set, those covered an odd number of times, receive
        // color.
        renderer.state.setStencilFunc(GLES20.GL_EQUAL, 1, 1);
        // Every tested pixel's stencil value is zeroed whatever the outcome, so the next stencil
        // fill starts from a cleared buffer.
        renderer.state.setStencilOp(GLES20.GL_ZERO, GLES20.GL_ZERO, GLES20.GL_ZERO);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, quadVertices.count());
        renderer.state.setStencilTest(false);
    }

    /**
     * Runs at most once, whether called by the owning target's destroy callback or directly; the
     * flag stops the call made back from renderTarget.onDestroy from repeating the work.
     */
    @Override
    public void onDestroy() {
        if (destroyed) return;
        destroyed = true;

        if (renderTarget != null) {
            renderTarget.onDestroy();
        }

        quadVertices.clear();
        fillMaterial.attribute("vertex").value.clear();
        strokeMaterial.attribute("vertex").value.clear();

        for (int i = 0; i < glyphGroups.size(); i++) {
            GlyphGroup group = glyphGroups.valueAt(i);
            group.fillVertices.clear();
            for (FloatArrayBuffer buffer : group.strokeVertices) {
                buffer.clear();
            }
        }

        glyphGroups.clear();
    }

    /**
     * Flattens each curve of the path into points, applies the current matrix and appends x,y
     * pairs to points while growing the box when one is given.
     */
    private void appendFillPoints(Path path, Box2 boundingBox, FloatList points) {
        ArrayList<Curve> curves = path.getCurves();
        if (boundingBox != null) boundingBox.makeEmpty();
        final boolean hasTransformation = !Matrix3.isIdentity(currentContext.matrix);
        // Starting from Float.MAX_VALUE ensures the first sampled point never counts as a
        // duplicate and is always added.
        float prevX = Float.MAX_VALUE;
        float prevY = Float.MAX_VALUE;
        int segments, needsNewPoint;

        for (Curve curve : curves) {
            segments = parseCurveSegments(curve, curveSegments);
            for (int i = 0; i <= segments; i++) {
                curve.getPoint(i / (float) segments, tmpPoint);
                if (hasTransformation) tmpPoint.applyMatrix3(currentContext.matrix);
                // Where one curve ends and the next begins, the shared point is sampled twice;
                // nearly equal consecutive points are dropped, so a line from (0,0) to (10,0)
                // followed by one to (10,10) yields 3 points, not 4.
                needsNewPoint = Mathf.isAlmostEquals(prevX, tmpPoint.x) && Mathf.isAlmostEquals(prevY, tmpPoint.y) ? 0 : 1;
                if (needsNewPoint == 1) {
                    points.add(tmpPoint.x, tmpPoint.y);
                    if (boundingBox != null) boundingBox.expand(tmpPoint);
                    prevX = tmpPoint.x;
                    prevY = tmpPoint.y;
                }
            }
        }

        // The box is snapped outward to whole pixels, so min (2.3, 4.7) and max (9.1, 9.9) become
        // (2, 4) and (10, 10).
        if (boundingBox != null) {
            boundingBox.min.x = Mathf.floor(boundingBox.min.x);
            boundingBox.min.y = Mathf.floor(boundingBox.min.y);
            boundingBox.max.x = Mathf.ceil(boundingBox.max.x);
            boundingBox.max.y = Mathf.ceil(boundingBox.max.y);
        }
    }

    /**
     * Builds a shape's outline into strokePoints, from its inset fill points when present,
     * otherwise by flattening the path into the scratch list.
     */
    private void appendStrokePoints(Path path, RenderableShape renderable) {
        if (renderable.fillCount > 0) {
            PathStroke.create(
                    fillPoints,
                    renderable.fillStart,
                    renderable.fillCount,
                    currentContext.strokeJoinStyle,
                    currentContext.strokeCapStyle,
                    curveSegments,
                    strokePoints
            );
        } else {
            // renderable.boundingBox is null here in STROKE mode, so appendFillPoints skips the
            // box work.
            appendFillPoints(path, renderable.boundingBox, tmpPoints);
            PathStroke.create(
                    tmpPoints,
                    currentContext.strokeJoinStyle,
                    currentContext.strokeCapStyle,
                    curveSegments,
                    strokePoints
            );
            tmpPoints.clear();
        }
    }

    /**
     * Adds an inset margin to the points so that the anti-aliasing can be done inside
     * the shape instead of outside it.
     */
    private void scalePoints(Box2 box, FloatList points, int pointsStart, int pointsCount) {
        if (!antialias) return;
        // The inset is the feather rounded down to an even number of pixels: feather 3 gives 2,
        // feather 5 gives 4.
        final int feather = (int) (Mathf.floor(this.feather / 2.0f) * 2.0f);
        float width = box.getWidth();
        float height = box.getHeight();
        float centerX = box.getCenterX();
        float centerY = box.getCenterY();
        // Shrinks the shape about its center by the inset: a box 100 wide with inset 2 gives scale
        // 100/102, about 0.980, so a point 50 right of center moves to about 49.02.
        float scaleX = width / (width + feather);
        float scaleY = height / (height + feather);
        int iEnd = pointsStart + pointsCount;
        float x, y;
        for (int i = pointsStart; i < iEnd; i += 2) {
            x = points.get(i + 0);
            y = points.get(i + 1);
            points.set(i + 0, (x - centerX) * scaleX + centerX);
            points.set(i + 1, (y - centerY) * scaleY + centerY);
        }
    }

    /**
     * Lines need a single segment, full ellipses get four times the base, and arcs get the base
     * times the number of whole quarter turns (π/2) they span, at least once. Example: base 8 and a
     * 180° arc gives 16, and a 45° arc gives 8. The result is made positive and capped at 64.
     */
    private static int parseCurveSegments(Curve curve, int divisions) {
        if (curve instanceof LineCurve) {
            divisions = 1;
        } else if (curve instanceof EllipseCurve) {
            divisions *= 4;
        } else if (curve instanceof ArcCurve) {
            divisions *= Math.max(1, Mathf.floor(Math.abs(((ArcCurve) curve).getDeltaAngle()) / ((float) Math.PI / 2)));
        }
        return Math.min(Math.abs(divisions), 64);
    }

    /**
     * The drawing state that save and restore swap as a whole; clone gives an independent copy
     * with its own matrix and scissor array.
     */
    private static class CanvasContext {
        private final float[] matrix;
        private PathStroke.JoinStyle strokeJoinStyle;
        private PathStroke.CapStyle strokeCapStyle;
        private float strokeWidth;
        private PaintStyle paintStyle;
        private Material.Blending blending;
        private int color;
        private float textSize;
        private short[] scissor;

        /**
         * Defaults: identity matrix, miter joins, butt caps, width 1, FILL style, normal blending,
         * opaque black and text size 12.
         */
        private CanvasContext() {
            matrix = Matrix3.getInstance();
            strokeJoinStyle = PathStroke.JoinStyle.MITER;
            strokeCapStyle = PathStroke.CapStyle.BUTT;
            strokeWidth = 1.0f;
            paintStyle = PaintStyle.FILL;
            blending = Material.Blending.NORMAL;
            color = 0xFF000000;
            textSize = 12.0f;
        }

        @Override
        public CanvasContext clone() {
            return new CanvasContext().copy(this);
        }

        /**
         * The matrix values and the scissor array are copied rather than shared, so changes after
         * save never reach the saved state.
         */
        private CanvasContext copy(CanvasContext other) {
            Matrix3.copy(other.matrix, matrix);
            scissor = other.scissor != null ? other.scissor.clone() : null;
            strokeWidth = other.strokeWidth;
            strokeJoinStyle = other.strokeJoinStyle;
            strokeCapStyle = other.strokeCapStyle;
            paintStyle = other.paintStyle;
            blending = other.blending;
            color = other.color;
            textSize = other.textSize;
            return this;
        }
    }

    /**
     * A queued path or polygon: fill and stroke ranges index into the frame's shared fill and
     * stroke lists, and a count of 0 means that part is not drawn.
     */
    private static class RenderableShape extends RenderableObject {
        private Box2 boundingBox;
        private float strokeWidth;
        /**
         * Ranges are in floats: two per fill vertex and three per stroke vertex.
         */
        private int fillStart = 0;
        private short fillCount = 0;
        private int strokeStart = 0;
        private short strokeCount = 0;
        /**
         * Set only by drawRect, drawRoundRect and drawCircle; other shapes go through the stencil
         * pass.
         */
        private boolean convex = false;
    }

    /**
     * Common fields of every queued item, copied from the context when it is recorded.
     */
    private abstract static class RenderableObject {
        protected short[] scissor;
        /**
         * Opaque white by default; every drawing method overwrites it when it creates the object.
         */
        protected int color = 0xFFFFFFFF;
        protected Material.Blending blending = Material.Blending.NORMAL;
    }

    /**
     * A queued text draw whose layout is done at render time, when the font is available.
     */
    private static class RenderableText extends RenderableObject {
        private String text;
        private HorizontalAlign horizontalAlign;
        private VerticalAlign verticalAlign;
        private PaintStyle paintStyle;
        private float strokeWidth;
        private float x;
        private float y;
        /**
         * -1 marks fit-to-box text, resolved in renderText using margin.
         */
        private float textSize;
        private float margin;
    }

    /**
     * A queued image; a width or height of zero or less selects the texture's own size when drawn.
     */
    private static class RenderableImage extends RenderableObject {
        private Texture texture;
        private float x;
        private float y;
        private float width;
        private float height;
    }

    /**
     * Cached geometry for one character: a fan for the stencil fill, strip buffers for its
     * outlines, and the pen positions where it appears in the text being rendered.
     */
    private static class GlyphGroup {
        private final FloatArrayBuffer fillVertices;
        private final ArrayList<FloatArrayBuffer> strokeVertices;
        private final FloatList offsets;
        /**
         * Hash of the font's full name; renderText drops groups whose id does not match the
         * current font.
         */
        private int fontId;

        /**
         * Builds both fill and outline geometry once from the glyph's shape, with y negated to
         * turn font coordinates into canvas coordinates.
         */
        private GlyphGroup(Glyph glyph) {
            fillVertices = new FloatArrayBuffer(2);
            strokeVertices = new ArrayList<>(1);
            offsets = new FloatList();

            // The shape is generated at size 1.0 and flattened with 6 divisions per curve;
            // renderText supplies the real size through the textSize/unitsPerEm scale in
            // offsetScale.
            Shape shape = glyph.generateShape(1.0f, 0, 0);
            ArrayList<Vector2> points = shape.getPoints(6);
            FloatList vertices = new FloatList();

            for (Vector2 point : points) {
                vertices.add(point.x, -point.y);
            }

            fillVertices.put(vertices.toArray());
            fillVertices.setNeedsUpdate(true);

            // Each contour and each hole gets its own strip buffer so no strip joins two separate
            // outlines.
            for (Shape subShape : shape.toShapes()) {
                appendStrokePoints(subShape.getPoints(6));
                for (ArrayList<Vector2> holePoints : subShape.getHolesPoints(6)) {
                    appendStrokePoints(holePoints);
                }
            }
        }

        /**
         * Strokes one contour with miter joins and butt caps into a new three-float buffer; null
         * or empty contours are skipped.
         */
        private void appendStrokePoints(ArrayList<Vector2> points) {
            if (points == null || points.isEmpty()) return;
            FloatList pathPoints = new FloatList();
            for (Vector2 point : points) {
                pathPoints.add(point.x, -point.y);
            }
            FloatList outVertices = new FloatList();
            PathStroke.create(pathPoints, PathStroke.JoinStyle.MITER, PathStroke.CapStyle.BUTT, 1, outVertices);
            FloatArrayBuffer vertices = new FloatArrayBuffer(3);
            vertices.put(outVertices.toArray());
            vertices.setNeedsUpdate(true);
            strokeVertices.add(vertices);
        }
    }

    /**
     * FILL records a fill, with a feathered edge when antialias is on, while STROKE records only
     * an outline of the current stroke width.
     */
    public enum PaintStyle {FILL, STROKE}

    public enum VerticalAlign {BASELINE, TOP, MIDDLE, BOTTOM}

    public enum HorizontalAlign {LEFT, CENTER, RIGHT}
}
