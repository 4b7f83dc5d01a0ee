/*
 * End-to-end tests of the publish endpoint against a FusionServer that is started once for the
 * class, with two users and a temporary WAR folder. Each test lays out config and app files,
 * starts the launcher in a child JVM, sends PUT /publish requests, and checks the status, the
 * error message, or the entries of the WAR the stub received. Launchers are destroyed after each
 * test and the stub after all of them. The last test starts the launcher through this class's
 * main, with a shell script standing in as the app's Maven wrapper.
 */
package renretia.fusion.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fusion.stub.FusionServer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renretia.app.embedded.App;

/**
 * PUT /publish through the host's launcher, started in an app folder of the test's own, against a
 * Fusion stand-in on a free local port.
 */
class PublishResourceTest {

    /**
     * These lines are appended to services/api/fusion.conf. The admin name and password match a
     * user given to the stub, so publishing succeeds without the caller sending credentials.
     */
    private static final String SERVICE_ACCOUNT = "impersonate: true\nuserName: admin\npassword: password123";

    /**
     * Shared by every test, so webapps created in one test stay registered for the next; each test
     * uses its own app IDs.
     */
    private static FusionServer fusion;

    @TempDir
    Path app;

    /**
     * Every launcher started in the current test, so stopLaunchers can destroy each one and free
     * its port.
     */
    private final List<Process> launchers = new ArrayList<>();

    /**
     * Starts the launcher another way than the host does, so the app is not standalone.
     */
    public static void main(String[] args) {
        App.main(args);
    }

    @BeforeAll
    static void startFusion(@TempDir Path wars) throws IOException {
        Properties settings = new Properties();
        // Port 0 lets the system pick a free port, which launch reads back with getPort when it
        // writes the config.
        settings.setProperty("port", "0");
        // Two accounts: admin for the service-account config, and alice for the credentials the
        // tests send.
        settings.setProperty("users", "admin:password123,alice:secret");
        // The stub writes received WARs under this folder, and assertWarHolds opens them from
        // there.
        settings.setProperty("war.dir", wars.toString());
        fusion = new FusionServer(settings);
        fusion.start();
    }

    @AfterAll
    static void stopFusion() {
        fusion.stop();
    }

    @AfterEach
    void stopLaunchers() {
        launchers.forEach(Process::destroy);
    }

