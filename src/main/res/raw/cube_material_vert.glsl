// A box: a cube map looked up by direction (USE_CUBE_MAP), or a texture on the faces that look
// towards side and the base colour on the others.
#ifdef USE_CUBE_MAP
varying vec3 vDirection;
#else
uniform vec4 mapOffsetScale;
varying vec2 vUV;
varying vec3 vNormal;
#endif

void main() {
#ifdef USE_CUBE_MAP
    vDirection = position;
#else
    vUV = mapOffsetScale.xy + uv * mapOffsetScale.zw;
    vNormal = normal;
#endif
    gl_Position = projectionMatrix * modelViewMatrix * vec4(position, 1.0);
}
