/*
 * A depth-only material whose single shader pair switches between instanced and plain variants for
 * each drawn object. Before each object it compares the object's type with its current flag and
 * flags a recompile on a change. The flag is also in the hash, so each variant has its own
 * program.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaskMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;

/**
 * Draws only the shape of objects (their depth), as the light sees them for a shadow map. Like
 * NormalMaterial, it takes whether the object is instanced from each object it draws.
 */
public class MaskMaterial extends Material {

    /**
     * Follows the last object drawn; starts as plain.
     */
    private boolean instanced = false;

    @Override
    public String hashValue() {
        return super.hashValue() + (instanced ? "t" : "f");
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (instanced) {
            defines.put("INSTANCED");
        }
    }

    @Override
    public Material onPreRenderObject(Object3D object) {
        // Drawing instanced and plain objects in turn flags a recompile at every switch.
        boolean instanced = object instanceof InstancedMesh;
        if (instanced != this.instanced) {
            this.instanced = instanced;
            needsUpdate = true;
        }
        return this;
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int program) {
        // Attributes are bound by MaskMaterialAttributes.
        return new MaskMaterialAttributes(program);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.mask_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.mask_material_frag);
    }
}
