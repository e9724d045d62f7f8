/*
 * Part of the example that plays the host application: one request, under oracle/iam/ so that
 * the agent's default include pattern traces it.
 */
package oracle.iam.example;

/**
 * Handles one request through nested calls.
 */
public class Request {

    /**
     * Handles the given input and returns the result.
     */
    public String handle(String input) {
        return "Hello, " + name(input);
    }

    private String name(String input) {
        String trimmed = input.trim();
        return trimmed.isEmpty() ? "nobody" : capitalize(trimmed);
    }

    private String capitalize(String word) {
        return Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }
}
