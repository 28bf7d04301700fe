/*
 * User-defined material whose vertex and fragment source, uniforms, attributes and extra defines
 * are all supplied by the caller. Until they are replaced, the default shaders pass the uv
 * attribute through and sample sceneTexture at it. Uniforms and attributes live in lists that are
 * searched linearly by name. The assign methods walk those lists in insertion order: each uniform
 * calls its own assign, and each attribute binds its buffer at its stored location.
 * onCompileShader merges the public defines into the compile set after the base defines.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Attribute;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.Extensions;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.ShaderMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.ShaderMaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

import java.util.ArrayList;

public class ShaderMaterial extends Material {

    private final ArrayList<Uniform> uniforms = new ArrayList<>();
    private final ArrayList<Attribute> attributes = new ArrayList<>();

    private String vertexShader = StringUtils.join(
            "varying vec2 vUV;",
            "void main() {",
            "vUV = uv;",
            "gl_Position = projectionMatrix * modelViewMatrix * vec4(position, 1.0);",
            "}"
    );

    private String fragmentShader = StringUtils.join(
            "uniform sampler2D sceneTexture;",
            "varying vec2 vUV;",
            "void main() {",
            "gl_FragColor = texture2D(sceneTexture, vUV);",
            "}"
    );

    public final Defines defines = new Defines();
    public final Extensions extensions = new Extensions();

    public ShaderMaterial(String name) {
        super(name);
    }

    /**
     * Scans the list and returns the first uniform whose name matches, or null when none exists.
     */
    public Uniform uniform(String name) {
        for (Uniform uniform : uniforms) {
            if (uniform.name.equals(name)) {
                return uniform;
            }
        }
        return null;
    }

    public Attribute attribute(String name) {
        for (Attribute attribute : attributes) {
            if (attribute.name.equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    public void addUniform(String name, Uniform.Type type) {
        addUniform(name, type, null);
    }

    /**
     * An existing name keeps its original type and only has its value replaced, so uniform names
     * stay unique in the list.
     */
    public void addUniform(String name, Uniform.Type type, Object value) {
        Uniform uniform = uniform(name);
        if (uniform != null) {
            uniform.value = value;
        } else {
            uniforms.add(new Uniform(name, type, value));
        }
    }

    public boolean removeUniform(String name) {
        // Scans from the end and stops at the first match, so it removes at most one entry.
        for (int i = uniforms.size() - 1; i >= 0; i--) {
            if (uniforms.get(i).name.equals(name)) {
                uniforms.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * There is no duplicate check, so adding a name twice keeps both entries. attribute() then
     * returns the earlier one, while removeAttribute removes the later one.
     */
    public void addAttribute(String name, FloatArrayBuffer buffer) {
        attributes.add(new Attribute(name, buffer));
    }

    public boolean removeAttribute(String name) {
        for (int i = attributes.size() - 1; i >= 0; i--) {
            if (attributes.get(i).name.equals(name)) {
                attributes.remove(i);
                return true;
            }
        }
        return false;
    }

    public void setVertexShader(String vertexShader) {
        this.vertexShader = vertexShader;
    }

    /**
     * Reads the raw resource right away, so a context is needed only here and not in
     * getVertexShader.
     */
    public void setVertexShader(Context context, int rawId) {
        this.vertexShader = FileUtils.readTextFile(context, rawId);
    }

    public void setVertexShader(String... lines) {
        this.vertexShader = StringUtils.join(lines);
    }

    public void setFragmentShader(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    public void setFragmentShader(Context context, int rawId) {
        this.fragmentShader = FileUtils.readTextFile(context, rawId);
    }

    public void setFragmentShader(String... lines) {
        this.fragmentShader = StringUtils.join(lines);
    }

    /**
     * Returns the live list, so changes made by callers affect what onAssignMaterialUniforms
     * assigns.
     */
    public ArrayList<Uniform> getUniforms() {
        return uniforms;
    }

    public ArrayList<Attribute> getAttributes() {
        return attributes;
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int program) {
        return new ShaderMaterialUniforms(program);
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int program) {
        return new ShaderMaterialAttributes(program);
    }

    /**
     * Ignores the context and returns whatever source was set last.
     */
    @Override
    public String getVertexShader(Context context) {
        return vertexShader;
    }

    @Override
    public String getFragmentShader(Context context) {
        return fragmentShader;
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        // The caller's defines are added after the base ones from super.
        defines.addAll(this.defines);
    }

    public void onAssignMaterialUniforms(GLRenderer renderer) {
        for (Uniform uniform : uniforms) {
            uniform.assign(renderer);
        }
    }

    public void onAssignMaterialAttributes(GLRenderer renderer) {
        for (Attribute attribute : attributes) {
            // Uses the location already stored on each attribute; this method does no lookup of
            // its own.
            renderer.bindVertexAttribute(attribute.location, attribute.value);
        }
    }

}
