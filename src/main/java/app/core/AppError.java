/*
 * Unchecked exception that carries only a message string and no cause.
 */
package app.core;

public final class AppError extends RuntimeException {
    public AppError(String message) {
        super(message);
    }
}
