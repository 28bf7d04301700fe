package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.scene.ColorBackground;
import com.pelmerio.drawbricks.MainActivity;

/**
 * Knows the scene themes and applies the current one to the main scene.
 */
public class SceneThemeHelper {
    private final MainActivity activity;
    private final SceneTheme[] sceneThemes;
    private SceneTheme currentSceneTheme;

    public SceneThemeHelper(MainActivity activity) {
        this.activity = activity;

        // "color-1" is the default theme: the light grey background MainActivity starts with.
        SceneTheme defaultTheme = new SceneTheme();
        defaultTheme.id = "color-1";
        defaultTheme.type = SceneTheme.Type.COLOR;
        defaultTheme.color = 0xD3D3D3;
        defaultTheme.lightColor = 0xFFFFFF;
        defaultTheme.lightPosition = SceneUtils.lightPosition;
        sceneThemes = new SceneTheme[]{defaultTheme};
        currentSceneTheme = defaultTheme;
    }

    /**
     * The themes in display order. Only the default theme is known so far.
     */
    public SceneTheme[] getSceneThemes() {
        return sceneThemes;
    }

    public SceneTheme getCurrentSceneTheme() {
        return currentSceneTheme;
    }

    public void setCurrentSceneTheme(SceneTheme sceneTheme) {
        currentSceneTheme = sceneTheme;
    }

    /**
     * Selects the theme with this id. An unknown id leaves the current theme unchanged.
     */
    public void setCurrentSceneTheme(String id) {
        for (SceneTheme sceneTheme : sceneThemes) {
            if (sceneTheme.id.equals(id)) {
                currentSceneTheme = sceneTheme;
                return;
            }
        }
    }

    /**
     * Applies the current theme to the scene's background and redraws.
     */
    public void requestUpdate() {
        if (currentSceneTheme.type != SceneTheme.Type.COLOR) {
            throw new UnsupportedOperationException("not written yet");
        }
        activity.getScene().setBackground(new ColorBackground(currentSceneTheme.color));
        activity.render();
    }

    /**
     * Advances the theme's animated background by delta seconds. Colour themes don't move.
     */
    public void animate(float delta) {
        if (currentSceneTheme.type != SceneTheme.Type.COLOR) {
            throw new UnsupportedOperationException("not written yet");
        }
    }
}
