uniform vec3 color;
uniform float opacity;
uniform float maxDistance;
#ifdef USE_MAP
uniform sampler2D map;
#endif
varying vec2 vUV;
varying float vDistance;
#ifdef FOG
uniform vec3 fogColor;
varying float vFog;
#endif

void main() {
    vec4 c = vec4(color, opacity * (1.0 - clamp(vDistance / maxDistance, 0.0, 1.0)));
#ifdef USE_MAP
    c *= texture2D(map, vUV);
#endif
#ifdef FOG
    c.rgb = mix(c.rgb, fogColor, vFog);
#endif
    gl_FragColor = c;
}
