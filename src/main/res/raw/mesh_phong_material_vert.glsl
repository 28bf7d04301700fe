// Lit per fragment (Phong): passes the world position and normal (and tangent for a normal map)
// on; the rest is as in the Gouraud material.
#ifdef COLOR_COUNT
uniform vec3 color[COLOR_COUNT];
attribute float group;
#else
uniform vec3 color;
#endif
#ifdef INSTANCED
attribute vec4 instancePosition;
attribute vec4 instanceQuaternion;
attribute vec4 instanceScale;
#ifdef USE_MAP
attribute vec2 instanceTileOffset;
#else
attribute vec3 instanceColor;
#endif
#endif
#if defined(USE_MAP) || defined(USE_NORMAL_MAP)
varying vec2 vUV;
#endif
#ifdef USE_NORMAL_MAP
attribute vec4 tangent;
varying vec4 vTangent;
#endif
#ifdef USE_MAP
uniform vec4 mapOffsetScale;
varying vec4 vTile;
#ifdef TILE_OFFSET_SCALE_COUNT
uniform vec4 tileOffsetScale[TILE_OFFSET_SCALE_COUNT];
#endif
#endif
#ifdef BONE_COUNT
uniform mat4 boneMatrices[BONE_COUNT];
uniform mat4 skinInverseMatrix;
attribute vec2 skinIndex;
attribute vec2 skinWeight;
#endif
#ifdef USE_SHADOW_MAP
uniform mat4 shadowMatrix;
varying vec4 vShadowCoord;
#endif
#ifdef FOG
uniform vec2 fogRange;
varying float vFog;
#endif
varying vec3 vColor;
varying vec3 vWorld;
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
#ifdef COLOR_COUNT
    vColor = color[int(group)];
#else
    vColor = color;
#endif
#if defined(USE_MAP) || defined(USE_NORMAL_MAP)
    vUV = uv;
#endif
#ifdef USE_NORMAL_MAP
    vTangent = vec4(normalize((modelMatrix * vec4(tangent.xyz, 0.0)).xyz), tangent.w);
#endif
#ifdef USE_MAP
    vTile = mapOffsetScale;
#ifdef TILE_OFFSET_SCALE_COUNT
    vec4 tile = tileOffsetScale[int(group)];
    vTile = vec4(mapOffsetScale.xy + tile.xy * mapOffsetScale.zw, tile.zw * mapOffsetScale.zw);
#endif
#endif
#ifdef INSTANCED
    p.xyz = instancePosition.xyz + rotate(instanceQuaternion, p.xyz * instanceScale.xyz);
    n = rotate(instanceQuaternion, n / instanceScale.xyz);
#ifdef USE_MAP
    vTile.xy += instanceTileOffset;
#else
    vColor *= instanceColor;
#endif
#endif
    vec4 world = modelMatrix * p;
    vNormal = (modelMatrix * vec4(n, 0.0)).xyz;
    vWorld = world.xyz;
#ifdef USE_SHADOW_MAP
    vShadowCoord = shadowMatrix * world;
#endif
    vec4 mvPosition = viewMatrix * world;
#ifdef FOG
    vFog = smoothstep(fogRange.x, fogRange.y, -mvPosition.z);
#endif
    gl_Position = projectionMatrix * mvPosition;
}
