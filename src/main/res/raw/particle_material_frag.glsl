uniform sampler2D textures[SPRITE_COUNT];
uniform vec3 color;
uniform float opacity;
varying vec4 vColor;
varying float vSprite;

void main() {
    vec2 uv = vec2(gl_PointCoord.x, 1.0 - gl_PointCoord.y);
    vec4 texel = vec4(1.0);
    for (int i = 0; i < SPRITE_COUNT; i++) {
        if (abs(float(i) - vSprite) < 0.5) texel = texture2D(textures[i], uv);
    }
    gl_FragColor = vec4(color, opacity) * vColor * texel;
}
