uniform float opacity;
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
#ifdef FOG
uniform vec3 fogColor;
varying float vFog;
#endif
varying vec3 vColor;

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
#ifdef USE_ENVIRONMENT_MAP
    color.rgb = mix(color.rgb, textureCube(environmentMap, vReflect).rgb, reflectivity);
#endif
#ifdef ALPHA_TEST
    if (color.a < 0.5) discard;
#endif
#ifdef FOG
    color.rgb = mix(color.rgb, fogColor, vFog);
#endif
    gl_FragColor = color;
}
