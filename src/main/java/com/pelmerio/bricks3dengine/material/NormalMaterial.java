/*
 * Material that draws objects with a normal-based shader loaded from raw resources, and adjusts
 * itself to each object just before it is drawn. onPreRenderObject copies the object's own face
 * culling, checks whether the object is an InstancedMesh, compares the skinned bone count with
 * _boneCount, and sets needsUpdate when either differs. hashValue and onCompileShader both read
 * the resulting instanced flag, so the INSTANCED define and the hash suffix always agree.
 * onPostRenderObject restores back-face culling, so the two render hooks are meant to bracket each
 * object.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.NormalMaterialAttributes;

public class NormalMaterial extends Material {

    /**
     * Records whether the last object seen was an InstancedMesh; it drives both the INSTANCED
     * define and the "t"/"f" hash suffix.
     */
    private boolean instanced = false;

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.normal_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.normal_material_frag);
    }

    @Override
    public String hashValue() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.hashValue());
        buffer.append(instanced ? "t" : "f");
        return buffer.toString();
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int program) {
        return new NormalMaterialAttributes(program);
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
        // Objects that are not skinned count as zero bones.
        int boneCount = (object instanceof SkinnedMesh) ? ((SkinnedMesh) object).getBoneCount() : 0;
        Material material = object.getMaterial();
        if (material != null) {
            faceCulling = material.getFaceCulling();
        }
        boolean instanced = object instanceof InstancedMesh;
        if (instanced != this.instanced || boneCount != _boneCount) {
            this.instanced = instanced;
            needsUpdate = true;
        }
        return this;
    }

    @Override
    public void onPostRenderObject(Object3D object) {
        faceCulling = FaceCulling.BACK;
    }

}
