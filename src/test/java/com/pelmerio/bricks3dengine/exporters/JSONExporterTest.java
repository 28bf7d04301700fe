package com.pelmerio.bricks3dengine.exporters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.loaders.JSONLoader;
import com.pelmerio.bricks3dengine.objects.Bone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class JSONExporterTest {

    @Test
    public void exportedGeometryReadsBackThroughJSONLoader() throws Exception {
        IndexedGeometry geometry = new IndexedGeometry();
        geometry.setVertices(new float[]{0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0});
        geometry.setIndices((short) 0, (short) 1, (short) 2, (short) 0, (short) 2, (short) 3);
        geometry.computeVertexNormals().setUVs(new float[]{0, 0, 1, 0, 1, 1, 0, 1}).setGroups(new float[]{0, 0, 1, 1});
        geometry.setSkinIndices(1);
        Bone arm = new Bone().setParentIndex((short) 0);
        arm.setName("ArmL");
        geometry.setBones(new Bone(), arm);
        // Only the arm (bone 1) is animated.
        AnimationKeyframe start = new AnimationKeyframe(), end = new AnimationKeyframe();
        end.setTime(2);
        end.position.set(0, 1, 0);
        AnimationObject armObject = new AnimationObject();
        armObject.setIndex(1);
        armObject.setKeyframes(start, end);
        Animation walk = new Animation().setName("walk");
        walk.setAnimationObjects(armObject);
        geometry.setAnimations(new Animation[]{walk});
        geometry.setTag(new JSONArray("[16711680]"));

        File file = File.createTempFile("model", ".json");
        assertTrue(JSONExporter.export(geometry, file));
        Geometry loaded = (Geometry) JSONLoader.load(file);
        assertTrue(loaded instanceof IndexedGeometry);
        assertArrayEquals(geometry.indices.array(), loaded.getIndices().array());
        assertArrayEquals(geometry.vertices.array(), loaded.vertices.array(), 0);
        assertArrayEquals(geometry.normals.array(), loaded.normals.array(), 0);
        assertArrayEquals(geometry.uvs.array(), loaded.uvs.array(), 0);
        assertArrayEquals(geometry.groups.array(), loaded.groups.array(), 0);
        assertArrayEquals(geometry.skinIndices.array(), loaded.skinIndices.array(), 0);
        assertEquals(1, loaded.skinIndices.getItemSize());
        assertEquals("ArmL", loaded.getBones()[1].getName());
        assertEquals(0, loaded.getBones()[1].getParentIndex());
        assertEquals("walk", loaded.getAnimations()[0].getName());
        // The loader takes a hierarchy entry's position as its bone index.
        AnimationObject[] objects = loaded.getAnimations()[0].getAnimationObjects();
        assertEquals(1, objects[1].getIndex());
        assertEquals(1, objects[0].getKeyframes().length);
        assertEquals(2, objects[1].getKeyframes()[1].getTime(), 0);
        assertEquals(1, objects[1].getKeyframes()[1].position.y, 0);
        assertEquals("[16711680]", loaded.getTag().toString());

        // A non-indexed geometry comes back non-indexed.
        assertTrue(JSONExporter.export(new Geometry().setVertices(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0}), file));
        loaded = (Geometry) JSONLoader.load(file);
        assertNull(loaded.getIndices());
        assertEquals(3, loaded.vertices.count());
    }
}
