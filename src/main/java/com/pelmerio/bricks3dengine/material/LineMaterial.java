package com.pelmerio.bricks3dengine.material;

import android.content.Context;

/**
 * A material for lines, solid or dashed.
 */
public class LineMaterial extends Material {

    private float lineWidth = 1f;
    private boolean dashedLine = false;
    private float dashSize = 3f;
    private float gapSize = 1f;

    public LineMaterial() {
    }

    public LineMaterial(int color) {
        this.color = color;
    }

    public LineMaterial(int color, float lineWidth) {
        this.color = color;
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public LineMaterial setLineWidth(float value) {
        lineWidth = value;
        return this;
    }

    public boolean isDashedLine() {
        return dashedLine;
    }

    public LineMaterial setDashedLine(boolean value) {
        needsUpdate |= value != dashedLine;
        dashedLine = value;
        return this;
    }

    public float getDashSize() {
        return dashSize;
    }

    public LineMaterial setDashSize(float value) {
        dashSize = value;
        return this;
    }

    public float getGapSize() {
        return gapSize;
    }

    public LineMaterial setGapSize(float value) {
        gapSize = value;
        return this;
    }

    @Override
    public String getVertexShader(Context context) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public String getFragmentShader(Context context) {
        throw new UnsupportedOperationException("not written yet");
    }
}
