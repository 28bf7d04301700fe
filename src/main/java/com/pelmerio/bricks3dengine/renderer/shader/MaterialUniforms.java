package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * Esta classe faz o assign em tempo de execução dos uniformes de um Material.
 * Alguns materiais exigem uniformes adicionais e uma instancia personalizada deve ser implementada.
 */
public class MaterialUniforms {

    /**
     * Instancia de uniformes.
     */
    public final int viewMatrixId;
    public final int projectionMatrixId;
    public final int modelViewMatrixId;
    public final int modelMatrixId;
    public final int cameraPositionId;
    public final int colorId;
    public final int opacityId;
    public final int fogColorId;
    public final int fogRangeId;
    public final int ambientLightColorId;
    public final int[] directionalLight;
    public final int[] pointLight;
    public final int[] hemisphereLight;
    public final int[] spotLight;
    public final int shadowMatrixId;
    public final int shadowMapId;
    public final int shadowLightDirectionId;
    public final int skinInverseMatrixId;
    public final int boneMatricesId;

    /**
     * Constantes.
     */
    public final boolean useFogUniforms;
    public final boolean useLightUniforms;
    public final boolean useShadowMapUniforms;

    /**
     * Construtor.
     *
     * @param program Uma referência para o seu programa.
     */
    public MaterialUniforms(int program) {
        // Each location is -1 when the program does not use the uniform.
        this.viewMatrixId = GLES20.glGetUniformLocation(program, "viewMatrix");
        this.projectionMatrixId = GLES20.glGetUniformLocation(program, "projectionMatrix");
        this.modelViewMatrixId = GLES20.glGetUniformLocation(program, "modelViewMatrix");
        this.modelMatrixId = GLES20.glGetUniformLocation(program, "modelMatrix");
        this.cameraPositionId = GLES20.glGetUniformLocation(program, "cameraPosition");
        this.colorId = GLES20.glGetUniformLocation(program, "color");
        this.opacityId = GLES20.glGetUniformLocation(program, "opacity");
        this.fogColorId = GLES20.glGetUniformLocation(program, "fogColor");
        this.fogRangeId = GLES20.glGetUniformLocation(program, "fogRange");
        this.directionalLight = LightUniforms.getUniformLocations(program, LightUniforms.directionalLightUniformNames);
        this.pointLight = LightUniforms.getUniformLocations(program, LightUniforms.pointLightUniformNames);
        this.hemisphereLight = LightUniforms.getUniformLocations(program, LightUniforms.hemisphereLightUniformNames);
        this.spotLight = LightUniforms.getUniformLocations(program, LightUniforms.spotLightUniformNames);
        this.ambientLightColorId = GLES20.glGetUniformLocation(program, "ambientLightColor");
        this.shadowMatrixId = GLES20.glGetUniformLocation(program, "shadowMatrix");
        this.shadowMapId = GLES20.glGetUniformLocation(program, "shadowMap");
        this.shadowLightDirectionId = GLES20.glGetUniformLocation(program, "shadowLightDirection");
        this.skinInverseMatrixId = GLES20.glGetUniformLocation(program, "skinInverseMatrix");
        this.boneMatricesId = GLES20.glGetUniformLocation(program, "boneMatrices");

        // True when ambientLightColor exists or any light location array is non-null.
        this.useLightUniforms = this.ambientLightColorId != -1 ||
                this.directionalLight != null ||
                this.pointLight != null ||
                this.hemisphereLight != null ||
                this.spotLight != null;
        // Fog needs both uniforms; shadows need all three.
        this.useFogUniforms = this.fogColorId != -1 && this.fogRangeId != -1;
        this.useShadowMapUniforms = this.shadowMatrixId != -1 && this.shadowMapId != -1 && this.shadowLightDirectionId != -1;
    }

    /**
     * Faz o assign dos uniformes.
     *
     * @param renderer O renderizador.
     * @param object   O objeto a ser vinculado com o material.
     * @param material O material a ser vinculado com o objeto.
     */
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        // Colour and opacity are set only when the program has them.
        if (this.colorId != -1) {
            float[] colors = material.getColors();

            if (colors != null) {
                // Three floats per colour, so 12 floats upload 4 vec3 values.
                GLES20.glUniform3fv(this.colorId, colors.length / 3, colors, 0);
            } else {
                // Without a colour array the single material colour is used.
                ColorUtils.glUniformColor(this.colorId, material.getColor());
            }
        }

        if (this.opacityId != -1) {
            GLES20.glUniform1f(this.opacityId, material.getOpacity());
        }
    }

    /**
     * Chamado quando o programa muda, para alterar propriedades que são independentes do objeto.
     *
     * @param renderer O renderizador.
     * @param camera   A câmera.
     * @param material O material.
     */
    public void onProgramChanged(GLRenderer renderer, Camera camera, Material material) {
    }

}
