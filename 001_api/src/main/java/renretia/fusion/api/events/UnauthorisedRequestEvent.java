/*
 * An event with no fields or methods of its own; its type alone is the signal.
 */
package renretia.fusion.api.events;

import renretia.event.Event;

public class UnauthorisedRequestEvent extends Event {}
