package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * Esta classe faz o assign em tempo de execução dos uniformes de um MeshGouraudMaterial.
 */
public class MeshGouraudMaterialUniforms extends MeshMaterialUniforms {

    /**
     * Instancia de uniformes.
     */
    private final int specularColorId;
    private final int shininessId;

    /**
     * Construtor.
     *
     * @param program Uma referência para o seu programa.
     */
    public MeshGouraudMaterialUniforms(int program) {
        super(program);

        this.specularColorId = GLES20.glGetUniformLocation(program, "specularColor");
        this.shininessId = GLES20.glGetUniformLocation(program, "shininess");
    }

    /**
     * Faz o assign dos uniformes.
     *
     * @param renderer O renderizador.
     * @param object   O objeto a ser vinculado com o material.
     * @param material O material a ser vinculado com o objeto.
     */
    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);

        // Only a MeshGouraudMaterial is accepted; any other material throws ClassCastException.
        MeshGouraudMaterial meshMaterial = (MeshGouraudMaterial) material;
        // No -1 check here; OpenGL ignores uniform calls with location -1.
        ColorUtils.glUniformColor(this.specularColorId, meshMaterial.getSpecularColor());
        GLES20.glUniform1f(this.shininessId, meshMaterial.getShininess());
    }

}
