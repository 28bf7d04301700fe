// Vertical gradient of the colours at their stops (0 at the bottom, 1 at the top), stars and,
// when visible, a nebula of two colours.
#ifdef COLOR_COUNT
uniform vec3 color[COLOR_COUNT];
uniform float colorStops[COLOR_COUNT];
#else
uniform vec3 color;
#endif
uniform float starDistance;
uniform int nebulaVisible;
uniform vec3 nebulaColor1;
uniform vec3 nebulaColor2;
varying vec3 vDirection;

float hash(vec3 p) {
    return fract(sin(dot(p, vec3(12.9898, 78.233, 45.164))) * 43758.5453);
}

float noise(vec3 p) {
    vec3 i = floor(p);
    vec3 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(mix(hash(i), hash(i + vec3(1, 0, 0)), f.x), mix(hash(i + vec3(0, 1, 0)), hash(i + vec3(1, 1, 0)), f.x), f.y),
            mix(mix(hash(i + vec3(0, 0, 1)), hash(i + vec3(1, 0, 1)), f.x), mix(hash(i + vec3(0, 1, 1)), hash(i + vec3(1, 1, 1)), f.x), f.y), f.z);
}

void main() {
    vec3 direction = normalize(vDirection);
    float height = direction.y * 0.5 + 0.5;
#ifdef COLOR_COUNT
    vec3 c = color[0];
    for (int i = 1; i < COLOR_COUNT; i++) {
        if (colorStops[i] > colorStops[i - 1]) c = mix(c, color[i], smoothstep(colorStops[i - 1], colorStops[i], height));
    }
#else
    vec3 c = color;
#endif
    if (nebulaVisible != 0) {
        vec3 p = direction * 3.0;
        float n = noise(p) * 0.5 + noise(p * 2.0) * 0.25 + noise(p * 4.0) * 0.125;
        c += mix(nebulaColor1, nebulaColor2, noise(p + 7.0)) * smoothstep(0.4, 0.9, n) * 0.6;
    }
    vec3 cell = floor(direction * starDistance * 10.0);
    c += step(0.996, hash(cell)) * hash(cell + 1.0);
    gl_FragColor = vec4(c, 1.0);
}
