/*
 * A line material whose dashed mode is a shader define and whose dash and gap sizes are uniforms.
 * When the program has a lineDistance attribute, a per-vertex buffer is filled for each geometry,
 * cached in a weak map and rebuilt when that geometry's vertices change.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;

import java.util.WeakHashMap;

/**
 * A material for lines, solid or dashed.
 */
public class LineMaterial extends Material {

    /**
     * Width defaults to 1, and dashes are 3 long with gaps of 1 until set otherwise.
     */
    private float lineWidth = 1f;
    private boolean dashedLine = false;
    private float dashSize = 3f;
    private float gapSize = 1f;

    public LineMaterial() {
    }

    public LineMaterial(int color) {
        // color is the base Material field.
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
        // Only toggling dashes changes the shader; sizes and width are stored without flagging a
        // recompile.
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
    public String hashValue() {
        // The flag is part of the hash, so solid and dashed lines use separate programs.
        return super.hashValue() + (dashedLine ? "t" : "f");
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (dashedLine) {
            defines.put("DASHED_LINE");
        }
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int program) {
        return new MaterialUniforms(program) {
            private final int dashSizeId = GLES20.glGetUniformLocation(program, "dashSize");
            private final int gapSizeId = GLES20.glGetUniformLocation(program, "gapSize");

            @Override
            public void assign(GLRenderer renderer, Object3D object, Material material) {
                super.assign(renderer, object, material);
                // Both sizes are sent on every draw; the casts expect a LineMaterial.
                GLES20.glUniform1f(dashSizeId, ((LineMaterial) material).dashSize);
                GLES20.glUniform1f(gapSizeId, ((LineMaterial) material).gapSize);
            }
        };
    }

    /**
     * Dashed lines also get, per vertex, the distance from the start of its segment (each pair
     * of vertices is one segment), worked out once per geometry.
     */
    @Override
    public MaterialAttributes getMaterialAttributes(int program) {
        return new MaterialAttributes(program) {
            private final int lineDistanceId = GLES20.glGetAttribLocation(program, "lineDistance");
            // Weak keys let a cached buffer go once its geometry is no longer referenced
            // elsewhere.
            private final WeakHashMap<Geometry, FloatArrayBuffer> distances = new WeakHashMap<>();

            @Override
            public void assign(GLRenderer renderer, Geometry geometry, Material material) {
                // Read before super.assign, so the check sees the vertices' update flag as it was
                // on entry.
                boolean changed = geometry.vertices.needsUpdate();
                super.assign(renderer, geometry, material);
                // -1 means the program has no active lineDistance attribute, so nothing is
                // computed or bound.
                if (lineDistanceId == -1) return;
                FloatArrayBuffer buffer = distances.get(geometry);
                if (buffer == null || changed) {
                    float[] v = geometry.vertices.array();
                    float[] values = new float[geometry.vertices.count()];
                    // Even vertices stay 0 and each odd one gets its segment's length: (0, 0, 0)
                    // to (3, 4, 0) gives 0 and 5. With an odd count, the last vertex stays 0.
                    for (int i = 1; i < values.length; i += 2) {
                        values[i] = (float) Math.sqrt(Math.pow(v[i * 3] - v[i * 3 - 3], 2)
                                + Math.pow(v[i * 3 + 1] - v[i * 3 - 2], 2) + Math.pow(v[i * 3 + 2] - v[i * 3 - 1], 2));
                    }
                    // A fresh buffer replaces the cached one and is flagged for upload.
                    buffer = new FloatArrayBuffer(1);
                    buffer.put(values);
                    buffer.setNeedsUpdate(true);
                    distances.put(geometry, buffer);
                }
                // Bound on every draw, whether cached or not.
                renderer.bindVertexAttribute(lineDistanceId, buffer);
            }
        };
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.line_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.line_material_frag);
    }
}
