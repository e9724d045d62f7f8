/*
 * Runs the example in a separate JVM with the packaged agent jar, sends requests on its standard
 * input and counts the flow blocks in what it prints. Each test launches through start, may read
 * part of the output with the reader from reader, then calls finish, which sends the input, closes
 * standard input and collects the rest. count then tallies end markers and traced lines. Loading
 * at launch, a jar lying alone, and attaching to a running JVM through jcmd are each covered.
 */
package oracle.agent.instrument.monitor.cflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The packaged agent jar loaded into the example as its users load it.
 */
class AgentIT {

    /**
     * Resolved against the working directory, so the tests expect to run from the project root
     * after the jar is packaged.
     */
    private static final String JAR = new File("target/cflow-agent.jar").getAbsolutePath();
    /**
     * Closes each logged flow block, so counting it counts the traced requests.
     */
    private static final String END = "==================end================";
    private static final String JAVA_BIN = System.getProperty("java.home") + "/bin/";

    /** Starts the example with the given JVM options; its output and errors are merged. */
    private static Process start(String... options) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(JAVA_BIN + "java");
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-Doim.startmonitor=true",
            "-Djava.util.logging.config.file=stubs/logging.properties",
            "-cp", "target/test-classes", "example.HostExample"));
        // Merging error output puts log lines and printed results into one stream, in the order
        // they were written.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Sends the input, ends it, and returns all that the example printed from now on. */
    private static String finish(Process process, BufferedReader output, String input)
            throws Exception {
        // Closing standard input ends the example's read loop, so it stops the application and
        // exits.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder printed = new StringBuilder();
        // Reads until end of stream, which comes when the process exits; draining before waiting
        // keeps a full pipe from blocking the process.
        for (String line = output.readLine(); line != null; line = output.readLine()) {
            printed.append(line).append('\n');
        }
        // Returns false if the process is still running after 30 seconds.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return printed.toString();
    }

    private static BufferedReader reader(Process process) {
        return new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    private static int count(String text, String part) {
        // Counts matches of part as a regular expression. The limit -1 keeps trailing empty
        // strings: "aXbX" split on "X" gives three pieces and a count of 2, where the default
        // limit would give 1.
        return text.split(part, -1).length - 1;
    }

    @Test
    void javaagentTracesEachRequest() throws Exception {
        Process process = start("-javaagent:" + JAR);
        String printed = finish(process, reader(process), "ann\nbob\n");
        // Two input lines make two requests, so two closed blocks.
        assertEquals(2, count(printed, END), printed);
        // capitalize is two calls deep, so it shows with two tabs, once per request.
        assertEquals(2, count(printed, "\t\t-->oracle.iam.example.Request.capitalize"), printed);
    }

    @Test
    void withoutJavassistRunsUntraced() throws Exception {
        // The jar is copied alone into a new temporary directory; the test expects the agent to
        // fail to apply, the log to say so, and the example still to answer without tracing.
        Path alone = Files.createTempDirectory("agent").resolve("cflow-agent.jar");
        Files.copy(Path.of(JAR), alone);
        Process process = start("-javaagent:" + alone);
        String printed = finish(process, reader(process), "ann\n");
        assertTrue(printed.contains("SEVERE: Failed to apply agent"), printed);
        assertTrue(printed.contains("Hello, Ann"), printed);
        assertFalse(printed.contains(END), printed);
    }

    @Test
    void attachedAgentTracesLaterRequests() throws Exception {
        Process process = start();
        BufferedReader output = reader(process);
        String line = output.readLine();
        // Waits for the lifecycle log line, so that the agent is loaded into an application that
        // is already running.
        while (!line.contains("Application started")) {
            line = output.readLine();
        }
        // Loads the jar into the running JVM by its process id; the request is sent only after
        // this succeeds.
        Process jcmd = new ProcessBuilder(JAVA_BIN + "jcmd", String.valueOf(process.pid()),
            "JVMTI.agent_load", JAR).redirectErrorStream(true).start();
        assertEquals(0, jcmd.waitFor());
        String printed = finish(process, output, "ann\n");
        assertEquals(1, count(printed, END), printed);
        // handle at the start of a line, with no tabs, is the outermost traced call.
        assertTrue(printed.contains("\n-->oracle.iam.example.Request.handle"), printed);
    }
}
