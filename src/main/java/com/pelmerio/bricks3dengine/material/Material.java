package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLProgram;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;

import java.util.Locale;

/**
 * The base class of all materials.
 */
public class Material implements com.pelmerio.bricks3dengine.core.Cloneable<Material>,
        EventListeners.OnDestroyListener {
    /**
     * Counts every material created in the process. Each new instance takes the next value as its
     * id, so the first id is 1.
     */
    private static int instanceCount;
    /**
     * The id is set at construction and is never copied. A clone or copy target keeps its own id.
     */
    public final int id = ++instanceCount;
    public GLProgram _program;
    public boolean _useShadowMap = false;
    public boolean _useSkinWeights = false;
    /**
     * Emitted as the BONE_COUNT define when positive. Also written into the hash padded to two
     * digits, so 4 becomes "04".
     */
    public byte _boneCount = 0;
    private Blending blending = Blending.NORMAL;
    private boolean depthTest = true;
    private boolean depthWrite = true;
    private boolean colorWrite = true;
    private boolean alphaTest = false;
    private boolean polygonOffset = false;
    private float polygonOffsetFactor = 0f;
    private float polygonOffsetUnits = 0f;
    private boolean flatShading = false;
    private boolean premultipliedAlpha = false;
    private boolean fog = false;
    /**
     * Flat r,g,b floats with three per color, so COLOR_COUNT is length / 3. Null means no
     * per-material colors and no COLOR_COUNT define.
     */
    private float[] colors;
    /**
     * Never null: setName stores "" in place of null.
     */
    private String name = "";
    private Object tag;
    /**
     * Leads the hash value, so materials of different classes get different program keys even when
     * every flag matches.
     */
    private final String className;
    /**
     * Determines which faces are culled.
     */
    protected FaceCulling faceCulling = FaceCulling.BACK;
    /**
     * Overrides the default precision for this material.
     */
    protected Precision precision = Precision.MEDIUMP;
    /**
     * Defines the transparency style of the material.
     */
    protected Transparency transparency = Transparency.DISABLED;
    /**
     * Specifies that the material needs to be recompiled.
     */
    protected boolean needsUpdate = false;
    /**
     * Diffuse color.
     */
    protected int color = 0xffffff;
    /**
     * Float in the range of 0.0 - 1.0 indicating how transparent the material is. A value of 0.0 indicates fully transparent, 1.0 is fully opaque.
     */
    protected float opacity = 1f;

    /**
     * Constructor.
     */
    public Material() {
        // Takes the runtime class name, so subclasses get their own hash prefix without passing
        // one.
        this.className = this.getClass().getSimpleName();
    }

    /**
     * Use this constructor only for classes that have been extended.
     *
     * @param className The class name.
     */
    protected Material(String className) {
        // Lets a subclass report another class name. This changes the hash prefix and so which
        // existing programs it may share.
        this.className = className;
    }

    /**
     * Returns the material opacity.
     *
     * @return The material opacity.
     */
    public float getOpacity() {
        return opacity;
    }

    /**
     * Defines the material opacity.
     * A float in the range of 0.0 - 1.0 indicating how
     * transparent the material is. A value of 0.0 indicates
     * fully transparent, 1.0 is fully opaque.
     */
    public Material setOpacity(float value) {
        // Opacity below 1 switches on Z_ORDER transparency only when no style is set, and
        // WEIGHTED_BLENDED is left alone. Raising opacity back to 1 does not turn transparency
        // off.
        opacity = value;
        if (opacity < 1f && transparency == Transparency.DISABLED)
            setTransparency(Transparency.Z_ORDER);
        return this;
    }

    /**
     * Returns the material name.
     *
     * @return The material name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Defines the material name.
     *
     * @param value The material name.
     */
    public void setName(String value) {
        // Null is stored as "" so getName never returns null.
        this.name = value != null ? value : "";
    }

    /**
     * Returns true if the material is transparent.
     *
     * @return Whether the material is transparent.
     */
    public boolean isTransparent() {
        // Any style other than DISABLED counts, including WEIGHTED_BLENDED.
        return transparency != Transparency.DISABLED;
    }

    /**
     * Enable/disable transparency of this material.
     *
     * @param transparent True to enable the material transparency.
     */
    public Material setTransparent(boolean transparent) {
        // True always selects Z_ORDER, replacing WEIGHTED_BLENDED if that was set.
        setTransparency(transparent ? Transparency.Z_ORDER : Transparency.DISABLED);
        return this;
    }

    /**
     * Indicates the transparency of the material.
     *
     * @return The transparency.
     */
    public Transparency getTransparency() {
        return transparency;
    }

    /**
     * Sets the transparency of the material.
     *
     * @param value The transparency.
     */
    public Material setTransparency(Transparency value) {
        // Transparency feeds both the hash and a shader define, so a change in style marks the
        // material for recompilation. The same style keeps a recompilation already pending.
        boolean changed = value != transparency;
        transparency = value;
        needsUpdate |= changed;
        return this;
    }

    /**
     * Returns the material color.
     *
     * @return The material color.
     */
    public int getColor() {
        return color;
    }

    /**
     * Defines the material color.
     *
     * @param value The material color.
     */
    public void setColor(int value) {
        // The single color is in neither the hash nor the defines, so changing it does not flag
        // needsUpdate.
        color = value;
    }

    /**
     * Defines the material colors.
     *
     * @param values The material colors in int format.
     */
    public void setColors(int... values) {
        // Slot count is rounded up to a power of two, at least 4, so COLOR_COUNT and the hash take
        // few distinct values. For example, 3 colors give 4 slots (12 floats) and 5 colors give 8
        // slots (24 floats). Null or empty input gives 0 slots.
        int length = values != null && values.length > 0 ? Math.max(4, Mathf.nextPowerOfTwo(values.length)) : 0;
        float[] colors = null;
        if (length > 0) {
            // Slots past values.length stay 0, as Java zero-fills new arrays.
            colors = new float[length * 3];
            for (int i = 0, j = 0, l = values.length; i < l; i++, j += 3) {
                ColorUtils.toFloatArray(values[i], colors, j);
            }
        }
        // Passing null clears the colors, which removes COLOR_COUNT and sets the hash color field
        // to "000".
        setColors(colors);
    }

    /**
     * Defines the material colors.
     *
     * @param values The material colors in float array format [r1,g1,b1,r2,g2,b2...rn,gn,bn].
     */
    public void setColors(float[] values) {
        // The array is kept as given, not copied. needsUpdate is set because its length drives
        // COLOR_COUNT and the hash.
        colors = values;
        needsUpdate = true;
    }

    /**
     * Returns the colors array.
     *
     * @return The colors array.
     */
    public float[] getColors() {
        // Returns the stored array itself; writes to it change this material's colors.
        return colors;
    }

    /**
     * Returns a color in the colors array.
     *
     * @param index The color index.
     * @return The color in int format.
     */
    public int getColorAt(int index) {
        // Reads three floats starting at index * 3, so index 2 reads from offset 6. Returns 0 when
        // no colors are set.
        return colors == null ? 0 : ColorUtils.toIntColor(colors, index * 3);
    }

    /**
     * Checks whether the alpha channels are premultiplied.
     *
     * @return Whether the alpha channels are premultiplied.
     */
    public boolean isPremultipliedAlpha() {
        return premultipliedAlpha;
    }

    /**
     * Sets whether the alpha channels are premultiplied.
     *
     * @param value Whether the alpha channels are premultiplied.
     */
    public void setPremultipliedAlpha(boolean value) {
        premultipliedAlpha = value;
    }

    /**
     * Returns the face culling.
     *
     * @return The face culling.
     */
    public FaceCulling getFaceCulling() {
        return faceCulling;
    }

    /**
     * Sets the face culling.
     *
     * @param value The face culling.
     */
    public Material setFaceCulling(FaceCulling value) {
        faceCulling = value;
        return this;
    }

    /**
     * Returns the blending.
     *
     * @return The blending.
     */
    public Blending getBlending() {
        return blending;
    }

    /**
     * Sets the blending.
     *
     * @param value The blending.
     */
    public Material setBlending(Blending value) {
        blending = value;
        return this;
    }

    /**
     * Returns whether the depth test is enabled for this material.
     *
     * @return Whether the depth test is enabled.
     */
    public boolean isDepthTest() {
        return depthTest;
    }

    /**
     * Sets whether the depth test is enabled for this material.
     *
     * @param value Whether the depth test is enabled.
     */
    public Material setDepthTest(boolean value) {
        depthTest = value;
        return this;
    }

    /**
     * Returns whether rendering the material writes to the depth buffer.
     *
     * @return Whether rendering the material writes to the depth buffer.
     */
    public boolean isDepthWrite() {
        return depthWrite;
    }

    /**
     * Sets whether rendering the material writes to the depth buffer.
     *
     * @param value Whether rendering the material writes to the depth buffer.
     */
    public Material setDepthWrite(boolean value) {
        depthWrite = value;
        return this;
    }

    /**
     * Returns the color write.
     *
     * @return Whether rendering the material writes color values.
     */
    public boolean isColorWrite() {
        return colorWrite;
    }

    /**
     * Sets whether rendering the material writes color values.
     *
     * @param value Whether rendering the material writes color values.
     */
    public void setColorWrite(boolean value) {
        colorWrite = value;
    }

    /**
     * Returns whether the alpha test is enabled.
     *
     * @return Whether the alpha test is enabled.
     */
    public boolean isAlphaTest() {
        return alphaTest;
    }

    /**
     * Defines whether the alpha test is enabled.
     *
     * @param value Whether the alpha test is enabled.
     */
    public Material setAlphaTest(boolean value) {
        alphaTest = value;
        return this;
    }

    /**
     * Returns whether the polygon offset feature is enabled for this material.
     *
     * @return Whether the polygon offset is enabled.
     */
    public boolean isPolygonOffset() {
        return polygonOffset;
    }

    /**
     * Defines whether the feature polygon offset is enabled.
     *
     * @param enabled Whether the polygon offset is enabled.
     */
    public Material setPolygonOffset(boolean enabled) {
        polygonOffset = enabled;
        return this;
    }

    /**
     * Returns the polygon offset factor of the material.
     *
     * @return The polygon offset factor of the material.
     */
    public float getPolygonOffsetFactor() {
        return polygonOffsetFactor;
    }

    /**
     * Defines the polygon offset factor of the material.
     *
     * @param factor The polygon offset factor of the material.
     */
    public Material setPolygonOffsetFactor(float factor) {
        polygonOffsetFactor = factor;
        return this;
    }

    /**
     * Returns the polygon offset units of the material.
     *
     * @return The polygon offset units of the material.
     */
    public float getPolygonOffsetUnits() {
        return polygonOffsetUnits;
    }

    /**
     * Sets the polygon offset units of the material.
     *
     * @param units The polygon offset units of the material.
     */
    public Material setPolygonOffsetUnits(float units) {
        polygonOffsetUnits = units;
        return this;
    }

    /**
     * Returns whether the material needs to be updated.
     *
     * @return Whether the material needs to be updated.
     */
    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    /**
     * Sets whether the material needs to be updated.
     *
     * @param value Whether the material needs to be updated.
     */
    public void setNeedsUpdate(boolean value) {
        needsUpdate = value;
    }

    /**
     * Sets whether lighting calculations should be flat.
     *
     * @param value Whether lighting calculations should be flat.
     */
    public Material setFlatShading(boolean value) {
        flatShading = value;
        return this;
    }

    /**
     * Returns whether lighting calculations should be flat.
     *
     * @return Whether lighting calculations should be flat.
     */
    public boolean isFlatShading() {
        return flatShading;
    }

    /**
     * Returns the material precision.
     *
     * @return The material precision.
     */
    public Precision getPrecision() {
        return this.precision;
    }

    /**
     * Sets the material precision.
     *
     * @param precision The material precision.
     */
    public void setPrecision(Precision precision) {
        this.precision = precision;
    }

    /**
     * To optimize the creation of shader programs, we generate a hash value to indicate if an existing program can be used.
     *
     * @return A hash value based on the material settings.
     */
    public String hashValue() {
        // Every setting that adds a shader define in onCompileShader must appear here. Otherwise
        // two materials that compile different shaders would share one program. A default Material
        // hashes to "Material0ffffff001000". Face culling only adds a flag for NONE, because only
        // NONE emits a define. The color field is the float count padded to three digits, so 4
        // colors give "012".
        StringBuilder builder = new StringBuilder();
        builder.append(className);
        builder.append(transparency.ordinal());
        builder.append(faceCulling == FaceCulling.NONE ? "t" : "f");
        builder.append(alphaTest ? "t" : "f");
        builder.append(flatShading ? "t" : "f");
        builder.append(_useShadowMap ? "t" : "f");
        builder.append(fog ? "t" : "f");
        builder.append(_useSkinWeights ? "t" : "f");
        builder.append(StringUtils.padStart(_boneCount, 2, '0'));
        builder.append(precision.ordinal());
        builder.append(StringUtils.padStart(colors != null ? colors.length : 0, 3, '0'));
        return builder.toString();
    }

    /**
     * Create a copy of this material.
     *
     * @return The copy of this material.
     */
    @Override
    public Material clone() {
        // Builds a plain Material. Subclasses override clone so the copy keeps their runtime type
        // and shaders.
        return new Material().copy(this);
    }

    /**
     * Copies the properties of another material to this material.
     *
     * @param source The material to copy properties.
     * @return This material.
     */
    @Override
    public Material copy(Material source) {
        // Copies settings only. This material keeps its own id, className and _program.
        name = source.name;
        opacity = source.opacity;
        transparency = source.transparency;
        color = source.color;
        // Colors are cloned so later edits to either array stay separate.
        colors = source.colors != null ? source.colors.clone() : null;
        blending = source.blending;
        depthTest = source.depthTest;
        depthWrite = source.depthWrite;
        colorWrite = source.colorWrite;
        faceCulling = source.faceCulling;
        alphaTest = source.alphaTest;
        polygonOffset = source.polygonOffset;
        polygonOffsetFactor = source.polygonOffsetFactor;
        polygonOffsetUnits = source.polygonOffsetUnits;
        flatShading = source.flatShading;
        precision = source.precision;
        // The tag is shared by reference, not copied.
        tag = source.tag;
        needsUpdate = source.needsUpdate;
        premultipliedAlpha = source.premultipliedAlpha;
        fog = source.fog;
        _boneCount = source._boneCount;
        _useSkinWeights = source._useSkinWeights;
        _useShadowMap = source._useShadowMap;
        return this;
    }

    /**
     * Returns whether material will be affected by fog.
     *
     * @return Whether the material will be affected by fog.
     */
    public boolean isFog() {
        return fog;
    }

    /**
     * Sets whether the material will be affected by fog.
     *
     * @param value Whether the material will be affected by fog.
     */
    public void setFog(boolean value) {
        fog = value;
    }

    /**
     * Custom data set by the user.
     *
     * @return Custom data set by the user.
     */
    public Object getTag() {
        return tag;
    }

    /**
     * Define custom data associated with the material.
     *
     * @param value Custom data to be associated with the material.
     */
    public void setTag(Object value) {
        tag = value;
    }

    /**
     * Returns a block of standard uniforms for this material.
     *
     * @param program The linked program whose uniform locations the block reads.
     * @return The standard uniforms for this material.
     */
    public MaterialUniforms getMaterialUniforms(int program) {
        // Subclasses return their own uniform block type.
        return new MaterialUniforms(program);
    }

    /**
     * Returns a block of standard attributes for this material.
     *
     * @param program The linked program whose attribute locations the block reads.
     * @return The standard attributes for this material.
     */
    public MaterialAttributes getMaterialAttributes(int program) {
        return new MaterialAttributes(program);
    }

    /**
     * Return the fragment shader used by this material. Subclasses override this method to provide their own shader.
     *
     * @param context Application context.
     * @return The fragment shader used by this material.
     */
    public String getFragmentShader(Context context) {
        // Placeholder source with an empty main; subclasses return real shader text.
        return "void main() {}";
    }

    /**
     * Return the vertex shader used by this material. Subclasses override this method to provide their own shader.
     *
     * @param context Application context.
     * @return The vertex shader used by this material.
     */
    public String getVertexShader(Context context) {
        return "void main() {}";
    }

    /**
     * Fired before shader compilation.
     *
     * @param defines Shader defines that will be used in compilation.
     */
    public void onCompileShader(Defines defines) {
        // Face culling defines
        if (faceCulling == FaceCulling.NONE)
            defines.put("FACE_CULLING_NONE");
        // Transparency defines
        if (transparency != Transparency.DISABLED)
            defines.put(transparency + "_TRANSPARENCY");
        // Skinning defines
        if (_boneCount > 0)
            defines.put("BONE_COUNT", _boneCount);
        // Each define added here is matched by a field in hashValue. Transparency adds its enum
        // name plus a suffix, such as Z_ORDER_TRANSPARENCY. COLOR_COUNT is the float count / 3, so
        // 12 floats give 4.
        if (_useSkinWeights)
            defines.put("USE_SKIN_WEIGHTS");
        // Color defines
        if (colors != null)
            defines.put("COLOR_COUNT", colors.length / 3);
        // Alpha defines
        if (alphaTest)
            defines.put("ALPHA_TEST");
        // Fog defines
        if (fog) {
            defines.put("FOG");
        }
    }

    /**
     * Fired before rendering the object.
     *
     * @param object The 3D object.
     * @return The material to be used.
     */
    public Material onPreRenderObject(Object3D object) {
        // A subclass may return a different material to render this object with; the base returns
        // itself.
        return this;
    }

    /**
     * Fired after rendering the object.
     *
     * @param object The 3D object.
     */
    public void onPostRenderObject(Object3D object) {
    }

    /**
     * Can be used to generate texture updates and other animations in the associated textures.
     *
     * @param renderer The renderer in use.
     */
    public void onRender(GLRenderer renderer) {
    }

    /**
     * Frees any resources inside this material.
     */
    @Override
    public void onDestroy() {
    }

    /**
     * Constants that defines the face culling behavior of material.
     */
    public enum FaceCulling {
        /**
         * Only NONE changes the hash and the defines; FRONT and BACK compile the same shader.
         */
        NONE, FRONT, BACK
    }

    /**
     * Shading styles.
     */
    public enum Shading {
        LAMBERT, GOURAUD, PHONG
    }

    /**
     * Precision values.
     */
    public enum Precision {
        LOWP, MEDIUMP, HIGHP;

        /**
         * Returns the precision name.
         *
         * @return The precision name.
         */
        @Override
        public String toString() {
            // Lowercase names match the GLSL precision qualifiers, so MEDIUMP becomes "mediump".
            return super.toString().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Blending style in which the source color is blended with colors in the background buffer.
     */
    public enum Blending {
        NONE, NORMAL, ADDITIVE, SUBTRACTIVE, MULTIPLY, COPY
    }

    /**
     * Transparency styles.
     */
    public enum Transparency {
        /**
         * The ordinal goes into the hash and the name into a define. Reordering or renaming
         * changes both.
         */
        DISABLED, Z_ORDER, WEIGHTED_BLENDED
    }

    /**
     * The texture combine.
     */
    public enum TextureCombine {
        /**
         * Ordinals become the TEXTURE_COMBINE_* define values, so reordering changes the numbers
         * the shaders see.
         */
        MULTIPLY, ADD, DIFFERENCE, MIX;

        /**
         * Add the texture combine defines to the shader compilation.
         *
         * @param defines The defines to be used.
         */
        public static void setDefines(Defines defines) {
            // Defines every mode as a number, such as TEXTURE_COMBINE_ADD = 1, so a shader can
            // compare against any of them.
            defines.put("USE_TEXTURE_COMBINE");
            // Defines texture modes
            for (TextureCombine mode : TextureCombine.values())
                defines.put("TEXTURE_COMBINE_" + mode, mode.ordinal());
        }
    }
}
