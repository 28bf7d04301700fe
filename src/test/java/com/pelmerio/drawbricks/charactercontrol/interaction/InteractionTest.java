/*
 * Runs the Interaction of three catalogue pieces, built straight from a PieceHelper with no
 * activity: a door that swings, a traffic light that cycles its lamps, and a foosball table whose
 * rod turns. run starts or steps an interaction, update advances a moving one by a time step, and
 * restore puts the piece back as it was placed. Each test checks the pose or the colours after
 * each call. Every piece is placed at the same point with one colour.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InteractionTest {
    private final PieceHelper helper = new PieceHelper(RuntimeEnvironment.getApplication());

    private PieceView place(String name, Quaternion rotation) {
        // A null rotation leaves the piece unrotated.
        return new PieceView(helper.getPieceByName(name), new int[]{0xFFFFFF}, new Vector3(100, 64, 50), rotation, null, null);
    }

    private static Vector3 leftEdge(PieceView door) {
        // The left edge is the local point (-width/2, 0, 0), moved by the collider's position and
        // rotation.
        return new Vector3(-door.width / 2f, 0, 0).transform(door.colliderMesh.position, door.colliderMesh.quaternion);
    }

    @Test
    public void aDoorSwingsAQuarterTurnAboutItsLeftEdgeAndBack() {
        // The door is first turned 0.5 rad about up, so the hinge check does not depend on the
        // door being aligned with the axes.
        Quaternion rotation = new Quaternion().setFromAxisAngle(Vector3.up, 0.5f);
        PieceView door = place("model-door", rotation);
        Vector3 edge = leftEdge(door);
        Interaction interaction = new Interaction(door);

        interaction.run(null);
        // Still moving after 0.25 and done after 0.5, so the swing takes more than 0.25 and at
        // most 0.5 time units.
        interaction.update(0.25f);
        assertTrue(interaction.isMoving());
        interaction.update(0.25f);
        assertFalse(interaction.isMoving());
        // The hinge edge stays where it was, the door is turned a quarter turn from its placed
        // rotation, and the view mesh follows the collider exactly.
        assertEquals(0, leftEdge(door).distanceTo(edge), 1e-3);
        assertEquals(Math.PI / 2, rotation.angleTo(door.colliderMesh.quaternion), 1e-3);
        assertEquals(0, door.colliderMesh.position.distanceTo(door.viewMesh.position), 0);

        // A second run shuts it; restoring an open door puts it back where it stood.
        interaction.run(null);
        // A second run closes the door, and one update of 1 completes it.
        interaction.update(1);
        assertEquals(0, rotation.angleTo(door.colliderMesh.quaternion), 1e-3);
        interaction.run(null);
        interaction.update(1);
        // After the door is opened again, restore(true, null) brings it back to its placed
        // rotation and hinge position.
        interaction.restore(true, null);
        assertEquals(0, rotation.angleTo(door.colliderMesh.quaternion), 1e-6);
        assertEquals(0, leftEdge(door).distanceTo(edge), 1e-3);
    }

    @Test
    public void aTrafficLightLightsRedGreenYellowInTurn() {
        PieceView light = place("model-semaphore", null);
        // A copy of the starting colours, so later comparisons use the originals.
        float[] colors = light.viewMesh.getMaterial().getColors().clone();
        Interaction interaction = new Interaction(light);
        // Lamp expected lit after each run: 1, 3, 2, and back to 1.
        int[][] lit = {{1}, {3}, {2}, {1}};
        for (int[] lamps : lit) {
            interaction.run(null);
            float[] now = light.viewMesh.getMaterial().getColors();
            for (int lamp = 1; lamp <= 3; lamp++) {
                float factor = lamp == lamps[0] ? 1 : 0.25f;
                // Colours are stored as three floats each, and index lamp*3 is the first of that
                // lamp's colour; the lit lamp keeps its full value and the others drop to a
                // quarter (for example 0.8 becomes 0.2).
                assertEquals(colors[lamp * 3] * factor, now[lamp * 3], 1e-6);
            }
            // Colour 0 is never changed.
            assertEquals(colors[0], now[0], 0);
        }
        interaction.restore(false, null);
        // restore(false, null) gives back exactly the starting colours.
        assertArrayEquals(colors, light.viewMesh.getMaterial().getColors(), 0);
    }

    @Test
    public void aSwitchTurnsItsMovingPartAboutItsMarkerLine() {
        PieceView table = place("model-foosball_table", null);
        Object3D rod = table.getAnimationObject();
        Interaction interaction = new Interaction(table);
        interaction.run(null);
        // The first run turns the rod a quarter turn about x, the second turns it back to
        // identity, and restore after a third run leaves it at identity.
        Quaternion quarter = new Quaternion().setFromAxisAngle(new Vector3(1, 0, 0), (float) Math.PI / 2);
        assertEquals(0, quarter.angleTo(rod.quaternion), 1e-3);
        interaction.run(null);
        assertEquals(0, new Quaternion().angleTo(rod.quaternion), 1e-3);
        interaction.run(null);
        interaction.restore(false, null);
        assertEquals(0, new Quaternion().angleTo(rod.quaternion), 1e-3);
    }
}
