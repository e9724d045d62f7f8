/*
 * The example that plays the host application, so that the agent can be run as its users run it.
 * Its own package is outside the agent's default include pattern, so each request is the
 * outermost traced call and its flow is logged when it returns.
 */
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import oracle.iam.example.Request;
import oracle.iam.platform.config.lifecycle.trans.WebApplicationLifeCycleCallBack;

/**
 * Starts the application, handles each line of standard input as a request, and stops the
 * application at the end of the input.
 */
public class HostExample {

    /**
     * Runs the example.
     */
    public static void main(String[] args) throws Exception {
        WebApplicationLifeCycleCallBack lifeCycle = new WebApplicationLifeCycleCallBack();
        lifeCycle.contextInitialized();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println(new Request().handle(line));
        }
        lifeCycle.contextDestroyed();
    }
}
