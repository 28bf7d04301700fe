// Unlit mesh: the colour (or the colour of the vertex's group), an optional texture and
// environment map, fog and skinning.
#ifdef COLOR_COUNT
uniform vec3 color[COLOR_COUNT];
attribute float group;
#else
uniform vec3 color;
#endif
#ifdef USE_MAP
uniform vec4 mapOffsetScale;
varying vec2 vUV;
varying vec4 vTile;
#ifdef TILE_OFFSET_SCALE_COUNT
uniform vec4 tileOffsetScale[TILE_OFFSET_SCALE_COUNT];
#endif
#endif
#ifdef USE_ENVIRONMENT_MAP
varying vec3 vReflect;
#endif
#ifdef BONE_COUNT
uniform mat4 boneMatrices[BONE_COUNT];
uniform mat4 skinInverseMatrix;
attribute vec2 skinIndex;
attribute vec2 skinWeight;
#endif
#ifdef FOG
uniform vec2 fogRange;
varying float vFog;
#endif
varying vec3 vColor;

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
#ifdef USE_MAP
    vUV = uv;
    vTile = mapOffsetScale;
#ifdef TILE_OFFSET_SCALE_COUNT
    vec4 tile = tileOffsetScale[int(group)];
    vTile = vec4(mapOffsetScale.xy + tile.xy * mapOffsetScale.zw, tile.zw * mapOffsetScale.zw);
#endif
#endif
    vec4 world = modelMatrix * p;
#ifdef USE_ENVIRONMENT_MAP
    vReflect = reflect(normalize(world.xyz - cameraPosition), normalize((modelMatrix * vec4(n, 0.0)).xyz));
#endif
    vec4 mvPosition = viewMatrix * world;
#ifdef FOG
    vFog = smoothstep(fogRange.x, fogRange.y, -mvPosition.z);
#endif
    gl_Position = projectionMatrix * mvPosition;
}
