// Stand-in for the platform's prompt stream message: a chunk of answer text, or an error.
package kd.ai.sdk.model.prompt;

public class PromptMessage {

    private final boolean error;
    private final String message;

    public PromptMessage(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

    public static PromptMessage chat(String text) {
        return new PromptMessage(false, text);
    }

    public static PromptMessage error(String desc) {
        return new PromptMessage(true, desc);
    }

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