    private void write(String name, String content) throws IOException {
        Path file = app.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /**
     * Lays out the app folder and starts the launcher, with the app folder first on its class path,
     * in a working directory of its own; returns its port.
     */
    private int launch(String mainClass, String apiConfig) throws Exception {
        write("app/index.html", "<h1>Shop</h1>");
        Files.createDirectories(app.resolve("build/WEB-INF/classes/conf"));
        write("config/platforms/fusion/data.conf", "fusion-app: shop");
        write("config/services/api/fusion.conf", "port: " + fusion.getPort() + "\n" + apiConfig);

        int port;
        // Binding to port 0 and closing the socket at once yields a free port number to hand to
        // the launcher.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String classPath = app + File.pathSeparator + System.getProperty("java.class.path");
        // The work folder sits inside the app folder, so a war_file_dir of .. points back at the
        // app folder, outside the working directory.
        Path work = Files.createDirectories(app.resolve("work"));
        // The port and config folder reach the launcher as system properties. Its output goes to
        // launcher.log, which the failure message below shows.
        launchers.add(new ProcessBuilder(java, "-cp", classPath, "-Drenretia.port=" + port,
                "-Drenretia.conf=" + app.resolve("config"), mainClass)
                .directory(work.toFile()).redirectErrorStream(true)
                .redirectOutput(app.resolve("launcher.log").toFile()).start());
        // Polls every 100 ms, for up to 600 tries (about a minute), until the launcher accepts a
        // connection.
        for (int attempt = 0; attempt < 600; attempt++) {
            try (Socket ignored = new Socket("localhost", port)) {
                return port;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The launcher did not start: " + Files.readString(app.resolve("launcher.log")));
    }

    private static HttpResponse<String> publish(int port, String json, String basicCredentials) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/publish"))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(json));
        // With null credentials the request carries no Authorization header, so only the
        // launcher's configured account can authorise the call.
        if (basicCredentials != null) {
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(basicCredentials.getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void assertWarHolds(String webapp, String... entries) throws IOException {
        // Opens the WAR the stub stored for app shop and this webapp; a missing entry fails with
        // its own name as the message.
        try (ZipFile war = new ZipFile(fusion.warFile("shop", webapp))) {
            for (String entry : entries) {
                assertNotNull(war.getEntry(entry), entry);
            }
        }
    }

    @Test
    void publishesTheStandaloneAppWithServiceAccountCredentials() throws Exception {
        int port = launch(App.class.getName(), SERVICE_ACCOUNT);

        assertEquals(200, publish(port, "{\"app_id\":\"basic-shop\",\"app_name\":\"Basic shop\"}", null).statusCode());
        // The app folder's files sit at the WAR root, and the data config sits under
        // WEB-INF/classes/conf.
        assertWarHolds("basic-shop", "index.html", "WEB-INF/classes/conf/platforms/fusion/data.conf");
        // Publishing again meets the existing webapp (409), which is fine.
        assertEquals(200, publish(port, "{\"app_id\":\"basic-shop\"}", null).statusCode());
    }

    @Test
    void publishesWithTheUsersSessionCookieAndAnswersErrorsWithAMessage() throws Exception {
        int port = launch(App.class.getName(), "");

        // The config holds no account here, so success depends on the caller's credentials for
        // alice.
        assertEquals(200, publish(port, "{\"app_id\":\"cookie-shop\"}", "alice:secret").statusCode());
        assertWarHolds("cookie-shop", "index.html");

        // With neither caller credentials nor an account, the webapp cannot be created, and the
        // endpoint answers 500 with a message naming the app.
        assertError(publish(port, "{\"app_id\":\"anonymous-shop\"}", null), "Error creating webapp anonymous-shop");
        assertError(publish(port, "{\"app_name\":\"Shop\"}", "alice:secret"), "app ID is not defined");
        // app_dir names a folder that does not exist; the message lists both missing and build as
        // not found.
        assertError(publish(port, "{\"app_id\":\"shop\",\"app_dir\":\"missing\"}", "alice:secret"), "(missing and build) could not be found");
        // The WAR is uploaded from the working directory or below it, not from the app folder above.
        assertError(publish(port, "{\"app_id\":\"cookie-shop\",\"war_file_dir\":\"..\"}", "alice:secret"), "../cookie-shop.war lies outside");
        // The data config is removed while the launcher runs, which shows the Fusion app ID is
        // looked up per request.
        Files.delete(app.resolve("config/platforms/fusion/data.conf"));
        assertError(publish(port, "{\"app_id\":\"shop\"}", "alice:secret"), "Fusion app ID could not be found");
    }

    private static void assertError(HttpResponse<String> response, String message) {
        // An error is a 500 whose body is a JSON object that starts with the message key and
        // contains the given text; the body doubles as the failure message.
        assertEquals(500, response.statusCode());
        assertTrue(response.body().startsWith("{\"message\":\"") && response.body().contains(message), response.body());
    }

    @Test
    void packagesWithTheAppsMavenWrapperWhenNotStandalone() throws Exception {
        // This config names shop-1.0 as the WAR that packaging makes, and the fake wrapper writes
        // dist/shop-1.0.war containing the arguments it received.
        write("config/services/publish/fusion.conf", "maven-war-file: shop-1.0");
        write("bin/mvnw", "#!/bin/sh\nmkdir -p dist\necho \"$@\" > dist/shop-1.0.war\n");
        app.resolve("bin/mvnw").toFile().setExecutable(true);
        int port = launch(PublishResourceTest.class.getName(), SERVICE_ACCOUNT);

        assertEquals(200, publish(port, "{\"app_id\":\"maven-shop\"}", null).statusCode());
        // The uploaded WAR holds the wrapper's arguments, so this checks the exact Maven command,
        // including the settings file under ./bin.
        assertEquals(Arrays.asList("clean package --settings ./bin/settings.xml"),
                Files.readAllLines(fusion.warFile("shop", "maven-shop").toPath()));

        // A wrapper that exits with 1 makes packaging fail, which the endpoint reports as a 500
        // naming the app ID.
        write("bin/mvnw", "#!/bin/sh\nexit 1\n");
        assertError(publish(port, "{\"app_id\":\"maven-shop\"}", null), "Error packaging app: maven-shop");
    }
}
