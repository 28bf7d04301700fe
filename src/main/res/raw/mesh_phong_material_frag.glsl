uniform vec3 cameraPosition;
uniform float opacity;
uniform vec3 specularColor;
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
#if defined(USE_MAP) || defined(USE_NORMAL_MAP)
varying vec2 vUV;
#endif
#ifdef USE_NORMAL_MAP
uniform sampler2D normalMap;
varying vec4 vTangent;
#endif
#ifdef USE_MAP
uniform sampler2D map;
varying vec4 vTile;
#ifdef USE_TEXTURE_COMBINE
uniform int textureCombine;
#endif
#endif
#ifdef USE_ENVIRONMENT_MAP
uniform samplerCube environmentMap;
uniform float reflectivity;
#endif
#ifdef USE_SHADOW_MAP
uniform sampler2D shadowMap;
uniform vec3 shadowLightDirection;
varying vec4 vShadowCoord;
#endif
#ifdef FOG
uniform vec3 fogColor;
varying float vFog;
#endif
varying vec3 vColor;
varying vec3 vWorld;
varying vec3 vNormal;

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

void main() {
    vec4 color = vec4(vColor, opacity);
#ifdef USE_MAP
#ifdef TILE_REPEAT
    vec4 texel = texture2D(map, vTile.xy + fract(vUV) * vTile.zw);
#else
    vec4 texel = texture2D(map, vTile.xy + vUV * vTile.zw);
#endif
#ifdef USE_TEXTURE_COMBINE
    if (textureCombine == TEXTURE_COMBINE_ADD) color.rgb += texel.rgb;
    else if (textureCombine == TEXTURE_COMBINE_DIFFERENCE) color.rgb = abs(color.rgb - texel.rgb);
    else if (textureCombine == TEXTURE_COMBINE_MIX) color.rgb = mix(color.rgb, texel.rgb, texel.a);
    else color *= texel;
#else
    color *= texel;
#endif
#endif
#ifdef ALPHA_TEST
    if (color.a < 0.5) discard;
#endif
    vec3 n = normalize(vNormal);
#ifdef FACE_CULLING_NONE
    if (!gl_FrontFacing) n = -n;
#endif
#ifdef USE_NORMAL_MAP
    vec3 t = normalize(vTangent.xyz - n * dot(n, vTangent.xyz));
    vec3 m = texture2D(normalMap, vUV).xyz * 2.0 - 1.0;
    n = normalize(mat3(t, cross(n, t) * vTangent.w, n) * m);
#endif
    vec3 v = normalize(cameraPosition - vWorld);
    vec3 diffuse, specular;
    light(vWorld, n, v, diffuse, specular);
#ifdef USE_SHADOW_MAP
    vec3 shadowCoord = vShadowCoord.xyz / vShadowCoord.w;
    if (dot(n, shadowLightDirection) > 0.0 && all(greaterThan(shadowCoord, vec3(0.0))) && all(lessThan(shadowCoord, vec3(1.0)))
            && shadowCoord.z > texture2D(shadowMap, shadowCoord.xy).r + SHADOW_MAP_INV_SIZE) {
        diffuse *= 0.6;
        specular = vec3(0.0);
    }
#endif
    color.rgb = color.rgb * diffuse + specularColor * specular;
#ifdef USE_ENVIRONMENT_MAP
    color.rgb = mix(color.rgb, textureCube(environmentMap, reflect(-v, n)).rgb, reflectivity);
#endif
#ifdef FOG
    color.rgb = mix(color.rgb, fogColor, vFog);
#endif
    gl_FragColor = color;
}
