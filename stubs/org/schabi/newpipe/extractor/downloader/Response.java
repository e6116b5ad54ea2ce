package org.schabi.newpipe.extractor.downloader;

/**
 * Stand-in for the stream extractor library's HTTP response (the library is not served here): the
 * status code and the body as text.
 */
public final class Response {
    private final int responseCode;
    private final String responseBody;

    public Response(final int responseCode, final String responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int responseCode() {
        return responseCode;
    }

    public String responseBody() {
        return responseBody;
    }
}
