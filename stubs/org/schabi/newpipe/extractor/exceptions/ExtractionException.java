package org.schabi.newpipe.extractor.exceptions;

/**
 * Stand-in for the stream extractor library's exception (the library is not served here).
 */
public class ExtractionException extends Exception {
    public ExtractionException(final String message) {
        super(message);
    }
}
