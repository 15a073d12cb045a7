/*
 * Pairs a reply text, which may be null, with a success flag.
 */
package app.core;

public final class InputResult {
   public final boolean success;
   public final String text;

   public InputResult(String text, boolean success) {
      this.success = success;
      this.text = text;
   }
}
