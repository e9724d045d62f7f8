package oracle.agent.instrument.monitor;

/**
 * Class defines method related to the common behavior of MBean implementation
 * from where various configuration parameters associated with tracing
 * functionality can be monitored and changed using JConsole at runtime.
 */
public interface BaseAgentMBean {

    /**
     * This has the unique name for identifying the mbean.
     */
    public static final String beanName =
        "oracle.iam:type=Agent,name=DMSConfigure";

    /**
     * Returns the pattern which specifies what classes to include in the
     * instrumentation.
     */
    public String getIncludePattern();

    /**
     * Returns the pattern which specifies what classes to exclude in the
     * instrumentation.
     */
    public String getExcludePattern();


    /** Returns the level of tracing output.
     * Method invocations whose call depth does not exceed this level
     * are traced; a negative level traces all invocations.
     */
    Integer getLevel();

    /** Returns true if monitoring is kept running across requests. */
    Boolean getStartMonitor();

    /**
     * Set the level of tracing output
     */
    void setLevel(Integer level);

    /** Sets flag whether to keep monitoring running across requests.*/
    void setStartMonitor(Boolean startMonitor);

}
