/*
 * Tests the static frame state of HmcOptimizations: start and end of a frame, requested
 * unoptimized frames, tasks queued for such a frame, the enabled property and headless detection.
 * The state and the system properties are process-wide, so every test starts from reset() and the
 * two properties are cleared after each one. A frame is always driven as startFrame() then
 * endFrame(), and the tests check what changes between the two calls.
 */
package me.earth.headlessmc.optimizations.api;

import static me.earth.headlessmc.optimizations.api.HmcOptimizations.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HmcOptimizationsTest {
    @BeforeEach
    void setUp() {
        reset();
    }

    @AfterEach
    void clearProperties() {
        System.clearProperty(ENABLED_PROPERTY);
        System.clearProperty(HEADLESS_PROPERTY);
    }

    @Test
    void onlyAnUnoptimizedFrameIsInactiveAndConsumesOneRequestedFrame() {
        // A negative request comes before the frame, and that frame is still active, so it is not
        // run unoptimized.
        requestUnoptimizedFrames(-1);
        startFrame();
        assertTrue(isActive());
        endFrame();
        // Two frames are requested: the next frame is inactive, the frame after it is active
        // again, and the count goes from 2 to 1.
        requestUnoptimizedFrames(2);
        startFrame();
        assertFalse(isActive());
        endFrame();
        assertTrue(isActive());
        assertEquals(1, getRequestedFrames());
    }

    @Test
    void tasksRunAtTheEndOfTheNextUnoptimizedFrame() {
        List<String> ran = new ArrayList<>();
        // The exception is expected to be caught and logged, because the task queued after it
        // still has to run.
        runAfterUnoptimizedFrame(() -> {
            throw new IllegalStateException("logged");
        });
        runAfterUnoptimizedFrame(() -> {
            ran.add("first");
            // This task is queued while the queue is running, so it waits for a later unoptimized
            // frame instead of running in this one.
            runAfterUnoptimizedFrame(() -> ran.add("queued meanwhile"));
        });
        startFrame();
        assertEquals(List.of(), ran);
        endFrame();
        assertEquals(List.of("first"), ran);

        // Queuing that task also requested a frame, so the next frame is unoptimized and runs the
        // task.
        assertTrue(getRequestedFrames() > 0);
        startFrame();
        endFrame();
        assertEquals(List.of("first", "queued meanwhile"), ran);
    }

    @Test
    void resetRereadsTheEnabledProperty() {
        // "Off" disables the optimizations and a blank value enables them; a value that reads as
        // neither makes reset() throw.
        System.setProperty(ENABLED_PROPERTY, "Off");
        reset();
        assertFalse(isEnabled());
        System.setProperty(ENABLED_PROPERTY, " ");
        reset();
        assertTrue(isEnabled());
        System.setProperty(ENABLED_PROPERTY, "maybe");
        assertThrows(IllegalArgumentException.class, HmcOptimizations::reset);
    }

    @Test
    void headlessPropertyDecidesWhenSet() throws Exception {
        Method isHeadless = freshIsHeadless();
        System.setProperty(HEADLESS_PROPERTY, "maybe");
        // Reflection wraps whatever isHeadless throws in an InvocationTargetException.
        assertThrows(InvocationTargetException.class, () -> isHeadless.invoke(null));
        System.setProperty(HEADLESS_PROPERTY, "yes");
        assertEquals(true, isHeadless.invoke(null));

        // Blank falls back to looking for the redirection classes, and none is here.
        System.setProperty(HEADLESS_PROPERTY, " ");
        assertEquals(false, freshIsHeadless().invoke(null));
    }

    // Of a copy of the class that has detected nothing yet.
    private static Method freshIsHeadless() throws Exception {
        // The parent is null, so this loader finds HmcOptimizations at the same location but
        // defines a separate copy with its own static state.
        URL classes = HmcOptimizations.class.getProtectionDomain().getCodeSource().getLocation();
        return new URLClassLoader(new URL[] {classes}, null)
                .loadClass(HmcOptimizations.class.getName()).getMethod("isHeadless");
    }
}
