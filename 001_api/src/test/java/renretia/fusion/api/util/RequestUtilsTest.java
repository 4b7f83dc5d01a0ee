/*
 * Checks that setupRequestId keeps a request's existing request ID header, or sets a new non-empty
 * one when there is none. In both cases it puts that ID in the logging MDC under the REQUEST_ID
 * key, and cleanupRequestId removes it again.
 */
package renretia.fusion.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import renretia.log.MdcKeys;

class RequestUtilsTest {

    private static final String MDC_KEY = MdcKeys.REQUEST_ID.getMdcKey();

    @Test
    void setupKeepsOrMakesTheRequestIdAndCleanupTakesItOffTheMdc() {
        HttpGet given = new HttpGet("http://localhost:8764/api");
        given.setHeader(RequestUtils.REQUEST_ID_HEADER, "req-1");
        RequestUtils.setupRequestId(given);
        assertEquals("req-1", given.getFirstHeader(RequestUtils.REQUEST_ID_HEADER).getValue());
        assertEquals("req-1", MDC.get(MDC_KEY));

        HttpGet fresh = new HttpGet("http://localhost:8764/api");
        RequestUtils.setupRequestId(fresh);
        String made = fresh.getFirstHeader(RequestUtils.REQUEST_ID_HEADER).getValue();
        assertFalse(made.isEmpty());
        assertEquals(made, MDC.get(MDC_KEY));

        // Cleanup comes last because the MDC value stays on this thread until it is removed.
        RequestUtils.cleanupRequestId();
        assertNull(MDC.get(MDC_KEY));
    }
}
