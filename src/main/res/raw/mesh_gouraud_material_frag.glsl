uniform float opacity;
uniform vec3 specularColor;
#ifdef USE_MAP
uniform sampler2D map;
varying vec2 vUV;
varying vec4 vTile;
#ifdef USE_TEXTURE_COMBINE
uniform int textureCombine;
#endif
#endif
#ifdef USE_ENVIRONMENT_MAP
uniform samplerCube environmentMap;
uniform float reflectivity;
varying vec3 vReflect;
#endif
#ifdef USE_SHADOW_MAP
uniform sampler2D shadowMap;
varying vec4 vShadowCoord;
varying float vShadowFacing;
#endif
#ifdef FOG
uniform vec3 fogColor;
varying float vFog;
#endif
varying vec3 vColor;
varying vec3 vDiffuse;
varying vec3 vSpecular;
#ifdef FACE_CULLING_NONE
varying vec3 vDiffuseBack;
varying vec3 vSpecularBack;
#endif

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
#ifdef FACE_CULLING_NONE
    vec3 diffuse = gl_FrontFacing ? vDiffuse : vDiffuseBack;
    vec3 specular = gl_FrontFacing ? vSpecular : vSpecularBack;
#else
    vec3 diffuse = vDiffuse;
    vec3 specular = vSpecular;
#endif
#ifdef USE_SHADOW_MAP
    vec3 shadowCoord = vShadowCoord.xyz / vShadowCoord.w;
    if (vShadowFacing > 0.5 && all(greaterThan(shadowCoord, vec3(0.0))) && all(lessThan(shadowCoord, vec3(1.0)))
            && shadowCoord.z > texture2D(shadowMap, shadowCoord.xy).r + SHADOW_MAP_INV_SIZE) {
        diffuse *= 0.6;
        specular = vec3(0.0);
    }
#endif
    color.rgb = color.rgb * diffuse + specularColor * specular;
#ifdef USE_ENVIRONMENT_MAP
    color.rgb = mix(color.rgb, textureCube(environmentMap, vReflect).rgb, reflectivity);
#endif
#ifdef FOG
    color.rgb = mix(color.rgb, fogColor, vFog);
#endif
    gl_FragColor = color;
}
