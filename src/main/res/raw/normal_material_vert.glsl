// The view-space normal of each fragment as a colour, for post-processing passes.
#ifdef INSTANCED
attribute vec4 instancePosition;
attribute vec4 instanceQuaternion;
attribute vec4 instanceScale;
#endif
#ifdef BONE_COUNT
uniform mat4 boneMatrices[BONE_COUNT];
uniform mat4 skinInverseMatrix;
attribute vec2 skinIndex;
attribute vec2 skinWeight;
#endif
varying vec3 vNormal;

#ifdef INSTANCED
vec3 rotate(vec4 q, vec3 v) {
    return v + 2.0 * cross(q.xyz, cross(q.xyz, v) + q.w * v);
}
#endif

void main() {
    vec4 p = vec4(position, 1.0);
    vec3 n = normal;
#ifdef BONE_COUNT
#ifdef USE_SKIN_WEIGHTS
    mat4 skin = skinInverseMatrix * (boneMatrices[int(skinIndex.x)] * skinWeight.x + boneMatrices[int(skinIndex.y)] * skinWeight.y);
#else
    mat4 skin = skinInverseMatrix * boneMatrices[int(skinIndex.x)];
#endif
    p = skin * p;
    n = (skin * vec4(n, 0.0)).xyz;
#endif
#ifdef INSTANCED
    p.xyz = instancePosition.xyz + rotate(instanceQuaternion, p.xyz * instanceScale.xyz);
    n = rotate(instanceQuaternion, n / instanceScale.xyz);
#endif
    vNormal = (modelViewMatrix * vec4(n, 0.0)).xyz;
    gl_Position = projectionMatrix * modelViewMatrix * p;
}
