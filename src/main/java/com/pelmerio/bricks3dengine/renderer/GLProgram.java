/*
 * Compiles and links one program for a material under the renderer's current lights and shadow
 * settings. The constructor asks the renderer, then the material, to add defines, and prefixes
 * both shaders with precision and defines. After linking, it looks up the material's uniform and
 * attribute locations in the linked program. GLRenderer caches the result by material hash and
 * lights key. A compile or link failure throws with the GL log.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;

/**
 * A linked shader program built from a material's shaders and defines, with its uniform and
 * attribute blocks. The shaders get a prefix with the precision, the defines and the standard
 * matrices and vertex attributes, so they don't declare those themselves.
 */
public class GLProgram {

    private static final String VERTEX_PREFIX = String.join("\n",
            "uniform mat4 modelMatrix;",
            "uniform mat4 modelViewMatrix;",
            "uniform mat4 projectionMatrix;",
            "uniform mat4 viewMatrix;",
            "uniform vec3 cameraPosition;",
            "attribute vec3 position;",
            "attribute vec3 normal;",
            "attribute vec2 uv;",
            "");

    public final int programId;
    public final MaterialUniforms uniforms;
    public final MaterialAttributes attributes;
    /**
     * The renderer's lights key when this program was built; see GLRenderer.
     */
    final String lightsKey;

    public GLProgram(GLRenderer renderer, Material material) {
        Defines defines = new Defines();
        // The renderer adds its defines before the material, so the material can see or extend
        // them. The returned key is kept to detect later light changes.
        lightsKey = renderer.onCompileShader(material, defines);
        material.onCompileShader(defines);
        String precision = material.getPrecision().toString();
        // The material's precision applies to both float and int, and the defines follow as text,
        // ahead of any shader code.
        String header = "precision " + precision + " float;\nprecision " + precision + " int;\n" + defines;
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER,
                header + VERTEX_PREFIX + material.getVertexShader(renderer.getContext()));
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER,
                header + material.getFragmentShader(renderer.getContext()));
        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vertexShader);
        GLES20.glAttachShader(programId, fragmentShader);
        GLES20.glLinkProgram(programId);
        // Flagged shaders are deleted together with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, status, 0);
        // On failure the program is deleted and an exception thrown, so no half-built program
        // reaches the renderer's cache.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(programId);
            GLES20.glDeleteProgram(programId);
            throw new IllegalStateException("Program of " + material.getClass().getSimpleName()
                    + " did not link: " + log);
        }
        // Locations can only be queried once the link has succeeded.
        uniforms = material.getMaterialUniforms(programId);
        attributes = material.getMaterialAttributes(programId);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            // The message carries the full prefixed source, so positions in the log can be matched
            // against the header plus the shader text.
            throw new IllegalStateException("Shader did not compile: " + log + "\n" + source);
        }
        return shader;
    }

    public void use() {
        GLES20.glUseProgram(programId);
    }

    public void onDestroy() {
        GLES20.glDeleteProgram(programId);
    }
}
