/*
 * An immutable holder for three unnamed boolean flags, all fixed when it is constructed.
 */
package app.core;

public final class FlagSet {
   public final boolean first;
   public final boolean second;
   public final boolean third;

   public FlagSet(boolean first, boolean second, boolean third) {
      this.first = first;
      this.second = second;
      this.third = third;
   }
}
