package renretia.fusion.api;

import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;

import fusion.stub.FusionServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import renretia.RenreTiaApplication;
import renretia.conf.event.FigReloadedEvent;
import renretia.fig.Config;
import renretia.fig.ConfigValue;
import renretia.fig.Fig;
import renretia.model.auth.User;
import renretia.security.SecurityProvider;

/**
 * Starts the application with FusionApiModule over a config folder of the test's own, beside a
 * Fusion stand-in on a free local port.
 */
public abstract class FusionTestSupport {

    protected static FusionServer fusion;

    @TempDir
    protected Path conf;

    protected Injector injector;

    @BeforeAll
    static void startFusion(@TempDir Path wars) throws IOException {
        Properties settings = new Properties();
        settings.setProperty("port", "0");
        settings.setProperty("users", "admin:password123,alice:secret");
        settings.setProperty("war.dir", wars.toString());
        fusion = new FusionServer(settings);
        fusion.start();
    }

    @AfterAll
    static void stopFusion() {
        fusion.stop();
    }

    /**
     * Writes a config file, e.g. write("services/api/fusion", "auth: native").
     */
    protected void write(String name, String... lines) throws IOException {
        Path file = conf.resolve(name + ".conf");
        Files.createDirectories(file.getParent());
        Files.write(file, Arrays.asList(lines));
    }

    protected String fusionPort() {
        return "port: " + fusion.getPort();
    }

    /**
     * Starts the application as the host does, then reloads the config so that the session
     * factories, which outlive one application, read this test's config.
     */
    protected Injector start() {
        System.setProperty("renretia.conf", conf.toString());
        injector = RenreTiaApplication.start(List.of(new FusionApiModule())).getInjector();
        reload();
        return injector;
    }

    protected void reload() {
        injector.getInstance(EventBus.class).post(new FigReloadedEvent(injector.getInstance(Fig.class)));
    }

    /**
     * A config of the given keys and values, e.g. config("auth", "jwt").
     */
    public static Config config(String... keysAndValues) {
        Map<String, ConfigValue> values = new LinkedHashMap<>();
        for (int index = 0; index < keysAndValues.length; index += 2) {
            values.put(keysAndValues[index], new ConfigValue(keysAndValues[index], keysAndValues[index + 1]));
        }
        return new Config("test", values);
    }

    protected <T> T get(Class<T> type) {
        return injector.getInstance(type);
    }

    protected void signIn(String userId) {
        get(SecurityProvider.class).setUser(userId == null ? null : new User(userId));
    }
}
