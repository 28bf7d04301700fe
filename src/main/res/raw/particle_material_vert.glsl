// Particles moved on the GPU from where they were emitted. Per particle: velocity.xyz and
// acceleration, parameters = (alive, age, maxAge, sprite index), and four keys over its life
// (at 0, 1/3, 2/3 and 1 of maxAge) of its size, its colour (particleColor, each key packed as
// r * 65536 + g * 256 + b with channels 0-255) and its opacity (velocity.w, each key 0-63 packed
// as k0 + k1 * 64 + k2 * 4096 + k3 * 262144).
uniform vec3 externalForces;
uniform float pointScale;
attribute vec4 size;
attribute vec4 velocity;
attribute vec3 acceleration;
attribute vec4 particleColor;
attribute vec4 parameters;
varying vec4 vColor;
varying float vSprite;

// The two keys around life f (0-3) and the weight between them.
vec3 segment(vec4 keys, float f) {
    vec2 k = f < 1.0 ? keys.xy : f < 2.0 ? keys.yz : keys.zw;
    return vec3(k, f - min(floor(f), 2.0));
}

vec3 unpackColor(float c) {
    return mod(floor(c / vec3(65536.0, 256.0, 1.0)), 256.0) / 255.0;
}

void main() {
    if (parameters.x < 0.5) {
        gl_PointSize = 0.0;
        gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
        return;
    }
    float age = parameters.y;
    float f = 3.0 * clamp(age / max(parameters.z, 0.0001), 0.0, 1.0);
    vec3 p = position + velocity.xyz * age + 0.5 * (acceleration + externalForces) * age * age;
    vec4 mvPosition = modelViewMatrix * vec4(p, 1.0);
    vec3 s = segment(size, f);
    gl_PointSize = mix(s.x, s.y, s.z) * pointScale * projectionMatrix[1][1] / max(-mvPosition.z, 0.0001);
    vec3 c = segment(particleColor, f);
    vec3 o = segment(mod(floor(velocity.w / vec4(1.0, 64.0, 4096.0, 262144.0)), 64.0) / 63.0, f);
    vColor = vec4(mix(unpackColor(c.x), unpackColor(c.y), c.z), mix(o.x, o.y, o.z));
    vSprite = parameters.w;
    gl_Position = projectionMatrix * mvPosition;
}
