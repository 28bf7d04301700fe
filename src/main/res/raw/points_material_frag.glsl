uniform vec3 color;
uniform float opacity;
#ifdef USE_MAP
uniform sampler2D map;
#endif

void main() {
    vec4 c = vec4(color, opacity);
#ifdef USE_MAP
    c *= texture2D(map, vec2(gl_PointCoord.x, 1.0 - gl_PointCoord.y));
#endif
#ifdef ALPHA_TEST
    if (c.a < 0.5) discard;
#endif
    gl_FragColor = c;
}
