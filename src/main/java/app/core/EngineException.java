/*
 * Unchecked exception with a message and optional cause, thrown by WhisperClient.
 */
package app.core;

public final class EngineException extends RuntimeException {
    public EngineException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
