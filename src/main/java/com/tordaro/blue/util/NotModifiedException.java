package com.tordaro.blue.util;

import java.io.IOException;

/**
 * Thrown when the server answers HTTP 304: its copy equals the cached one. It is caught before
 * HttpResponseException, so it is not a subclass of it.
 */
public class NotModifiedException extends IOException {

    /**
     * Carries no response; the fixed message names the status.
     */
    public NotModifiedException() {
        super("304 Not Modified");
    }
}
