package me.earth.headlessmc.optimizations.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Global switch for HMC-Optimizations and bookkeeping for one-off unoptimized frames.
 */
public final class HmcOptimizations {
    public static final String NAME = "HMC-Optimizations";
    /**
     * System property that can disable optimizations at startup.
     */
    public static final String ENABLED_PROPERTY = "hmc.optimizations.enabled";
    /**
     * System property that overrides the class-presence based headless detection.
     */
    public static final String HEADLESS_PROPERTY = "hmc.optimizations.headless";

    private static final Logger LOGGER = Logger.getLogger(HmcOptimizations.class.getName());

    // If any of these classes is present, the game is assumed to run headless.
    private static final String[] HEADLESS_CLASSES = {
            "io.github.headlesshq.headlessmc.lwjgl.api.RedirectionApi",
            "me.earth.headlessmc.lwjgl.api.RedirectionApi"
    };

    /**
     * Tasks may be queued from any thread, such as a command thread, while the render thread
     * drains them.
     */
    private static final Queue<Runnable> AFTER_UNOPTIMIZED_FRAME = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger REQUESTED_FRAMES = new AtomicInteger();

    /**
     * Read once when the class initializes. An invalid property value throws there and makes the
     * class fail to initialize.
     */
    private static volatile boolean enabled = getBoolean(ENABLED_PROPERTY, true);
    private static volatile boolean runtimeToggleSupported;
    private static volatile boolean unoptimizedFrame;
    /**
     * Null means detection has not run yet. Threads racing here may each detect, but they store
     * the same result.
     */
    private static volatile Boolean headless;

    private HmcOptimizations() {
        throw new AssertionError();
    }

    /**
     * @return true if optimizations should be applied right now, i.e. they are enabled and the current
     * frame is not one that has to be rendered without optimizations.
     */
    public static boolean isActive() {
        return enabled && !unoptimizedFrame;
    }

    /**
     * @return true if optimizations are enabled (they might still be inactive for {@link #isUnoptimizedFrame an unoptimized frame}).
     */
    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        HmcOptimizations.enabled = enabled;
    }

    public static boolean isUnoptimizedFrame() {
        return unoptimizedFrame;
    }

    /**
     * @return true if optimizations can be toggled while the game runs.
     * See {@link #markRuntimeToggleSupported()}.
     */
    public static boolean isRuntimeToggleSupported() {
        return runtimeToggleSupported;
    }

    /**
     * Called by version specific mixins that support toggling optimizations while the game runs.
     */
    public static void markRuntimeToggleSupported() {
        runtimeToggleSupported = true;
    }

    /**
     * Schedules the given amount of frames to be rendered without optimizations.
     */
    public static void requestUnoptimizedFrames(int frames) {
        // Zero or negative counts are ignored, so a count can never lower the pending amount.
        if (frames > 0) {
            REQUESTED_FRAMES.addAndGet(frames);
        }
    }

    public static int getRequestedFrames() {
        return REQUESTED_FRAMES.get();
    }

    /**
     * Runs the given task after the next frame that was rendered without optimizations
     * and requests one more such frame.
     */
    public static void runAfterUnoptimizedFrame(Runnable task) {
        AFTER_UNOPTIMIZED_FRAME.add(task);
        requestUnoptimizedFrames(1);
    }

    /**
     * Should be called whenever a new frame starts rendering. If unoptimized frames are requested,
     * this frame will be rendered without optimizations.
     */
    public static void startFrame() {
        // This only sets the flag. The counter is decremented in endFrame, so a frame is consumed
        // only once it has finished.
        if (!unoptimizedFrame && REQUESTED_FRAMES.get() > 0) {
            unoptimizedFrame = true;
        }
    }

    /**
     * Should be called whenever a frame has finished rendering.
     * Runs registered tasks if the frame was rendered without optimizations.
     */
    public static void endFrame() {
        if (!unoptimizedFrame) {
            return;
        }

        try {
            // Draining into a list first means tasks queued while these run wait for the next
            // unoptimized frame. Otherwise a task that requeues itself would loop forever here.
            List<Runnable> tasks = new ArrayList<>();
            Runnable task;
            while ((task = AFTER_UNOPTIMIZED_FRAME.poll()) != null) {
                tasks.add(task);
            }

            for (Runnable runnable : tasks) {
                // One failing task is logged and does not stop the remaining tasks.
                try {
                    runnable.run();
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, "Failed to run task after unoptimized frame", t);
                }
            }
        } finally {
            // Consumes this frame, never going below zero. For example, 3 pending becomes 2, and 0
            // stays 0.
            REQUESTED_FRAMES.updateAndGet(frames -> Math.max(frames - 1, 0));
            // Tasks queued during this frame still get a frame of their own, even if the counter
            // just reached zero.
            if (!AFTER_UNOPTIMIZED_FRAME.isEmpty()) {
                REQUESTED_FRAMES.updateAndGet(frames -> Math.max(frames, 1));
            }

            // This sits in finally, so the flag clears even if logging throws.
            unoptimizedFrame = false;
        }
    }

    /**
     * Clears all pending frames and tasks and rereads the enabled property.
     */
    static void reset() {
        AFTER_UNOPTIMIZED_FRAME.clear();
        REQUESTED_FRAMES.set(0);
        unoptimizedFrame = false;
        // Throws if the property now holds an invalid value.
        enabled = getBoolean(ENABLED_PROPERTY, true);
    }

    /**
     * Detected once lazily, from the headless property or, if that is not set,
     * from the presence of the HeadlessMc redirection classes.
     *
     * @return true if the game runs headless.
     */
    public static boolean isHeadless() {
        Boolean result = headless;
        if (result == null) {
            String property = System.getProperty(HEADLESS_PROPERTY);
            // A blank property counts as unset and falls back to class detection.
            if (property == null || property.trim().isEmpty()) {
                result = false;
                for (String name : HEADLESS_CLASSES) {
                    if (isPresent(name)) {
                        result = true;
                        break;
                    }
                }
            } else {
                // An invalid value throws before caching, so the property is read again on the
                // next call.
                result = parseBoolean(HEADLESS_PROPERTY, property);
            }

            headless = result;
        }

        return result;
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        String value = System.getProperty(name);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }

        return parseBoolean(name, value);
    }

    private static boolean parseBoolean(String name, String value) {
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true":
            case "1":
            case "yes":
            case "on":
                return true;
            case "false":
            case "0":
            case "no":
            case "off":
                return false;
            default:
                throw new IllegalArgumentException("Invalid boolean value for -D" + name + ": " + value);
        }
    }

    private static boolean isPresent(String name) {
        // A null loader is skipped, since the context loader may be unset.
        ClassLoader[] classLoaders = {
            HmcOptimizations.class.getClassLoader(),
            Thread.currentThread().getContextClassLoader(),
            ClassLoader.getSystemClassLoader()
        };
        for (ClassLoader classLoader : classLoaders) {
            if (classLoader != null) {
                try {
                    // Passing false avoids running the class's static initializer just to test for
                    // it.
                    Class.forName(name, false, classLoader);
                    return true;
                } catch (ClassNotFoundException | LinkageError ignored) {
                }
            }
        }

        return false;
    }
}
