/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;

public abstract class AbstractRenreTiaModule extends AbstractModule implements RenreTiaModule {

    private final Priority priority;

    protected AbstractRenreTiaModule() {
        this(Priority.NORMAL);
    }

    protected AbstractRenreTiaModule(Priority priority) {
        this.priority = priority;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public void afterInjectorInitialised(Injector injector) {
    }
}
