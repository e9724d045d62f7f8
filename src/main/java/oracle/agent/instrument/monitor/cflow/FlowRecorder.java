package oracle.agent.instrument.monitor.cflow;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FlowRecorder logs the entry and exit log of the instrumented method.
 */
public class FlowRecorder {
    
    /** Logger */
    private static final Logger logger = 
        Logger.getLogger(FlowRecorder.class.getName());
    /** System property that enables monitoring */
    private static final String STARTMONITOR = "oim.startmonitor";
    /** property value */
    protected static Boolean startMonitor = null;
    /** Verbosity level of tracing */
    protected static Integer level = 5; //default

    /** Indicates whether the call chain is logged directly instead of recorded */
    protected static boolean traceLogging = false;

    /** Indicates whether method exits should be recorded */
    protected static boolean returnRecording = true;

    /** Per-thread recorder */
    protected final static ThreadLocal<Recorder> recorder =
        new ThreadLocal<Recorder>() {
            protected Recorder initialValue() {
                return new Recorder();
            }
        };

    /**
     * Callback method when control enter the instrumented method.
     */
    public static void enter(String class_name, String method_name) {
    
        
        //Initialize from the system property when not set yet.
        if (null == startMonitor) {
            // Read lazily on the first traced call; an MBean setter that sets it earlier takes
            // precedence over the system property.
            startMonitor = Boolean.getBoolean(STARTMONITOR);
        }
        
        Recorder record = recorder.get();

        try {
            // With monitoring off, a thread records only while inside a request that was already
            // being recorded at a depth other than its start; at its start depth it stops.
            if ((-1 == record.startMonitorLevel || record.startMonitorLevel == record.level)
                    && !startMonitor) {
                record.startMonitorLevel = -1;
                return;
            }

            // The depth of the first recorded call marks the request boundary; returning to it in
            // exit flushes the log.
            if (-1 == record.startMonitorLevel) {
                record.startMonitorLevel = record.level;
            }
            

            // Example: with level 5, calls at depths 0 to 5 are logged and deeper ones are only
            // counted.
            if(level < 0 || level >= record.level) {
                enterLog(class_name, method_name, record);
            }
        } finally {            
            // Depth is incremented in finally so it stays balanced with exit even when entry
            // returns early.
            record.level++;
        }
    }

    /**
     * Callback method when control exit the instrumented method.
     */
    public static void exit(String class_name, String method_name) {        
        Recorder record = recorder.get();
        record.level--;


        // Depth is decremented first so it stays balanced with enter even if recording never
        // started.
        if(-1 == record.startMonitorLevel) {
            return;
        }
        if (returnRecording && (level < 0 || level >= record.level) && record.level >= 0) {
            exitLog(class_name, method_name, record);
        }
            
        // Returning to the start depth ends the request: the flow is logged and cleared, keeping the
        // depth. With monitoring off, or when the request began inside an outer call, the thread
        // stops recording until its next call marks a new start depth.
        if (record.level == record.startMonitorLevel) {
            log(record);
            record.initialize();
            
            if(!startMonitor || record.level != 0){
                record.startMonitorLevel = -1; 
            }
        }
    }

    private static void enterLog(String class_name, String method_name, Recorder record){
        if(doTrace(class_name, method_name)){
            return;
        }
        
        record.addRow();
        record.flow.append("-->").append(class_name).append(".").
            append(method_name);
    }
    
    private static void exitLog(String class_name, String method_name, Recorder record){
        if(doTrace(class_name, method_name)){
            return;
        }
        
        record.addRow();
        record.flow.append("<--").append(class_name).append(".").
            append(method_name);
    }
    
    private static void log(Recorder record){
        if(traceLogging){
            return;
        }
        
        logger.log(Level.FINE, "\n"+record.flow);
        logger.log(Level.FINE, "==================end================");
    }
    
    /**
     * Returns true when each call is logged immediately, so the caller appends nothing to the
     * buffered flow.
     */
    private static boolean doTrace(String class_name, String method_name){
        if(traceLogging){
            //Tracing the call chain
            logger.log(Level.FINE, class_name+"."+method_name);  
        }
        return traceLogging;
    }
    /**
     * Recorder class contains a StringBuilder for each thread.
     * It keeps track of the request response cycle.
     */
    public static class Recorder {

        private static final char indent = '\t';

        /** Current call depth */
        private Integer level = 0;

        /** Stack of the call details */
        protected StringBuilder flow;
        private Integer startMonitorLevel = -1;
        
        public Recorder() {
            initialize();
        }

        public void initialize() {
            flow = new StringBuilder(0);
        }

        public void addRow() {
            flow.append("\n");
            
            // One tab per call depth indents each row; a depth of zero gives no indent.
            char[] indentValue = new char[level];
            Arrays.fill(indentValue, indent);
            flow.append(new String(indentValue));
        }
    }//end class Recorder
}
