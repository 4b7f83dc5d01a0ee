/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.service.rest;

/**
 * A REST answer of the form {"message": ...}.
 */
public class WebServiceMessage {

    private final String message;

    public WebServiceMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
