// Lit per vertex: diffuse and Blinn-Phong specular light from the scene's lights, then the
// colour, texture, environment map, shadow and fog of the unlit mesh. With INSTANCED, each
// instance has its own transform and colour or texture tile.
#ifdef COLOR_COUNT
uniform vec3 color[COLOR_COUNT];
attribute float group;
#else
uniform vec3 color;
#endif
uniform float shininess;
uniform vec3 ambientLightColor;
#ifdef DIRECTIONAL_LIGHT_COUNT
uniform vec3 directionalLightColor[DIRECTIONAL_LIGHT_COUNT];
uniform vec3 directionalLightDirection[DIRECTIONAL_LIGHT_COUNT];
#endif
#ifdef HEMISPHERE_LIGHT_COUNT
uniform vec3 hemisphereLightSkyColor[HEMISPHERE_LIGHT_COUNT];
uniform vec3 hemisphereLightGroundColor[HEMISPHERE_LIGHT_COUNT];
uniform vec3 hemisphereLightDirection[HEMISPHERE_LIGHT_COUNT];
#endif
#ifdef SPOT_LIGHT_COUNT
uniform vec3 spotLightColor[SPOT_LIGHT_COUNT];
uniform vec3 spotLightPosition[SPOT_LIGHT_COUNT];
uniform vec3 spotLightDirection[SPOT_LIGHT_COUNT];
uniform float spotLightConeCos[SPOT_LIGHT_COUNT];
uniform float spotLightPenumbraCos[SPOT_LIGHT_COUNT];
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
#ifdef USE_SHADOW_MAP
uniform mat4 shadowMatrix;
uniform vec3 shadowLightDirection;
varying vec4 vShadowCoord;
varying float vShadowFacing;
#endif
#ifdef FOG
uniform vec2 fogRange;
varying float vFog;
#endif
varying vec3 vColor;
varying vec3 vDiffuse;
varying vec3 vSpecular;
#ifdef FACE_CULLING_NONE
varying vec3 vDiffuseBack;
varying vec3 vSpecularBack;
#endif

void addLight(vec3 l, vec3 c, vec3 n, vec3 v, inout vec3 diffuse, inout vec3 specular) {
    float d = dot(n, l);
    diffuse += c * max(d, 0.0);
    specular += c * step(0.0, d) * pow(max(dot(n, normalize(l + v)), 0.0), shininess);
}

// The light reaching the world point p of unit normal n, seen along the unit vector v.
void light(vec3 p, vec3 n, vec3 v, out vec3 diffuse, out vec3 specular) {
    diffuse = ambientLightColor;
    specular = vec3(0.0);
#ifdef DIRECTIONAL_LIGHT_COUNT
    for (int i = 0; i < DIRECTIONAL_LIGHT_COUNT; i++) {
        addLight(directionalLightDirection[i], directionalLightColor[i], n, v, diffuse, specular);
    }
#endif
#ifdef HEMISPHERE_LIGHT_COUNT
    for (int i = 0; i < HEMISPHERE_LIGHT_COUNT; i++) {
        diffuse += mix(hemisphereLightGroundColor[i], hemisphereLightSkyColor[i],
                0.5 * dot(n, hemisphereLightDirection[i]) + 0.5);
    }
#endif
#ifdef SPOT_LIGHT_COUNT
    for (int i = 0; i < SPOT_LIGHT_COUNT; i++) {
        vec3 l = normalize(spotLightPosition[i] - p);
        float cone = smoothstep(spotLightConeCos[i], spotLightPenumbraCos[i], dot(-l, spotLightDirection[i]));
        addLight(l, spotLightColor[i] * cone, n, v, diffuse, specular);
    }
#endif
}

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
#ifdef USE_MAP
    vUV = uv;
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
    n = normalize((modelMatrix * vec4(n, 0.0)).xyz);
    vec3 v = normalize(cameraPosition - world.xyz);
    light(world.xyz, n, v, vDiffuse, vSpecular);
#ifdef FACE_CULLING_NONE
    light(world.xyz, -n, v, vDiffuseBack, vSpecularBack);
#endif
#ifdef USE_ENVIRONMENT_MAP
    vReflect = reflect(-v, n);
#endif
#ifdef USE_SHADOW_MAP
    vShadowCoord = shadowMatrix * world;
    vShadowFacing = step(0.0, dot(n, shadowLightDirection));
#endif
    vec4 mvPosition = viewMatrix * world;
#ifdef FOG
    vFog = smoothstep(fogRange.x, fogRange.y, -mvPosition.z);
#endif
    gl_Position = projectionMatrix * mvPosition;
}
