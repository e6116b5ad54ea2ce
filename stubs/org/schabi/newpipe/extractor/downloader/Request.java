/*
 * An immutable HTTP request built with its Builder, whose method defaults to GET.
 */
package org.schabi.newpipe.extractor.downloader;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the stream extractor library's HTTP request (the library is not served here): a
 * method, a URL, headers and an optional body, made with its Builder.
 */
public final class Request {
    private final String httpMethod;
    private final String url;
    private final Map<String, List<String>> headers;
    private final byte[] dataToSend;

    /**
     * This stub keeps null URLs and the caller's header map as given, unlike the extractor
     * library, which rejects a null method or URL.
     */
    private Request(final Builder builder) {
        this.httpMethod = builder.httpMethod;
        this.url = builder.url;
        this.headers = builder.headers;
        this.dataToSend = builder.dataToSend;
    }

    public String httpMethod() {
        return httpMethod;
    }

    public String url() {
        return url;
    }

    public Map<String, List<String>> headers() {
        return headers;
    }

    public byte[] dataToSend() {
        return dataToSend;
    }

    public static final class Builder {
        private String httpMethod = "GET";
        private String url;
        private Map<String, List<String>> headers = Collections.emptyMap();
        private byte[] dataToSend;

        public Builder httpMethod(final String method) {
            this.httpMethod = method;
            return this;
        }

        public Builder url(final String requestUrl) {
            this.url = requestUrl;
            return this;
        }

        public Builder headers(final Map<String, List<String>> requestHeaders) {
            this.headers = requestHeaders;
            return this;
        }

        public Builder dataToSend(final byte[] data) {
            this.dataToSend = data;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
