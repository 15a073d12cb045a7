/*
 * Declares no members and holds no state, so its instances carry no data.
 */
package app.core;

public final class EmptyHolder2 {
}
