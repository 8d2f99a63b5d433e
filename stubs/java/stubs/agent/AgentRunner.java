package stubs.agent;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the deployment agent: runs one plug-in step as the agent does. It reads the input
 * properties file, creates the step class with (inputProperties, outputProperties), calls
 * execute(), writes the output properties file and exits with the step's return code.
 * Usage: AgentRunner stepClassName input.properties output.properties
 */
public final class AgentRunner {

    private AgentRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: run-step <step class> <input properties> <output properties>");
            System.exit(2);
        }
        Properties inputProperties = new Properties();
        try (InputStream in = new FileInputStream(args[1])) {
            inputProperties.load(in);
        }
        Properties outputProperties = new Properties();
        Object step = Class.forName(args[0])
                .getConstructor(Properties.class, Properties.class)
                .newInstance(inputProperties, outputProperties);
        int exitCode = (Integer) step.getClass().getMethod("execute").invoke(step);
        try (OutputStream out = new FileOutputStream(args[2])) {
            outputProperties.store(out, "output properties of " + args[0]);
        }
        System.exit(exitCode);
    }
}
