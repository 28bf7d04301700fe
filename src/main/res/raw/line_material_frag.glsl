uniform vec3 color;
uniform float opacity;
#ifdef DASHED_LINE
uniform float dashSize;
uniform float gapSize;
varying float vLineDistance;
#endif
#ifdef FOG
uniform vec3 fogColor;
varying float vFog;
#endif

void main() {
#ifdef DASHED_LINE
    if (mod(vLineDistance, dashSize + gapSize) > dashSize) discard;
#endif
    vec4 c = vec4(color, opacity);
#ifdef FOG
    c.rgb = mix(c.rgb, fogColor, vFog);
#endif
    gl_FragColor = c;
}
