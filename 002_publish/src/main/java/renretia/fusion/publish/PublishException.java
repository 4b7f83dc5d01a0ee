/*
 * Checked error for publishing failures whose message carries the detail: Fusion's reply body when
 * built from a FusionResponse, or the cause's message when wrapping an exception. Only the
 * response constructor keeps a response for getResponse.
 */
package renretia.fusion.publish;

public class PublishException extends Exception {

    private FusionResponse response;

    public PublishException() {
        super();
    }

    public PublishException(String message) {
        super(message);
    }

    public PublishException(String message, FusionResponse response) {
        super(message + ". Fusion responded with: " + response.getContentAsString());
        this.response = response;
    }

    public PublishException(String message, Throwable cause) {
        super(message + ". Reason: " + cause.getMessage(), cause);
    }

    public FusionResponse getResponse() {
        return response;
    }
}
