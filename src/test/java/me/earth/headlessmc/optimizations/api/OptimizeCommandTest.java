/*
 * Runs OptimizeCommand through picocli with its output and its errors written to one StringWriter,
 * then checks the exit code, the state of HmcOptimizations and the printed text. JUnit makes a new
 * instance for each test, so each test starts with an empty writer, and reset() clears the shared
 * static state.
 */
package me.earth.headlessmc.optimizations.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import picocli.CommandLine;

class OptimizeCommandTest {
    private final StringWriter output = new StringWriter();

    @BeforeEach
    void reset() {
        HmcOptimizations.reset();
    }

    private int optimize(String... args) {
        PrintWriter writer = new PrintWriter(output, true);
        // Errors go to the same writer as output, so a refused action's message can be checked in
        // the output text.
        return new CommandLine(new OptimizeCommand()).setOut(writer).setErr(writer).execute(args);
    }

    @Test
    void actionsSwitchCaseInsensitivelyAndPrintTheStatus() {
        // Upper-case "OFF" is accepted, exits with 0 and prints the disabled status.
        assertEquals(0, optimize("OFF"));
        assertFalse(HmcOptimizations.isEnabled());
        assertTrue(output.toString().startsWith("HMC-Optimizations disabled"));
        // Toggle flips the disabled state left by "OFF" back to enabled.
        optimize("Toggle");
        assertTrue(HmcOptimizations.isEnabled());
        optimize("off");
        optimize("on");
        assertTrue(HmcOptimizations.isEnabled());
        assertTrue(output.toString().contains("HMC-Optimizations enabled"));
    }

    @Test
    void framesShowInTheStatus() {
        optimize("status", "--frames", "2");
        assertEquals(2, HmcOptimizations.getRequestedFrames());
        assertTrue(output.toString().contains(", rendering the next 2 frames without optimizations."));
    }

    @Test
    void unknownActionIsRefusedAndRequestsNoFrames() {
        // Picocli's USAGE exit code is expected. The short option -f of --frames is given here,
        // but a refused action requests no frames.
        assertEquals(CommandLine.ExitCode.USAGE, optimize("bogus", "-f", "3"));
        assertTrue(output.toString().contains("Unknown action 'bogus', expected on, off, toggle or status."));
        assertEquals(0, HmcOptimizations.getRequestedFrames());
    }

    @Test
    void completionCandidatesAreTheActionsThatRunAccepts() {
        // Actions is compared as a list, so it has to equal these four names in this order.
        assertEquals(List.of("on", "off", "toggle", "status"), new OptimizeCommand.Actions());
    }
}
