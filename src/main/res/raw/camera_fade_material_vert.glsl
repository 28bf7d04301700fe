// A textured surface that fades out with the distance from the camera.
uniform vec4 mapOffsetScale;
varying vec2 vUV;
varying float vDistance;
#ifdef FOG
uniform vec2 fogRange;
varying float vFog;
#endif

void main() {
    vec4 world = modelMatrix * vec4(position, 1.0);
    vec4 mvPosition = viewMatrix * world;
    vUV = mapOffsetScale.xy + uv * mapOffsetScale.zw;
    vDistance = distance(world.xyz, cameraPosition);
#ifdef FOG
    vFog = smoothstep(fogRange.x, fogRange.y, -mvPosition.z);
#endif
    gl_Position = projectionMatrix * mvPosition;
}
