package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * Esta classe faz o assign em tempo de execução dos atributos de um Material.
 * Alguns materiais exigem atributos adicionais e uma instancia personalizada deve
 * ser implementada.
 */
public class MaterialAttributes {

    /**
     * Instancia de atributos.
     */
    public final int positionId;
    public final int uvId;
    public final int normalId;
    public final int tangentId;
    public final int groupId;
    private final int skinIndexId;
    private final int skinWeightId;

    /**
     * Construtor.
     *
     * @param program Uma referência para o seu programa.
     */
    public MaterialAttributes(int program) {
        // glGetAttribLocation returns -1 for a name the program does not use as an active
        // attribute.
        this.positionId = GLES20.glGetAttribLocation(program, "position");
        this.uvId = GLES20.glGetAttribLocation(program, "uv");
        this.normalId = GLES20.glGetAttribLocation(program, "normal");
        this.tangentId = GLES20.glGetAttribLocation(program, "tangent");
        this.groupId = GLES20.glGetAttribLocation(program, "group");
        this.skinIndexId = GLES20.glGetAttribLocation(program, "skinIndex");
        this.skinWeightId = GLES20.glGetAttribLocation(program, "skinWeight");
    }

    /**
     * Faz o assign dos atributos.
     *
     * @param renderer O renderizador.
     * @param geometry A geometria a ser vinculada com o material.
     * @param material O material a ser vinculado com a geometria.
     */
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        // All seven attributes are bound for every geometry, whether or not the program uses them.
        renderer.bindVertexAttribute(this.positionId, geometry.vertices);
        renderer.bindVertexAttribute(this.uvId, geometry.uvs);
        renderer.bindVertexAttribute(this.normalId, geometry.normals);
        renderer.bindVertexAttribute(this.tangentId, geometry.tangents);
        renderer.bindVertexAttribute(this.groupId, geometry.groups);
        renderer.bindVertexAttribute(this.skinIndexId, geometry.skinIndices);
        renderer.bindVertexAttribute(this.skinWeightId, geometry.skinWeights);
    }

    /**
     * Indica se pode fazer o assign dos atributos de um determinado material.
     *
     * @return Retorna true se pode assinar o material.
     */
    public boolean canAssignAttributes() {
        // The base class always allows assignment.
        return true;
    }

}
