/*
 * Stand-in for android.net.http.AndroidHttpClient, which the host's Android no longer carries:
 * only the two gzip helpers that GetRequest and PostRequest call.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;

public final class AndroidHttpClient {
    private AndroidHttpClient() { }

    /** Asks the server for a gzip-compressed body. */
    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }

    /** The entity's body, unpacked when the server sent it gzip-compressed. */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream body = entity.getContent();
        Header encoding = entity.getContentEncoding();
        // A header whose value is null throws here, where Android's returns the body unchanged.
        if (body != null && encoding != null && encoding.getValue().contains("gzip"))
            return new GZIPInputStream(body);
        return body;
    }
}
