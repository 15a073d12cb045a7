/*
 * Holds one shared instance in INSTANCE and declares nothing else.
 */
package app.core;

public final class SharedInstance {

    public static final SharedInstance INSTANCE = new SharedInstance();
}
