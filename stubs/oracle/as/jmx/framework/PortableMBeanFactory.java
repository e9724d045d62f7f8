/*
 * Stand-in for the host application server's JMX framework class, which is not available here.
 * It holds only what the code that BaseTransformer generates calls.
 */
package oracle.as.jmx.framework;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Gives the MBean server that the agent's MBean is registered in.
 */
public class PortableMBeanFactory {

    /**
     * Returns the platform MBean server, so that JConsole sees the registered MBeans.
     */
    public MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * Returns the name unchanged: this stand-in has a single, global name space.
     */
    public ObjectName translateObjectNameToGlobalNameSpace(ObjectName name) {
        return name;
    }
}
