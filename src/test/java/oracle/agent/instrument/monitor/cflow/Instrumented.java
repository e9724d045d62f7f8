package oracle.agent.instrument.monitor.cflow;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Test helper: passes a class's bytes through a Transformer as the JVM does when it loads the
 * class, defines the result in a class loader of its own, and collects what FlowRecorder logs.
 */
final class Instrumented extends ClassLoader {

    /** FlowRecorder's logger, held so that its settings stay. */
    private static final Logger flowLogger = Logger.getLogger(FlowRecorder.class.getName());

    /** Messages that FlowRecorder logged. */
    static final List<String> logged = new ArrayList<>();

    static {
        // FINE lets FlowRecorder's messages through; the tests expect every one of them in logged.
        flowLogger.setLevel(Level.FINE);
        flowLogger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                // Only the raw message is kept, so the tests compare exact strings.
                logged.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
    }

    /** Turns monitoring on with FlowRecorder's default rules, and forgets what was logged. */
    static void monitor() {
        // The fields are written directly, so the state does not depend on the MBean or on an
        // earlier test.
        FlowRecorder.startMonitor = true;
        FlowRecorder.level = 5;
        FlowRecorder.returnRecording = true;
        FlowRecorder.traceLogging = false;
        logged.clear();
    }

    /** Returns the class file of the given class. */
    static byte[] bytes(Class<?> type) throws Exception {
        // The leading slash resolves the name from the classpath root rather than from the class's
        // package.
        try (InputStream in = type.getResourceAsStream("/" + name(type) + ".class")) {
            return in.readAllBytes();
        }
    }

    /** Returns the slash-separated name that the JVM hands to a transformer. */
    static String name(Class<?> type) {
        return type.getName().replace('.', '/');
    }

    /** Transforms the given class, loads the result and makes an instance of it. */
    static Object create(Transformer transformer, Class<?> type) throws Exception {
        // The null redefinition and protection domain match a first load. An untransformed class
        // comes back as the same array and is still defined.
        byte[] bytes = transformer.transform(type.getClassLoader(), name(type), null, null, bytes(type));
        // defineClass bypasses delegation, so the same name can be defined beside the class the
        // parent already loaded. A new loader per call allows repeats.
        java.lang.reflect.Constructor<?> constructor = new Instrumented()
            .defineClass(type.getName(), bytes, 0, bytes.length).getDeclaredConstructor();
        // The defined class is in another runtime package, so a package-private class such as
        // Greeter needs this.
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Calls the named public method of the object. */
    static Object call(Object target, String method, Object... args) throws Exception {
        // Public methods only, inherited ones included. The first match by name and argument count
        // wins, with no check of types.
        for (java.lang.reflect.Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private Instrumented() {
        // The parent is the test loader, so the transformed class links to the same FlowRecorder
        // the tests read.
        super(Instrumented.class.getClassLoader());
    }
}
