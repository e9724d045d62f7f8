package oracle.agent.instrument.monitor.cflow;

import oracle.agent.instrument.monitor.BaseAgentMBean;

/** 
 * This interface defines the methods related to the MBean implementation
 * from where various configuration parameters associated with tracing
 * functionality can be monitored and changed using JConsole at runtime.
 */
 public interface AgentMBean extends BaseAgentMBean {

    /** Unique name for identifying the mbean. */
    public static final String beanName = 
        "oracle.iam:type=Agent,name=CFlowLogConfigure";

    /** Returns true if method exits are recorded too. */
    Boolean getReturnRecording();

    /** Sets flag to indicate whether method exits should be recorded. */
    void setReturnRecording(Boolean returnRecording);

    /** Returns true if the call chain is logged directly. */
    Boolean getTraceLogging();

    /** Sets flag to indicate whether the call chain is logged directly.  */
    void setTraceLogging(Boolean traceLogging);
}
