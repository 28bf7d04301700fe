/*
 * Keeps a copy of the fixed-function GL state last set through it (clear colour, depth, colour
 * mask, polygon offset, stencil and scissor switches, culling, blending) and issues a GL call only
 * when a requested value differs from that copy. Every cached field starts as null, or NaN for the
 * offset factor, so the first call of each setter always reaches GL. Vertex attribute arrays are
 * tracked per draw: initAttributes clears the per-draw marks, enableAttribute marks and enables
 * each attribute used, and disableUnusedAttributes then turns off the rest. After GL state is
 * changed by other code, reset must be called, or the cache would skip calls that are needed.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.pelmerio.bricks3dengine.material.Material;

/**
 * Caches the GL state the renderer sets, so unchanged values make no GL call.
 */
public class GLState {

    /**
     * Attribute locations must be below this, or the arrays below throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_ATTRIBUTES = 16;

    /**
     * Marks the attributes used by the current draw, cleared by initAttributes.
     */
    private final boolean[] newAttributes = new boolean[MAX_ATTRIBUTES];
    private final boolean[] enabledAttributes = new boolean[MAX_ATTRIBUTES];
    /**
     * Divisors start at 0, so an attribute used only with divisor 0 never reaches
     * GLES30.glVertexAttribDivisor.
     */
    private final int[] attributeDivisors = new int[MAX_ATTRIBUTES];
    /**
     * Boxed so that null can mean "not set yet"; each setter tests for null before unboxing.
     */
    private Boolean depthTest, depthWrite, colorWrite, stencilTest, scissorTest, polygonOffset;
    /**
     * NaN differs from every float, so after construction or reset the next enabled offset is
     * always sent.
     */
    private float polygonOffsetFactor = Float.NaN, polygonOffsetUnits;
    private Material.FaceCulling faceCulling;
    private Material.Blending blending;
    private Boolean premultipliedAlpha;
    private Integer clearColor;

