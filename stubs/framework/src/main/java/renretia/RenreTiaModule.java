/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia;

import com.google.inject.Injector;
import com.google.inject.Module;

/**
 * A plug-in module. The host installs the modules highest priority first, then calls
 * afterInjectorInitialised on each with the built injector.
 */
public interface RenreTiaModule extends Module {

    enum Priority { HIGHEST, NORMAL }

    Priority getPriority();

    void afterInjectorInitialised(Injector injector);
}
