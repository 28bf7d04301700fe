/*
 * Gives a mesh material its own Lambert vertex and fragment shaders from raw resources, with no
 * state of its own; copying, hashing, defines and uniforms are inherited from MeshMaterial.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * The lambert material can be used to create "non-brilliant" objects.
 */
public class MeshLambertMaterial extends MeshMaterial {

    public MeshLambertMaterial() {
    }

    public MeshLambertMaterial(int color) {
        super(color);
    }

    public MeshLambertMaterial(Texture texture) {
        super(texture);
    }

    @Override
    public Material clone() {
        // Building a MeshLambertMaterial here keeps the Lambert shaders on the copy, along with
        // the class name that starts its hash.
        return new MeshLambertMaterial().copy(this);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.mesh_lambert_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.mesh_lambert_material_frag);
    }
}
