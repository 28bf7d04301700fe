/*
 * Renders the cube map captured by a CubeCamera into a flat equirectangular image and returns it
 * as a Bitmap. The constructor builds a scene holding a single Quad viewed by a fixed orthographic
 * camera. The Quad's shader maps each UV to a direction and samples the cube map there. convert
 * binds the cube camera's render target to the cubeMap uniform, draws into this object's
 * RenderTarget and reads the pixels back. setSize swaps that target; the default is 2048x1024.
 */
package com.pelmerio.bricks3dengine.core;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.camera.CubeCamera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.objects.Quad;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;

public class CubemapToEquirectangular {

    private final GLRenderer renderer;
    private final Scene scene = new Scene();
    private final OrthographicCamera camera = new OrthographicCamera(-1, 1, 1, -1, 0, 1);
    private final Quad quad = new Quad();
    private RenderTarget renderTarget;

    public CubemapToEquirectangular(GLRenderer renderer) {
        this.renderer = renderer;
        scene.addChild(quad);
        // The matrix is computed once and auto-update is turned off, because neither the camera
        // nor the scene moves after construction.
        camera.updateMatrix();
        scene.setMatrixAutoUpdate(false);
        camera.setMatrixAutoUpdate(false);
        // A 2:1 size matches the 360 degrees of longitude against the 180 degrees of latitude.
        setSize(2048, 1024);

        ShaderMaterial material = new ShaderMaterial("CubemapToEquirectangularMaterial");
        material.setVertexShader(
                "varying vec2 vUV;",

                "void main()  {",

                "vUV = uv;",
                "gl_Position = projectionMatrix * modelViewMatrix * vec4(position, 1.0);",
                "}"
        );

        // vUV.x from 0 to 1 spans longitude -PI to PI, shifted by PI/2; vUV.y spans latitude 0 to
        // PI. For example, vUV = (0.5, 0.5) gives longitude PI/2 and latitude PI/2, so dir = (-1,
        // 0, 0). vUV.y = 0 samples straight up, +Y.
        material.setFragmentShader(
                "uniform samplerCube cubeMap;",
                "varying vec2 vUV;",
                "const float PI = 3.141592653589793;",

                "void main()  {",

                "float longitude = vUV.x * 2.0 * PI - PI + PI / 2.0;",
                "float latitude = vUV.y * PI;",
                "vec3 dir = vec3(",
                "-sin(longitude) * sin(latitude),",
                "cos(latitude),",
                "-cos(longitude) * sin(latitude)",
                ");",
                "dir = normalize(dir);",
                "gl_FragColor = textureCube(cubeMap, dir);",
                "}"
        );

        material.addUniform("cubeMap", Uniform.Type.t);
        // Requests high float precision for the trigonometric direction math.
        material.setPrecision(Material.Precision.HIGHP);
        quad.setMaterial(material);
    }

    public void setSize(int width, int height) {
        if (renderTarget != null) {
            // The previous target is released through onDestroy before it is replaced.
            renderTarget.onDestroy();
        }
        renderTarget = new RenderTarget(width, height);
    }

    public RenderTarget getRenderTarget() {
        return renderTarget;
    }

    public Bitmap convert(CubeCamera cubeCamera) {
        ShaderMaterial material = (ShaderMaterial) quad.getMaterial();
        // The uniform is set on every call, so one converter can serve different cube cameras.
        material.uniform("cubeMap").value = cubeCamera.getRenderTarget();
        renderer.drawFrame(scene, camera, renderTarget);
        short width = renderTarget.getWidth();
        short height = renderTarget.getHeight();
        // Each call allocates a new ARGB_8888 bitmap; at 2048x1024 that is 2048*1024*4 = 8,388,608
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        renderer.readPixels(0, 0, width, height, bitmap, true);
        return bitmap;
    }
}
