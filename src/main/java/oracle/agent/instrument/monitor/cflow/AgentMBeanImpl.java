package oracle.agent.instrument.monitor.cflow;

import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * The MBean implementation class from where various configuration parameters
 * associated with tracing functionality can be monitored and changed using
 * JConsole at runtime.
 */
public class AgentMBeanImpl extends StandardMBean implements AgentMBean {

    /** MBean name */
    public static final ObjectName objectName = getObjectName();

    /** Class names that should be transformed and instrumented by this agent */
    protected static String includePattern;

    /** Class names that should not be transformed and instrumented */
    protected static String excludePattern;

    /** Constructor to initialize the parent class. */
    public AgentMBeanImpl()  {
        // The true flag marks this as an MXBean, so its attributes are exposed through open types.
        super(AgentMBean.class, true);
    }

    public String getIncludePattern() {
        return includePattern;
    }

    public String getExcludePattern() {
        return excludePattern;
    }

    /**
     * Attributes read and write FlowRecorder's static fields directly, so a change applies to
     * every thread at once.
     */
    public Integer getLevel() {
        return FlowRecorder.level;
    }

    public Boolean getStartMonitor() {
        return FlowRecorder.startMonitor;
    }

    
    public void setLevel(Integer level) {
        FlowRecorder.level = level;
    }

    public void setStartMonitor(Boolean startMonitor) {
        FlowRecorder.startMonitor = startMonitor;
    }

    public Boolean getReturnRecording() {
        return FlowRecorder.returnRecording;
    }

    public void setReturnRecording(Boolean returnRecording) {
        FlowRecorder.returnRecording = returnRecording;
    }

    public Boolean getTraceLogging() {
        return FlowRecorder.traceLogging;
    }

    public void setTraceLogging(Boolean traceLogging) {
        FlowRecorder.traceLogging = traceLogging;
    }

    /**
     * Returns the object name for the mbean.
     */
    private static ObjectName getObjectName() {
      try {
        // beanName resolves to AgentMBean's constant, which hides the one in BaseAgentMBean.
        return new ObjectName(beanName);
      } catch (Exception e) {
        // A malformed name fails class initialization instead of leaving objectName null.
        throw new RuntimeException(e);
      }
    }
} //end class AgentMBeanImpl
