package oracle.mobile.cloud.internal.rest;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * A service response: status, headers (case-insensitive names, first value), and the body kept in
 * memory, carried as a stream, or saved to a file.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class Response {

    private final String path;
    private final int statusCode;
    private final Map headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    private final String responseString;
    private final InputStream bodyStream;
    private final String savedFilePath;

    public Response(String path, int statusCode, Map headers, String responseString, InputStream bodyStream,
                    String savedFilePath) {
        this.path = path;
        this.statusCode = statusCode;
        if (headers != null) {
            this.headers.putAll(headers);
        }
        this.responseString = responseString;
        this.bodyStream = bodyStream;
        this.savedFilePath = savedFilePath;
    }

    /** @return the request path */
    public String getPath() {
        return path;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map getHeaders() {
        return headers;
    }

    /** @return the body kept in memory, else null */
    public String getResponseString() {
        return responseString;
    }

    /** @return the body as a stream, null when it was saved to a file or kept in memory */
    public InputStream getBodyStream() {
        return bodyStream;
    }

    public String getSavedFilePath() {
        return savedFilePath;
    }
}