    public void setClearColor(int color) {
        if (clearColor == null || clearColor != color) {
            clearColor = color;
            // Each 0–255 channel is scaled to 0–1, e.g. 0xFF808080 gives 128/255 ≈ 0.502 for red,
            // green and blue, and 1 for alpha.
            GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f,
                    Color.blue(color) / 255f, Color.alpha(color) / 255f);
        }
    }

    public void setDepthTest(boolean value) {
        if (depthTest == null || depthTest != value) {
            depthTest = value;
            if (value) GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            else GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }
    }

    public void setDepthWrite(boolean value) {
        if (depthWrite == null || depthWrite != value) {
            depthWrite = value;
            GLES20.glDepthMask(value);
        }
    }

    public void setColorWrite(boolean value) {
        if (colorWrite == null || colorWrite != value) {
            colorWrite = value;
            GLES20.glColorMask(value, value, value, value);
        }
    }

    public void setPolygonOffset(boolean value, float factor, float units) {
        if (polygonOffset == null || polygonOffset != value) {
            polygonOffset = value;
            if (value) GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
            else GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
        }
        // Factor and units are sent only while the offset is enabled; when it is disabled they are
        // left cached as they were.
        if (value && (factor != polygonOffsetFactor || units != polygonOffsetUnits)) {
            polygonOffsetFactor = factor;
            polygonOffsetUnits = units;
            GLES20.glPolygonOffset(factor, units);
        }
    }

    public void setStencilTest(boolean value) {
        if (stencilTest == null || stencilTest != value) {
            stencilTest = value;
            if (value) GLES20.glEnable(GLES20.GL_STENCIL_TEST);
            else GLES20.glDisable(GLES20.GL_STENCIL_TEST);
        }
    }

    /**
     * Stencil function, stencil operation and scissor box are not cached, so these calls always
     * reach GL.
     */
    public void setStencilFunc(int func, int ref, int mask) {
        GLES20.glStencilFunc(func, ref, mask);
    }

    public void setStencilOp(int fail, int zFail, int zPass) {
        GLES20.glStencilOp(fail, zFail, zPass);
    }

    public void setScissorTest(boolean value) {
        if (scissorTest == null || scissorTest != value) {
            scissorTest = value;
            if (value) GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            else GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
    }

    public void scissor(int x, int y, int width, int height) {
        GLES20.glScissor(x, y, width, height);
    }

    public void setFaceCulling(Material.FaceCulling value) {
        if (faceCulling != value) {
            faceCulling = value;
            // NONE disables culling, leaving the cull-face mode unchanged; FRONT culls front faces
            // and every other value culls back faces.
            if (value == Material.FaceCulling.NONE) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
            } else {
                GLES20.glEnable(GLES20.GL_CULL_FACE);
                GLES20.glCullFace(value == Material.FaceCulling.FRONT ? GLES20.GL_FRONT : GLES20.GL_BACK);
            }
        }
    }

    /**
     * Sets the blend equation of a blending style; with premultiplied alpha the source colour is
     * not multiplied by its alpha again.
     */
    public void setBlending(Material.Blending value, boolean premultipliedAlpha) {
        // The style and the premultiplied flag are both compared, so switching only
        // premultiplication still resends the blend function.
        if (blending == value && this.premultipliedAlpha != null && this.premultipliedAlpha == premultipliedAlpha) {
            return;
        }
        blending = value;
        // Both values are cached before the NONE check, so a repeated NONE with the same flag
        // makes no GL call.
        this.premultipliedAlpha = premultipliedAlpha;
        if (value == Material.Blending.NONE) {
            GLES20.glDisable(GLES20.GL_BLEND);
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        // A premultiplied source colour is added unscaled; otherwise it is weighted by its alpha.
        int src = premultipliedAlpha ? GLES20.GL_ONE : GLES20.GL_SRC_ALPHA;
        switch (value) {
            case ADDITIVE:
                GLES20.glBlendFunc(src, GLES20.GL_ONE);
                break;
            case SUBTRACTIVE:
                GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_COLOR);
                break;
            case MULTIPLY:
                GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);
                break;
            case COPY:
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
                break;
            default:
                // Colour uses the source factor over 1 − source alpha, while alpha is always ONE
                // over 1 − source alpha.
                GLES20.glBlendFuncSeparate(src, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                        GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                break;
        }
    }

    /**
     * Starts collecting the attributes of a draw call; see disableUnusedAttributes.
     */
    public void initAttributes() {
        for (int i = 0; i < MAX_ATTRIBUTES; i++) {
            newAttributes[i] = false;
        }
    }

    public void enableAttribute(int location, int divisor) {
        // Marked even when already enabled, so disableUnusedAttributes keeps it.
        newAttributes[location] = true;
        if (!enabledAttributes[location]) {
            GLES20.glEnableVertexAttribArray(location);
            enabledAttributes[location] = true;
        }
        if (attributeDivisors[location] != divisor) {
            GLES30.glVertexAttribDivisor(location, divisor);
            attributeDivisors[location] = divisor;
        }
    }

    /**
     * Disables the attributes enabled earlier but not since initAttributes.
     */
    public void disableUnusedAttributes() {
        for (int i = 0; i < MAX_ATTRIBUTES; i++) {
            if (enabledAttributes[i] && !newAttributes[i]) {
                GLES20.glDisableVertexAttribArray(i);
                enabledAttributes[i] = false;
            }
        }
    }

    public void resetAttributesDivisor() {
        for (int i = 0; i < MAX_ATTRIBUTES; i++) {
            if (attributeDivisors[i] != 0) {
                GLES30.glVertexAttribDivisor(i, 0);
                attributeDivisors[i] = 0;
            }
        }
    }

    /**
     * Forgets the cached values, so the next calls set the GL state again.
     */
    public void reset() {
        depthTest = depthWrite = colorWrite = stencilTest = scissorTest = polygonOffset = premultipliedAlpha = null;
        polygonOffsetFactor = Float.NaN;
        faceCulling = null;
        blending = null;
        clearColor = null;
    }
}
