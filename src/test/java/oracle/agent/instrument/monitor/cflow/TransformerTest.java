/*
 * Checks which class names and class files a Transformer changes, by passing class bytes to
 * transform directly and comparing the result with the input. Getting back the same array means
 * the class was left alone; a different array means it was instrumented. Greeter is declared here
 * with a working constructor and one method, so the log can show what is traced when it is created
 * and used.
 */
package oracle.agent.instrument.monitor.cflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import oracle.iam.example.Request;

import org.junit.jupiter.api.Test;

/**
 * Which classes and methods Transformer instruments.
 */
class TransformerTest {

    private static final ClassLoader loader = TransformerTest.class.getClassLoader();

    private static byte[] transform(Transformer transformer, String name, byte[] bytes)
            throws Exception {
        // Passes null for both arguments between the name and the class bytes.
        return transformer.transform(loader, name, null, null, bytes);
    }

    @Test
    void defaultPatternWrapsOracleIamClassesOnly() throws Exception {
        byte[] bytes = Instrumented.bytes(Request.class);
        // A null and a blank argument both fall back to the default include pattern, under which
        // Request is instrumented.
        for (String argument : new String[] {null, " "}) {
            assertFalse(Arrays.equals(bytes,
                transform(new Transformer(argument), "oracle/iam/example/Request", bytes)));
        }
        Transformer transformer = new Transformer(null);
        for (String name : new String[] {"oracle/iam/platform/config/Request",
                "oracle/iam/example/My_Request", "example/Request"}) {
            // assertSame demands the very array back: these names, one of them under oracle/iam/,
            // are left alone by the default patterns.
            assertSame(bytes, transform(transformer, name, bytes), name);
        }
    }

    @Test
    void argumentReplacesIncludePatternAndConstructorsAreNotTraced() throws Exception {
        // Resets FlowRecorder's shared rules, which FlowRecorderTest may have changed, and clears
        // the log.
        Instrumented.monitor();
        Transformer transformer = new Transformer(".*/Greeter");
        byte[] request = Instrumented.bytes(Request.class);
        // The argument replaces the include pattern, so Request, traced by default, is now left
        // alone.
        assertSame(request, transform(transformer, "oracle/iam/example/Request", request));

        Object greeter = Instrumented.create(transformer, Greeter.class);
        // Creating Greeter runs its constructor, yet nothing is logged.
        assertEquals(Arrays.asList(), Instrumented.logged);
        assertEquals("Hi", Instrumented.call(greeter, "greet"));
        String name = Greeter.class.getName();
        assertEquals(Arrays.asList("\n\n-->" + name + ".greet\n<--" + name + ".greet",
            "==================end================"), Instrumented.logged);
    }

    @Test
    void interfacesAndBrokenClassesComeBackUnchanged() throws Exception {
        // .* includes every name, so the cases below come back unchanged because of their class
        // file alone.
        Transformer transformer = new Transformer(".*");
        byte[] bytes = Instrumented.bytes(AgentMBean.class);
        assertSame(bytes, transform(transformer, Instrumented.name(AgentMBean.class), bytes));
        byte[] broken = {1, 2, 3};
        // Bytes that are not a class file come back as the same array rather than as an exception.
        assertSame(broken, transform(transformer, "oracle/iam/Broken", broken));
    }
}

/** A class whose constructor does work, for TransformerTest. */
class Greeter {

    private final String greeting;

    /**
     * The body assigns a field, so it is not empty; the empty log after creation shows that
     * constructors are not traced.
     */
    public Greeter() {
        greeting = "Hi";
    }

    public String greet() {
        return greeting;
    }
}
