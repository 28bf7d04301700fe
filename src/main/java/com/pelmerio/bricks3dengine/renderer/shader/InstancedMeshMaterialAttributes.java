/*
 * Binds the vertex attributes of an instanced mesh program: the constructor looks up attribute
 * locations once, and assign binds the base geometry's per-vertex buffers, the per-instance
 * transforms, and then either tile offsets or colors from the material. The casts in assign
 * require an InstancedGeometry and an InstancedMeshMaterial.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * Esta classe assina os atributos de um InstancedMeshMaterial.
 */
public class InstancedMeshMaterialAttributes extends MaterialAttributes {

    /**
     * Instancia de atributos.
     */
    private final int instanceColorId;
    private final int instanceTileOffsetId;
    /**
     * Locations of the position, quaternion and scale instance attributes, in that order, bound
     * together from the instanced geometry's transforms.
     */
    private final int[] transforms = new int[3];

    /**
     * Construtor.
     *
     * @param program Uma referência para o seu programa.
     */
    public InstancedMeshMaterialAttributes(int program) {
        super(program);
        this.transforms[0] = GLES20.glGetAttribLocation(program, "instancePosition");
        this.transforms[1] = GLES20.glGetAttribLocation(program, "instanceQuaternion");
        this.transforms[2] = GLES20.glGetAttribLocation(program, "instanceScale");
        this.instanceColorId = GLES20.glGetAttribLocation(program, "instanceColor");
        this.instanceTileOffsetId = GLES20.glGetAttribLocation(program, "instanceTileOffset");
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
        // These casts throw ClassCastException if any other geometry or material type is passed.
        InstancedGeometry instancedGeometry = (InstancedGeometry) geometry;
        Geometry baseGeometry = instancedGeometry.getBaseGeometry();
        InstancedMeshMaterial instancedMaterial = (InstancedMeshMaterial) material;
        // Per-vertex data comes from the shared base geometry; tangent and skin attributes are not
        // bound here.
        renderer.bindVertexAttribute(this.positionId, baseGeometry.vertices);
        renderer.bindVertexAttribute(this.uvId, baseGeometry.uvs);
        renderer.bindVertexAttribute(this.normalId, baseGeometry.normals);
        renderer.bindVertexAttribute(this.groupId, baseGeometry.groups);
        renderer.bindVertexAttribute(this.transforms, instancedGeometry.transforms);

        // A textured material binds tile offsets and leaves instance colors unbound; an untextured
        // one binds only colors.
        if (instancedMaterial.getTexture() != null) {
            renderer.bindVertexAttribute(this.instanceTileOffsetId, instancedMaterial.tileOffsets);
        } else {
            renderer.bindVertexAttribute(this.instanceColorId, instancedMaterial.colors);
        }
    }

}
