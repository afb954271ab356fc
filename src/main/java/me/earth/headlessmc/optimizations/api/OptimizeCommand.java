package me.earth.headlessmc.optimizations.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import picocli.CommandLine.Command;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.Spec;

@Command(name = "optimize", description = "Turns HMC-Optimizations on or off, e.g. to look at the game "
        + "when it is not headless.")
public class OptimizeCommand implements Runnable {
    @Spec
    private CommandSpec spec;

    @Parameters(index = "0", arity = "0..1", paramLabel = "<on/off/toggle/status>",
            completionCandidates = Actions.class,
            description = "Turn optimizations on, off, toggle them or show their status (default).")
    private String action = "status";

    @Option(names = {"-f", "--frames"}, paramLabel = "<frames>",
            description = "Renders the given amount of frames without optimizations, then turns them back on.")
    private int frames;

    @Override
    public void run() {
        // Actions are case-insensitive.
        switch (action.toLowerCase(Locale.ROOT)) {
            case "on":
                HmcOptimizations.setEnabled(true);
                break;
            case "off":
                HmcOptimizations.setEnabled(false);
                break;
            case "toggle":
                HmcOptimizations.setEnabled(!HmcOptimizations.isEnabled());
                break;
            case "status":
                break;
            default:
                // Throws before any frames are requested, so --frames has no effect with an
                // unknown action.
                throw new ParameterException(spec.commandLine(),
                        "Unknown action '" + action + "', expected on, off, toggle or status.");
        }

        if (frames > 0) {
            HmcOptimizations.requestUnoptimizedFrames(frames);
        }

        spec.commandLine().getOut().println(status());
    }

    static String status() {
        StringBuilder sb = new StringBuilder(HmcOptimizations.NAME)
                .append(HmcOptimizations.isEnabled() ? " enabled" : " disabled");
        // Only a mixin's static initializer sets this, so versions without that mixin always print
        // the startup hint.
        if (!HmcOptimizations.isRuntimeToggleSupported()) {
            sb.append(", this Minecraft version only supports turning optimizations off at startup with -D")
                    .append(HmcOptimizations.ENABLED_PROPERTY).append("=false");
        }

        int requested = HmcOptimizations.getRequestedFrames();
        if (requested > 0) {
            // For example, "rendering the next 2 frames without optimizations".
            sb.append(", rendering the next ").append(requested)
                    .append(requested == 1 ? " frame" : " frames")
                    .append(" without optimizations");
        }

        return sb.append('.').toString();
    }

    /**
     * The completion candidates must match the cases in run().
     */
    public static final class Actions extends ArrayList<String> {
        public Actions() {
            super(Arrays.asList("on", "off", "toggle", "status"));
        }
    }
}
