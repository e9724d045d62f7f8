package oracle.agent.instrument.monitor.cflow;

import java.lang.instrument.Instrumentation;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Java Agent class that hooks to the JVM on which the agent is attached.
 * This class has registered to transform the classes with Transformer.
 * Refer {@link Transformer}
 */
public class MyAgent {

    /** Logger */
    private static final Logger logger = Logger.getLogger(MyAgent.class.getName());  
    
    /**
     * JAVA agent method
     * @param agentArgs
     * @param inst
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        try {
            // Construction loads Javassist classes, so a missing jar surfaces here as a linkage
            // error and is caught below.
            inst.addTransformer(new Transformer(agentArgs));
          } catch (Throwable e) {
            logger.log(Level.SEVERE, "Failed to apply agent, javassist.jar could be missing from classpath of agent jar.", e);
          }
    }
     
    /**
     * Entry point when the agent is attached to a running JVM.
     * @param agentArgs
     * @param inst
     */
    public static void agentmain(String agentArgs, Instrumentation inst) {
      // Attaching at runtime only affects classes loaded afterwards, since no retransformation is
      // requested.
      premain(agentArgs, inst);
    }
}
