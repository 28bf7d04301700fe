// Line segments of one colour; dashed lines get the distance along each segment.
#ifdef DASHED_LINE
attribute float lineDistance;
varying float vLineDistance;
#endif
#ifdef FOG
uniform vec2 fogRange;
varying float vFog;
#endif

void main() {
    vec4 mvPosition = modelViewMatrix * vec4(position, 1.0);
#ifdef DASHED_LINE
    vLineDistance = lineDistance;
#endif
#ifdef FOG
    vFog = smoothstep(fogRange.x, fogRange.y, -mvPosition.z);
#endif
    gl_Position = projectionMatrix * mvPosition;
}
