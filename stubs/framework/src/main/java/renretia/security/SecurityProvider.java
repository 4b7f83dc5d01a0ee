/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.security;

import renretia.model.auth.User;

/**
 * The current request's user, kept per thread and set by the host.
 */
public class SecurityProvider {

    private final ThreadLocal<User> user = new ThreadLocal<>();

    public User getUser() {
        return user.get();
    }

    public void setUser(User user) {
        this.user.set(user);
    }
}
