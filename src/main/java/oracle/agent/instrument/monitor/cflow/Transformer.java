package oracle.agent.instrument.monitor.cflow;

import java.util.regex.Pattern;

import oracle.agent.instrument.monitor.BaseTransformer;

/**
 * Transformer is registered as class file transformer to instrument
 * the classes.
 * Refer : {@link MyAgent}
 */
public class Transformer extends BaseTransformer {

    // Default classes to include        
    private String includePath = "(?:(?:oracle/iam/)(?!(?:platform/utils/logging|platform/config|management|platform/mbeans|platform/utils/config|ui/customization/cc|ui/platform/utils/log/|platform/tx/)).*$)|(?:(?:com/thortech/)(?!(?:xl/ejb/interfaces|xl/util/logging)).*)|(?:^Thor/API/.*)";
    
    //default classes to exclude 
    private String excludePath = "(?:.*_.*)|(?:.*\\$.*)|(?:"+Transformer.class.getName().replace(".","/")+")|(?:"+FlowRecorder.class.getName().replace(".","/")+")";

    public Transformer(String includePattern) {
        
        //Use the user provided pattern. Otherwise use the default
        if(null != includePattern && !"".equals(includePattern.trim())){
            // Only the include pattern can be overridden by the agent argument; the exclude
            // pattern is fixed.
            this.includePath = includePattern;
        }
        
        //MBean attributes
        AgentMBeanImpl.includePattern = this.includePath;
        AgentMBeanImpl.excludePattern = this.excludePath;
        
        this.flowRecorderClass = FlowRecorder.class.getName();
        this.mbeanImplClass = AgentMBeanImpl.class.getName();
        //initialize pattern of class names 
        this.includePattern = Pattern.compile(this.includePath);
        this.excludePattern = Pattern.compile(this.excludePath);
    }
}
