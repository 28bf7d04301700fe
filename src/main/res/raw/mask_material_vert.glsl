// Only the shape of the objects, as seen from a light for its shadow map.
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

#ifdef INSTANCED
vec3 rotate(vec4 q, vec3 v) {
    return v + 2.0 * cross(q.xyz, cross(q.xyz, v) + q.w * v);
}
#endif

void main() {
    vec4 p = vec4(position, 1.0);
#ifdef BONE_COUNT
#ifdef USE_SKIN_WEIGHTS
    p = skinInverseMatrix * (boneMatrices[int(skinIndex.x)] * skinWeight.x + boneMatrices[int(skinIndex.y)] * skinWeight.y) * p;
#else
    p = skinInverseMatrix * boneMatrices[int(skinIndex.x)] * p;
#endif
#endif
#ifdef INSTANCED
    p.xyz = instancePosition.xyz + rotate(instanceQuaternion, p.xyz * instanceScale.xyz);
#endif
    gl_Position = projectionMatrix * modelViewMatrix * p;
}
