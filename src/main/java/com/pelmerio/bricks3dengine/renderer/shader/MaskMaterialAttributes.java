package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * Esta classe faz o assign em tempo de execução dos atributos de um MaskMaterial.
 */
public class MaskMaterialAttributes extends MaterialAttributes {

    /**
     * Instancia de atributos.
     */
    private final int[] transforms = new int[3];

    /**
     * Construtor.
     *
     * @param program Uma referência para o seu programa.
     */
    public MaskMaterialAttributes(int program) {
        super(program);
        // Same order as the transforms layout bound in assign.
        this.transforms[0] = GLES20.glGetAttribLocation(program, "instancePosition");
        this.transforms[1] = GLES20.glGetAttribLocation(program, "instanceQuaternion");
        this.transforms[2] = GLES20.glGetAttribLocation(program, "instanceScale");
    }

    /**
     * Assina os atributos de uma geometria e um material.
     *
     * @param renderer O renderizador.
     * @param geometry A geometria.
     * @param material O material.
     */
    @Override
    public void assign(GLRenderer renderer, Geometry geometry, Material material) {
        // Instanced geometry binds base vertices, uvs and normals plus instance transforms; other
        // geometry binds the full base set.
        if (geometry instanceof InstancedGeometry) {
            InstancedGeometry instancedGeometry = (InstancedGeometry) geometry;
            Geometry baseGeometry = instancedGeometry.getBaseGeometry();
            renderer.bindVertexAttribute(this.positionId, baseGeometry.vertices);
            renderer.bindVertexAttribute(this.uvId, baseGeometry.uvs);
            renderer.bindVertexAttribute(this.normalId, baseGeometry.normals);
            renderer.bindVertexAttribute(this.transforms, instancedGeometry.transforms);
        } else {
            super.assign(renderer, geometry, material);
        }
    }

}
