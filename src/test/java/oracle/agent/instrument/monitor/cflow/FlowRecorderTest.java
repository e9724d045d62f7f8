/*
 * Checks what FlowRecorder logs when the example's request class and the lifecycle class run after
 * passing through a Transformer with its default pattern, and how the agent MBean's attributes
 * change that. The application starts once for the class: initializing the lifecycle instance
 * registers the MBean, and destroying it at the end must unregister it. FlowRecorder's rules are
 * static and shared by every test, so each test starts from the defaults set by monitor and then
 * changes one rule through the MBean server before calling handle.
 */
package oracle.agent.instrument.monitor.cflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.MBeanServer;

import oracle.iam.example.Request;
import oracle.iam.platform.config.lifecycle.trans.WebApplicationLifeCycleCallBack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The flow that FlowRecorder logs for a request of the example, the MBean that the
 * host's lifecycle class registers, and the tracing rules set through it.
 */
class FlowRecorderTest {

    /**
     * The server in which the tests look up and set the agent MBean.
     */
    private static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private static final String REQUEST = Request.class.getName();
    private static final String END = "==================end================";

    /**
     * Instances of the transformed classes, defined by Instrumented's own loaders, so they are
     * reached only by reflection.
     */
    private static Object lifeCycle;
    private static Object request;

    @BeforeAll
    static void startApplication() throws Exception {
        // A null argument gives the default include pattern, as TransformerTest shows.
        Transformer transformer = new Transformer(null);
        lifeCycle = Instrumented.create(transformer, WebApplicationLifeCycleCallBack.class);
        Instrumented.call(lifeCycle, "contextInitialized");
        request = Instrumented.create(transformer, Request.class);
    }

    @AfterAll
    static void stopApplication() throws Exception {
        Instrumented.call(lifeCycle, "contextDestroyed");
        assertFalse(server.isRegistered(AgentMBeanImpl.objectName));
    }

    @BeforeEach
    void monitor() {
        Instrumented.monitor();
    }

    /** Handles one request and returns what FlowRecorder logged for it. */
    private static Object handle() throws Exception {
        // The list is shared and returned itself, so it is cleared first, and a result holds only
        // this request's messages until the next handle.
        Instrumented.logged.clear();
        assertEquals("Hello, Ann", Instrumented.call(request, "handle", "ann"));
        return Instrumented.logged;
    }

    private static Object block(String... rows) {
        // A flow is logged as two messages: the block, opened by two line breaks, then the end
        // marker.
        return Arrays.asList("\n\n" + String.join("\n", rows), END);
    }

    private static void set(String attribute, Object value) throws Exception {
        server.setAttribute(AgentMBeanImpl.objectName, new Attribute(attribute, value));
    }

    @Test
    void requestLogsOneIndentedBlock() throws Exception {
        assertEquals(block("-->" + REQUEST + ".handle", "\t-->" + REQUEST + ".name",
            "\t\t-->" + REQUEST + ".capitalize", "\t\t<--" + REQUEST + ".capitalize",
            "\t<--" + REQUEST + ".name", "<--" + REQUEST + ".handle"), handle());
    }

    @Test
    void monitoringTurnedOnInsideACallLeavesTheNextRequestWhole() throws Exception {
        set("StartMonitor", false);
        // enter runs while monitoring is off and the matching exit while it is on; the request
        // afterwards must still log a whole block starting at no indent.
        FlowRecorder.enter("Host", "serve");
        set("StartMonitor", true);
        FlowRecorder.enter("Host", "dispatch");
        FlowRecorder.exit("Host", "dispatch");
        FlowRecorder.exit("Host", "serve");
        requestLogsOneIndentedBlock();
    }

    @Test
    void mbeanShowsTransformerPatterns() throws Exception {
        assertTrue(server.isRegistered(AgentMBeanImpl.objectName));
        String include = (String) server.getAttribute(AgentMBeanImpl.objectName, "IncludePattern");
        String exclude = (String) server.getAttribute(AgentMBeanImpl.objectName, "ExcludePattern");
        // Patterns are matched against slash-separated class names.
        assertTrue(Pattern.matches(include, "oracle/iam/example/Request"));
        assertTrue(Pattern.matches(exclude, "oracle/iam/example/My_Request"));
    }

    @Test
    void stopMonitoringLogsNothing() throws Exception {
        // A first request logs as usual, so the empty result below comes from the setting alone.
        handle();
        set("StartMonitor", false);
        assertEquals(Collections.emptyList(), handle());
    }

    @Test
    void levelLimitsDepth() throws Exception {
        set("Level", 1);
        // At Level 1 only calls at depths 0 and 1 are logged, so capitalize at depth 2 drops out
        // together with its exit.
        assertEquals(block("-->" + REQUEST + ".handle", "\t-->" + REQUEST + ".name",
            "\t<--" + REQUEST + ".name", "<--" + REQUEST + ".handle"), handle());
    }

    @Test
    void returnRecordingOffDropsExits() throws Exception {
        set("ReturnRecording", false);
        // Only the three entries are logged, still indented and closed by the end marker.
        assertEquals(block("-->" + REQUEST + ".handle", "\t-->" + REQUEST + ".name",
            "\t\t-->" + REQUEST + ".capitalize"), handle());
    }

    @Test
    void traceLoggingLogsEachCallAndNoBlock() throws Exception {
        set("TraceLogging", true);
        // Each entry and each exit is a separate bare message, six for one request, with no
        // indenting and no end marker.
        assertEquals(Arrays.asList(REQUEST + ".handle", REQUEST + ".name", REQUEST + ".capitalize",
            REQUEST + ".capitalize", REQUEST + ".name", REQUEST + ".handle"), handle());
    }
}
