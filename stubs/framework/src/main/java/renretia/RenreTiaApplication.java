/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import renretia.crypto.ConfigurationEncryptor;
import renretia.fig.Fig;
import renretia.security.SecurityProvider;
import renretia.util.FigUtils;

public class RenreTiaApplication {

    private static volatile RenreTiaApplication instance;

    private final Injector injector;

    private RenreTiaApplication(Injector injector) {
        this.injector = injector;
    }

    public static RenreTiaApplication getInstance() {
        return instance;
    }

    public Injector getInjector() {
        return injector;
    }

    /**
     * The host's start: one injector of the host's own bindings and the plug-in modules, highest
     * priority first, then afterInjectorInitialised on each module in that order.
     */
    public static synchronized RenreTiaApplication start(List<? extends RenreTiaModule> modules) {
        List<RenreTiaModule> sorted = new ArrayList<>(modules);
        sorted.sort(Comparator.comparing(RenreTiaModule::getPriority));

        List<Module> all = new ArrayList<>();
        all.add(new AbstractModule() {
            @Override
            protected void configure() {
                bind(Fig.class).toInstance(Fig.getInstance(FigUtils.getApplicationLoader()));
                bind(EventBus.class).toInstance(new EventBus());
                bind(SecurityProvider.class).toInstance(new SecurityProvider());
                bind(ConfigurationEncryptor.class).toInstance(new ConfigurationEncryptor());
            }
        });
        all.addAll(sorted);

        instance = new RenreTiaApplication(Guice.createInjector(all));
        for (RenreTiaModule module : sorted) {
            module.afterInjectorInitialised(instance.injector);
        }
        return instance;
    }
}
