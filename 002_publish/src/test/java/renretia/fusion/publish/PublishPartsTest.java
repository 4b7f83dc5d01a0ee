/*
 * Unit checks of three publish helpers: the Maven command builder, the FusionResponse status and
 * JSON readers, and the webapps URL builder, which is fed from a config file in a temporary
 * folder.
 */
package renretia.fusion.publish;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renretia.fig.Fig;
import renretia.fig.loader.Loader;
import renretia.fusion.publish.mvn.MavenCommandBuilder;
import renretia.model.Parameters;
import renretia.util.ObjectMapperFactory;

class PublishPartsTest {

    @Test
    void mavenCommandsKeepTheOrderOfTheCalls() {
        // The arguments come out in call order after the executable, with --settings and its path
        // as two separate entries.
        assertArrayEquals(new String[]{"./bin/mvnw", "clean", "package", "--settings", "bin/settings.xml"},
                new MavenCommandBuilder("./bin/mvnw").clean().packageApp().settings("bin/settings.xml").build());
        // An empty executable falls back to mvn, and an empty settings path adds no --settings
        // pair; toString joins the arguments with spaces.
        MavenCommandBuilder plain = new MavenCommandBuilder("").packageApp().settings("");
        assertArrayEquals(new String[]{"mvn", "package"}, plain.build());
        assertEquals("mvn package", plain.toString());
    }

    @Test
    void fusionResponsesTellTheirStatusAndReadTheirJson() throws Exception {
        assertTrue(new FusionResponse(200).isOk());
        assertTrue(new FusionResponse(409).hasConflict());
        assertTrue(new FusionResponse(204).hasNoContent());
        assertTrue(new FusionResponse(404).isNotFound());
        assertTrue(new FusionResponse(500).threwServerError());
        // isOk is false for 201, so it does not accept every 2xx code.
        assertFalse(new FusionResponse(201).isOk());

        byte[] object = "{\"id\":\"shop\",\"port\":8764}".getBytes(StandardCharsets.UTF_8);
        // Writing the map back out gives the same text, so the keys keep their order and the port
        // stays a number.
        assertEquals("{\"id\":\"shop\",\"port\":8764}",
                ObjectMapperFactory.get().writeValueAsString(new FusionResponse(200, null, object).getContentAsMap()));
        byte[] array = "[{\"id\":\"a\"},{\"id\":\"b\"}]".getBytes(StandardCharsets.UTF_8);
        // A top-level JSON array gives one element per item, here two.
        assertEquals(2, new FusionResponse(200, null, array).getContentAsArray().length);
    }

    @Test
    void webappUrlsNameTheFusionApp(@TempDir Path conf) throws Exception {
        Files.createDirectories(conf.resolve("services/api"));
        // The loader maps the path services, api, fusion to services/api/fusion.conf under this
        // folder. This config sets a host and a path prefix but no port, yet the expected URL
        // carries 8764, so the builder supplies that port itself.
        Files.writeString(conf.resolve("services/api/fusion.conf"), "host: fusion.local\npath-prefix: search\n");
        Parameters params = new Parameters();
        params.addParameterValue(FusionWebAppsApiRequestBuilder.FUSION_APP, "shop");

        // The URL is built from the host, the port, /api, the path prefix, then
        // apps/{fusion-app}/webapps.
        assertEquals("http://fusion.local:8764/api/search/apps/shop/webapps",
                new FusionWebAppsApiRequestBuilder(Fig.getInstance(new Loader(conf.toFile()))).build(params));
    }
}
