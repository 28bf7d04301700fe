// Points of pointSize world units (times their own size, 1 when the material has none), smaller
// with the distance.
uniform float pointSize;
uniform float pointScale;
attribute float size;

void main() {
    vec4 mvPosition = modelViewMatrix * vec4(position, 1.0);
    gl_PointSize = pointSize * size * pointScale * projectionMatrix[1][1] / max(-mvPosition.z, 0.0001);
    gl_Position = projectionMatrix * mvPosition;
}
