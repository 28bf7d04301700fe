// A rectangle of size (world units, or pixels with fixedSize) facing the camera at the object's
// position, turned by rotation and, with USE_DIRECTION, along the direction seen on screen.
uniform vec2 size;
uniform float rotation;
uniform float fixedSize;
uniform vec2 viewportSize;
#ifdef USE_DIRECTION
uniform vec3 direction;
#endif
#ifdef USE_MAP
uniform vec4 mapOffsetScale;
varying vec2 vUV;
#endif
#ifdef FOG
uniform vec2 fogRange;
varying float vFog;
#endif

void main() {
    vec4 mvPosition = viewMatrix * vec4(modelMatrix[3].xyz, 1.0);
    float angle = rotation;
#ifdef USE_DIRECTION
    vec4 a = projectionMatrix * mvPosition;
    vec4 b = projectionMatrix * (mvPosition + viewMatrix * modelMatrix * vec4(direction, 0.0));
    vec2 d = (b.xy / b.w - a.xy / a.w) * viewportSize;
    angle += atan(d.y, d.x);
#endif
    vec2 corner = position.xy * size;
    corner = vec2(cos(angle) * corner.x - sin(angle) * corner.y, sin(angle) * corner.x + cos(angle) * corner.y);
    if (fixedSize > 0.5) {
        gl_Position = projectionMatrix * mvPosition;
        gl_Position.xy += corner * 2.0 / viewportSize * gl_Position.w;
    } else {
        mvPosition.xy += corner * vec2(length(modelMatrix[0].xyz), length(modelMatrix[1].xyz));
        gl_Position = projectionMatrix * mvPosition;
    }
#ifdef USE_MAP
    vUV = mapOffsetScale.xy + uv * mapOffsetScale.zw;
#endif
#ifdef FOG
    vFog = smoothstep(fogRange.x, fogRange.y, -mvPosition.z);
#endif
}
