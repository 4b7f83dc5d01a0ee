/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.conf.event;

import renretia.event.Event;
import renretia.fig.Fig;

public class FigReloadedEvent extends Event {

    private final Fig fig;

    public FigReloadedEvent(Fig fig) {
        this.fig = fig;
    }

    public Fig getFig() {
        return fig;
    }
}
