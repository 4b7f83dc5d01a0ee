package renretia.fusion.api.util;

import org.apache.http.HttpRequest;

import renretia.log.MdcKeys;

/**
 * Utility class for ensuring requests conform to expectation on the Fusion API side.
 */
public class RequestUtils {

    /**
     * An id already present on the request is kept, so a caller-supplied id carries through
     * unchanged.
     */
    public static final String REQUEST_ID_HEADER = "fusion-request-id";

    /**
     * Ensures that a request id header exists on the given {@link HttpRequest}.
     * If no header is present then a new id is generated and assigned.
     * The header value is then put on the MDC.
     *
     * @param request the request that should either have a request id header added to it or have the current header value extracted
     */
    public static void setupRequestId(HttpRequest request) {
        // check for 'fusion-request-id' header - if it's absent then we add it
        if (!request.containsHeader(REQUEST_ID_HEADER))
            request.setHeader(REQUEST_ID_HEADER, UUIDUtils.shortAlphanumeric());

        // set the request id on the MDC
        MdcKeys.addToMdc(MdcKeys.REQUEST_ID.getMdcKey(), request.getFirstHeader(REQUEST_ID_HEADER).getValue());
    }

    /**
     * Removes associated Fusion Request MDC values.
     */
    public static void cleanupRequestId() {
        // Pair this with setupRequestId; otherwise the request id stays in the MDC and tags
        // unrelated later log lines.
        MdcKeys.removeFromMdc(MdcKeys.REQUEST_ID.getMdcKey());
    }
}
