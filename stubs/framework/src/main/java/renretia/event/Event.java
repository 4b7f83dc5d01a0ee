/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.event;

/**
 * Base type of the events posted on the application's event bus.
 */
public class Event {
}
