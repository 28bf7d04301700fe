package com.pelmerio.drawbricks.charactercontrol.interaction;

/**
 * What a character can do with a piece in character control.
 */
public class Interaction {
    /**
     * How a piece reacts when the character interacts with it.
     */
    public enum Mode {
        DOOR, RAIL_SWITCH
    }
}
