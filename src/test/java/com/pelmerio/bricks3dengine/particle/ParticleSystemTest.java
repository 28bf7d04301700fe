/*
 * Drives a ParticleSystem with a fixed 0.1 s step and inspects the buffers it hands to the shader.
 * addPool fills a named pool with emitters copied from a template. triggerEmitter offers a free
 * emitter from that pool to a listener, which can decline it by returning false. An emitter whose
 * duration is over stays taken while its particles live. The second test checks what clone copies.
 */
package com.pelmerio.bricks3dengine.particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

import java.util.ArrayList;

public class ParticleSystemTest {

    /**
     * Counts the slots whose parameters x is non-zero; the test treats those particles as alive.
     */
    private static int alive(ParticleSystem system) {
        FloatArrayBuffer parameters = system.getMaterial().parameters;
        int count = 0;
        for (int i = 0; i < parameters.count(); i++) {
            // Only the x component decides; the other components are not read here.
            if (parameters.getX(i) != 0) count++;
        }
        return count;
    }

    private static void run(ParticleSystem system, int frames) {
        for (int i = 0; i < frames; i++) system.update(0.1f);
    }

    @Test
    public void emitsFromFreePoolEmittersAndAgesParticlesOut() {
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setParticleCount(10);
        emitter.setMaxAge(1);
        emitter.setDuration(0.5f);
        emitter.setSprite(ParticleSystem.Sprite.SMOKE);
        emitter.setOpacity(1, 0);
        ParticleSystem system = new ParticleSystem(null);
        system.addPool("spark", 2, emitter);
        ArrayList<ParticleEmitter> offered = new ArrayList<>();
        ParticleSystem.OnTriggerListener record = offered::add;

        // The listener declines, so nothing is emitted even after 3 frames.
        system.triggerEmitter("spark", new Vector3(), e -> false);
        run(system, 3);
        assertEquals(0, alive(system));

        // 10 particles over the 0.5 s duration: 2 a frame, at the trigger point.
        system.triggerEmitter("spark", new Vector3(5, 6, 7), record);
        run(system, 1);
        assertEquals(2, alive(system));
        // Vertex 1 is a particle released in this frame, and it sits at the trigger's y of 6.
        assertEquals(6, system.getObject().getGeometry().vertices.getY(1), 0);
        // For the shader: maxAge and sprite in parameters, opacity keys 63, 42, 21, 0 in velocity.w.
        assertEquals(1, system.getMaterial().parameters.getZ(1), 0);
        assertEquals(ParticleSystem.Sprite.SMOKE.ordinal(), system.getMaterial().parameters.getW(1), 0);
        // 63 + 42 × 64 + 21 × 4096 = 63 + 2688 + 86016 = 88767; the fourth key, 0, adds nothing.
        assertEquals(63 + 42 * 64 + 21 * 4096, system.getMaterial().velocity.getW(1), 0);
        // Five more frames bring the emitter to 0.6 s, past its 0.5 s duration, with all 10
        // particles released.
        run(system, 5);
        assertEquals(10, alive(system));

        // The first emitter has stopped but its particles live: only the second one is free.
        run(system, 1);
        system.triggerEmitter("spark", new Vector3(), record);
        system.triggerEmitter("spark", new Vector3(), record);
        // The second trigger finds no free emitter, so the listener is not called and offered
        // holds just the two pool emitters.
        assertEquals(2, offered.size());
        assertNotSame(offered.get(0), offered.get(1));

        // Every particle dies at maxAge; the first emitter is then free again.
        run(system, 20);
        assertEquals(0, alive(system));
        system.triggerEmitter("spark", new Vector3(), record);
        // The first emitter is offered again as the same object, so pool emitters are reused.
        assertSame(offered.get(0), offered.get(2));
    }

    @Test
    public void aClonedEmitterKeepsItsDiscDirectionAndAccelerationSpread() {
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setDiscDirection(new Vector3(1, 0, 0));
        emitter.accelerationSpread.set(2, 3, 4);
        ParticleEmitter clone = emitter.clone();
        assertEquals(0, clone.discDirection.distanceTo(new Vector3(1, 0, 0)), 0);
        // A new emitter's disc direction is (0, 1, 0), so the copied (1, 0, 0) shows clone did not
        // fall back to the default.
        assertEquals(0, new ParticleEmitter().discDirection.distanceTo(new Vector3(0, 1, 0)), 0);
        assertEquals(0, clone.accelerationSpread.distanceTo(new Vector3(2, 3, 4)), 0);
    }
}
