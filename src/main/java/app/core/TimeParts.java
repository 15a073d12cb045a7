/*
 * A mutable twelve-hour time shared by the picker's steppers and the Set listener.
 */
package app.core;

public final class TimeParts {
   public int hour;
   public int minute;
   public boolean pm;

   public TimeParts() {
   }
}
