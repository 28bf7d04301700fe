/*
 * Setters through which a model-based piece receives its colours, its reflection-material choice
 * and its markers.
 */
package com.pelmerio.drawbricks.piece;

import java.util.ArrayList;

/**
 * A piece built from an OBJ model file, with model colors and markers.
 */
public interface BaseModelPiece {

    void setColors(Object[] colors);

    void setUseReflectionMaterial(boolean useReflectionMaterial);

    void setMarkers(ArrayList<Marker> markers);
}
