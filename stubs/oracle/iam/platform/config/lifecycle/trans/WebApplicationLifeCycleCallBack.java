/*
 * Stand-in for the host application's lifecycle class, which is not available here.
 * The agent always instruments it: contextInitialized then registers the agent's MBean and
 * contextDestroyed unregisters it.
 */
package oracle.iam.platform.config.lifecycle.trans;

import java.util.logging.Logger;

/**
 * Called by the host when the application starts and stops.
 */
public class WebApplicationLifeCycleCallBack {

    /** Logger */
    private static final Logger logger =
        Logger.getLogger(WebApplicationLifeCycleCallBack.class.getName());

    /**
     * Called when the application starts. The body must not be empty, or the agent skips it.
     */
    public void contextInitialized() {
        logger.info("Application started");
    }

    /**
     * Called when the application stops. The body must not be empty, or the agent skips it.
     */
    public void contextDestroyed() {
        logger.info("Application stopped");
    }
}
