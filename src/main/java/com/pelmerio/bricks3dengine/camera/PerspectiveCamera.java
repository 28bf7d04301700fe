/*
 * Perspective camera that builds its projection from fov, aspect and the clip distances, with
 * helpers that place it to frame an object. fitToObject collects a world bounding box of the
 * object's vertices and takes a bounding sphere from the box diagonal. It then moves the camera to
 * the distance at which that sphere fits the narrower half angle. The setters only store their
 * values, so updateProjectionMatrix must be called afterwards.
 */
package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * Perspective projection with a vertical field of view in degrees.
 */
public class PerspectiveCamera extends Camera {

    protected float fov;
    protected float aspect;

    public PerspectiveCamera(float fov, float aspect, float near, float far) {
        super(near, far);
        this.fov = fov;
        this.aspect = aspect;
        updateProjectionMatrix();
    }

    /**
     * Copies the transform and projection settings of source.
     */
    public PerspectiveCamera(PerspectiveCamera source) {
        // Builds the projection from the settings of source, then copy takes its Object3D state;
        // up is copied here as well.
        this(source.fov, source.aspect, source.near, source.far);
        copy(source);
        up.copy(source.up);
    }

    public float getFOV() {
        return fov;
    }

    public PerspectiveCamera setFOV(float fov) {
        this.fov = fov;
        return this;
    }

    public float getAspect() {
        return aspect;
    }

    public PerspectiveCamera setAspect(float aspect) {
        this.aspect = aspect;
        return this;
    }

    @Override
    public void updateProjectionMatrix() {
        final float[] m = projectionMatrix;
        // f is the cotangent of half the vertical angle; fov 90 gives f 1.
        final float f = 1f / (float) Math.tan(Math.toRadians(fov) / 2);
        for (int i = 0; i < 16; i++) m[i] = 0;
        m[0] = f / aspect;
        m[5] = f;
        // These terms map view depth -near to -1 and -far to 1; m[11] of -1 puts -z into w for the
        // perspective divide, and m[15] stays 0.
        m[10] = (far + near) / (near - far);
        m[11] = -1;
        m[14] = 2 * far * near / (near - far);
    }

    /**
     * Places the camera in front of the object, at rotationX degrees above it and rotationY
     * degrees around the y axis (0 is on +z), at the distance where the object's bounding sphere
     * fills margin of the narrower view angle. With lookAt, the camera turns to the object's
     * center. Returns that distance.
     */
    public float fitToObject(Object3D object, float margin, float rotationX, float rotationY,
                             boolean lookAt) {
        final Box3 box = getWorldBox(object);
        final Vector3 center = box.getCenter();
        // Half the box diagonal gives a radius whose sphere encloses the whole box.
        final float radius = box.getSize().length() / 2;
        final double halfFov = Math.toRadians(fov) / 2;
        // The horizontal half angle is atan(tan(halfFov) * aspect), and the smaller of the two is
        // used so the sphere fits both ways. For example, fov 60 and aspect 0.5 give a horizontal
        // half angle of about 16.1 degrees, which is used instead of 30.
        final double halfAngle = Math.min(halfFov, Math.atan(Math.tan(halfFov) * aspect));
        // A sphere of radius r fits a cone of half angle a at distance r / sin(a). Radius 1, half
        // angle 30 degrees and margin 1 give 2; margin 0.5 doubles that to 4.
        final float distance = (float) (radius / margin / Math.sin(halfAngle));
        final double rx = Math.toRadians(rotationX), ry = Math.toRadians(rotationY);
        // A unit direction from the two angles, scaled and moved to the center. rotationX 0 and
        // rotationY 0 give (0, 0, 1), so the camera sits on the +z side of the center.
        position.set((float) (Math.sin(ry) * Math.cos(rx)), (float) Math.sin(rx),
                (float) (Math.cos(ry) * Math.cos(rx))).multiply(distance).add(center);
        if (lookAt) lookAt(center);
        return distance;
    }

    /**
     * Same with rotationY 0, looking at the object.
     */
    public float fitToObject(Object3D object, float margin, float rotationX) {
        return fitToObject(object, margin, rotationX, 0, true);
    }

    /**
     * Same, from the front at the object's height, filling the whole view angle.
     */
    public float fitToObject(Object3D object) {
        return fitToObject(object, 1, 0, 0, true);
    }

    /**
     * World bounding box of the vertices of object and its descendants.
     */
    private static Box3 getWorldBox(Object3D object) {
        final Box3 box = new Box3();
        final Vector3 point = new Vector3();
        // Refreshes the matrices before o.matrix is read below.
        object.updateMatrix();
        object.forEach(o -> {
            // Instanced meshes add their own extent through expandBox, and their geometry is not
            // walked here.
            if (o instanceof InstancedMesh) {
                ((InstancedMesh) o).expandBox(box);
                return true;
            }
            final Geometry geometry = o.getGeometry();
            if (geometry == null) return true;
            // Each vertex is read from the buffer and moved into world space by the object's
            // matrix before it expands the box; objects without geometry add nothing.
            for (int i = 0, l = geometry.vertices.count(); i < l; i++) {
                point.fromArrayBuffer(geometry.vertices, i).applyMatrix4(o.matrix);
                box.expand(point);
            }
            return true;
        });
        return box;
    }
}
