uniform vec3 color;
uniform float opacity;
#ifdef USE_MAP
uniform sampler2D map;
varying vec2 vUV;
#ifdef USE_TEXTURE_COMBINE
uniform int textureCombine;
#endif
#endif
#ifdef FOG
uniform vec3 fogColor;
varying float vFog;
#endif

void main() {
    vec4 c = vec4(color, opacity);
#ifdef USE_MAP
    vec4 texel = texture2D(map, vUV);
#ifdef USE_TEXTURE_COMBINE
    if (textureCombine == TEXTURE_COMBINE_ADD) c.rgb += texel.rgb;
    else if (textureCombine == TEXTURE_COMBINE_DIFFERENCE) c.rgb = abs(c.rgb - texel.rgb);
    else if (textureCombine == TEXTURE_COMBINE_MIX) c.rgb = mix(c.rgb, texel.rgb, texel.a);
    else c *= texel;
#else
    c *= texel;
#endif
#endif
#ifdef ALPHA_TEST
    if (c.a < 0.5) discard;
#endif
#ifdef FOG
    c.rgb = mix(c.rgb, fogColor, vFog);
#endif
    gl_FragColor = c;
}
