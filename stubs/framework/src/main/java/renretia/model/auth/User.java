/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.model.auth;

public class User {

    private final String id;

    public User(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
