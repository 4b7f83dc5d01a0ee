/*
 * Holds one HTTP reply from Fusion: its status code, headers and body bytes, all set in the
 * constructor and only read afterwards. The status predicates compare the code with JAX-RS status
 * constants. The content accessors decode the body as text, or parse it as JSON into DataObject
 * values through the shared ObjectMapper.
 */
package renretia.fusion.publish;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.ws.rs.core.Response;

import org.apache.http.Header;

import renretia.model.DataObject;
import renretia.util.ObjectMapperFactory;

public class FusionResponse {

    private int statusCode;
    private Header[] headers;
    private byte[] content;
    private ObjectMapper mapper = ObjectMapperFactory.get();

    /**
     * The shorter constructors chain down with empty header and body arrays, so responses built
     * through them never carry null arrays.
     */
    public FusionResponse(int statusCode) {
        this(statusCode, new Header[]{});
    }

    public FusionResponse(int statusCode, Header[] headers) {
        this(statusCode, headers, new byte[]{});
    }

    public FusionResponse(int statusCode, Header[] headers, byte[] content) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.content = content;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public Header[] getHeaders() {
        return this.headers;
    }

    public byte[] getContent() {
        return this.content;
    }

    public String getContentAsString() {
        return new String(this.content);
    }

    public DataObject getContentAsMap() throws IOException {
        return getContentAs(DataObject.class);
    }

    public DataObject[] getContentAsArray() throws IOException {
        return getContentAs(DataObject[].class);
    }

    /**
     * Parses the body to a JSON tree first and then converts that tree to the target type.
     * getContentAsMap asks for one DataObject and getContentAsArray for an array of them, and
     * malformed JSON surfaces as an IOException.
     */
    private <T> T getContentAs(Class<T> contentClass) throws IOException {
        return mapper.treeToValue(mapper.readTree(new String(getContent())), contentClass);
    }

    /**
     * Each predicate checks one exact code: 200, 409, 204, 404 or 500. Any other code, such as
     * 201, makes all of them false.
     */
    public boolean isOk() {
        return getStatusCode() == Response.Status.OK.getStatusCode();
    }

    public boolean hasConflict() {
        return getStatusCode() == Response.Status.CONFLICT.getStatusCode();
    }

    public boolean hasNoContent() {
        return getStatusCode() == Response.Status.NO_CONTENT.getStatusCode();
    }

    public boolean isNotFound() {
        return getStatusCode() == Response.Status.NOT_FOUND.getStatusCode();
    }

    public boolean threwServerError() {
        return getStatusCode() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    }
}
