/*
 * A plain holder for one theme. SceneThemeHelper fills it field by field and reads it when the
 * theme is applied. The fields are public and unchecked, so which of them matter depends on type.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.math.Vector3;

import org.json.JSONObject;

/**
 * A look for the scene: its background (a colour, a texture, a cube map, a sky or a starfield)
 * and its light.
 */
public class SceneTheme {
    public enum Type {
        COLOR, TEXTURE, CUBEMAP, SKY, STARFIELD
    }

    public String id;
    public Type type;
    /**
     * The background colour of a COLOR theme, or the tint of a SKY theme.
     */
    public int color;
    /**
     * The gradient colours of SKY and STARFIELD themes.
     */
    public int[] colors;
    public int lightColor;
    public Vector3 lightPosition;
    /**
     * Extra settings for the background material, or null.
     */
    public JSONObject materialProperties;
}
