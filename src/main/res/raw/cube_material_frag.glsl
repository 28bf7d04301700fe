uniform vec3 color;
uniform float opacity;
#ifdef USE_CUBE_MAP
uniform samplerCube map;
varying vec3 vDirection;
#else
uniform vec3 baseColor;
uniform vec3 side;
#ifdef USE_MAP
uniform sampler2D map;
#endif
varying vec2 vUV;
varying vec3 vNormal;
#endif

void main() {
    vec4 c = vec4(color, opacity);
#ifdef USE_CUBE_MAP
    c *= textureCube(map, vDirection);
#else
    if (dot(normalize(vNormal), side) > 0.5) {
#ifdef USE_MAP
        c *= texture2D(map, vUV);
#endif
    } else {
        c.rgb = baseColor;
    }
#endif
    gl_FragColor = c;
}
