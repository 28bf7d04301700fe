/*
 * Measures each frame between onBeginDrawFrame and onEndDrawFrame, which must be called in that
 * order around every frame. Once at least a second has passed, it turns the counts into frames per
 * second for one Panel and into average, lowest and highest frame milliseconds for the other.
 * After every frame, both panels are drawn onto a GLCanvas overlay rendered with the renderer
 * given to setRenderer; without a renderer nothing is drawn. Each panel keeps a short history of
 * byte-scaled values, drawn as a graph in its lower half.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.os.SystemClock;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.ArrayList;

public class FrameRating {
    private GLRenderer renderer;
    private GLCanvas canvas;
    /**
     * Start of the current one-second window in elapsedRealtime milliseconds; 0 means no window
     * has started yet.
     */
    private long lastTime = 0;
    /**
     * Taken from currentThreadTimeMillis, so frame times count this thread's CPU time, not
     * wall-clock time.
     */
    private long startTime = 0;
    private int frameCount = 0;
    private float sumFrameTime = 0;
    private float minFrameTime = Float.MAX_VALUE;
    private float maxFrameTime = -Float.MAX_VALUE;
    /**
     * The second argument is the slot: the FPS panel sits at the top and the MS panel one panel
     * height below it.
     */
    private final Panel fpsPanel = new Panel(100, 0);
    private final Panel msPanel = new Panel(16, 1);

    public FrameRating() {
        fpsPanel.label = "FPS";
        fpsPanel.color = 0xD70000;
        msPanel.label = "MS";
        msPanel.color = 0x00D700;
    }

    public void setRenderer(GLRenderer renderer) {
        this.renderer = renderer;
    }

    public Panel getFPSPanel() {
        return this.fpsPanel;
    }

    public Panel getMSPanel() {
        return this.msPanel;
    }

    public void onBeginDrawFrame() {
        if (this.lastTime == 0) {
            this.lastTime = SystemClock.elapsedRealtime();
        }
        this.startTime = SystemClock.currentThreadTimeMillis();
    }

    private void update() {
        long time = SystemClock.elapsedRealtime();

        // Example: 58 frames over 1160 ms give 50 FPS. The ms values are capped at 99; frameCount
        // is at least 1 here because onEndDrawFrame counts the frame first.
        if (time >= this.lastTime + 1000) {
            this.fpsPanel.update(this.frameCount * 1000 / (float) (time - this.lastTime));
            this.msPanel.update(Math.min(this.sumFrameTime / this.frameCount, 99), Math.min(this.minFrameTime, 99), Math.min(this.maxFrameTime, 99));

            // Resetting min and max to the extremes lets the first frame of the next window set
            // both.
            this.lastTime = time;
            this.frameCount = 0;
            this.minFrameTime = Float.MAX_VALUE;
            this.maxFrameTime = -Float.MAX_VALUE;
            this.sumFrameTime = 0;
        }

        // Panels are redrawn every frame, although their numbers change only once per window.
        this.drawPanel(this.fpsPanel);
        this.drawPanel(this.msPanel);
    }

    public void onEndDrawFrame() {
        this.frameCount++;

        final long time = SystemClock.currentThreadTimeMillis();
        // Example: a 25 ms frame counts as 16, msPanel's maxValue, so the average, minimum and
        // maximum never exceed 16.
        final float frameTime = Math.min(this.msPanel.maxValue, time - this.startTime);

        this.minFrameTime = Math.min(frameTime, this.minFrameTime);
        this.maxFrameTime = Math.max(frameTime, this.maxFrameTime);

        this.sumFrameTime += frameTime;

        this.update();
    }

    private void drawPanel(Panel panel) {
        // A panel stays disabled until it has received a positive value, so nothing is drawn
        // during the first window.
        if (!panel.visible || !panel.enabled) {
            return;
        }

        if (this.renderer == null) {
            return;
        }

        // The canvas is created once, at the viewport size seen on the first draw, and reused
        // after that.
        if (this.canvas == null) {
            this.canvas = new GLCanvas(this.renderer.viewport.width, this.renderer.viewport.height, false);
            this.canvas.setAntialias(false);
        }

        final Context context = this.renderer.getContext();
        final int width = UnitUtils.dpToPx(110, context);
        final int height = UnitUtils.dpToPx(80, context);
        final int padding = UnitUtils.dpToPx(5, context);
        final String statisticsText = "(" + Math.round(panel.min) + "-" + Math.round(panel.max) + ")";
        final GLCanvas canvas = this.canvas;

        canvas.clear();
        canvas.resetTransform();

        // Shifts the panel down by its order, e.g. the MS panel at order 1 starts 80 dp lower.
        canvas.translate(0, panel.order * height);

        final int backgroundColor = ColorUtils.multiply(panel.color, 0.3f);

        canvas.setColor(backgroundColor, 0.6f);
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        canvas.drawRect(0, 0, width, height);

        // The graph fills the lower half inside the padding; the upper half holds the value, the
        // label and the min-max text.
        final float graphX = padding;
        final float graphY = height / 2f + padding;
        final float graphWidth = width - padding * 2;
        final float graphHeight = height / 2f - padding * 2;

        canvas.setColor(backgroundColor);
        canvas.drawRect(graphX, graphY, graphWidth, graphHeight);

        canvas.setColor(panel.color);
        canvas.setTextSize(UnitUtils.dpToPx(34, context));
        canvas.drawText(panel.value, padding * 2f, height / 4f + padding / 2f, GLCanvas.HorizontalAlign.LEFT, GLCanvas.VerticalAlign.MIDDLE);

        canvas.setTextSize(UnitUtils.dpToPx(14, context));
        canvas.drawText(panel.label, graphWidth, height / 4f, GLCanvas.HorizontalAlign.RIGHT, GLCanvas.VerticalAlign.BOTTOM);

        canvas.setTextSize(UnitUtils.dpToPx(12, context));
        canvas.drawText(statisticsText, graphWidth, height / 4f + padding * 0.75f, GLCanvas.HorizontalAlign.RIGHT, GLCanvas.VerticalAlign.TOP);

        int x = width - padding;
        // Sixteen steps across the graph width join seventeen samples, which is why the history is
        // trimmed to 17 entries.
        final float graphElementWidth = graphWidth / 16f;

        canvas.beginPath();
        // The path starts at the bottom right, rises to each sample from the newest on the right
        // to the oldest on the left, and drops back to the bottom after the oldest.
        canvas.moveTo(x, height - padding);

        while (panel.graph.size() > 17) {
            panel.graph.remove(0);
        }

        // Clipping keeps the path inside the graph rectangle.
        canvas.scissor(graphX, graphY, graphWidth, graphHeight);

        for (int i = panel.graph.size() - 1; i >= 0; i--) {
            // Masking undoes Java's signed byte, e.g. a stored 153 reads back as -103, and & 0xff
            // restores 153, a fraction of 0.6.
            final float fraction = (panel.graph.get(i) & 0xff) / 255f;
            final float graphElementY = fraction * graphHeight;
            canvas.lineTo(x, height - padding - graphElementY);
            if (i == 0) canvas.lineTo(x, height - padding);
            x -= graphElementWidth;
        }

        canvas.drawPath();

        canvas.resetScissor();
        canvas.render(this.renderer);
    }

    /**
     * One readout: a rounded current value, a min-max range and a graph history that grows by one
     * entry per update once the panel is enabled.
     */
    public static class Panel {
        /**
         * Value that fills the graph to full height; larger values are clamped to it.
         */
        private final int maxValue;
        private final int order;
        private String label = "";
        private int value;
        /**
         * Only the three-argument update overwrites min and max; the one-argument form widens
         * them, so for the FPS panel they span every value since creation.
         */
        private float min = Float.MAX_VALUE;
        private float max = -Float.MAX_VALUE;
        private boolean visible = true;
        private boolean enabled = false;
        private int color;
        private final ArrayList<Byte> graph = new ArrayList<>();

        public Panel(int maxValue, int order) {
            this.maxValue = maxValue;
            this.order = order;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        /**
         * Passing the window's minimum and maximum replaces the range, and folding value into it
         * afterwards leaves it unchanged when value lies between them.
         */
        public void update(float value, float min, float max) {
            this.min = min;
            this.max = max;

            this.update(value);
        }

        public void update(float value) {
            this.value = Math.round(value);
            this.min = Math.min(this.min, value);
            this.max = Math.max(this.max, value);

            if (!this.enabled && value > 0) {
                this.enabled = true;
            }

            if (this.enabled) {
                // Scales to 0–255, e.g. 60 FPS out of 100 gives 153. Above maxValue it stays at
                // 255, e.g. 120 FPS, so the cast to a byte never wraps.
                this.graph.add((byte) (Math.min(value, this.maxValue) / this.maxValue * 255));
            }
        }
    }
}
