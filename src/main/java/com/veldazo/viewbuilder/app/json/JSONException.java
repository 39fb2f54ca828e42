package com.veldazo.viewbuilder.app.json;

/**
 * Thrown for malformed JSON text, a missing key or index, a value of the wrong type and an
 * unsupported value. Unchecked, so Kotlin and Java callers catch it as any Exception.
 *
 */
public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }
}
