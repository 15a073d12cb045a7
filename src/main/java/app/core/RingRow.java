/*
 * Holds one ringing case as immutable values: a case name, a title, an optional line, four flags
 * and a name. equals compares all eight fields. hashCode combines them with a multiplier of 31, so
 * equal rows hash alike.
 */
package app.core;

import java.util.Objects;

/** One ringing case with its title, line, flags and name. */
public final class RingRow {
    public final String caseName;
    public final String title;
    public final String line;
    public final boolean answer;
    public final boolean voicemail;
    public final boolean ring;
    public final boolean full;
    public final String name;

    /**
     * Of the String fields, only line may be null, as hashCode shows by guarding it alone.
     */
    public RingRow(String caseName, String title, String line,
                   boolean answer, boolean voicemail, boolean ring, boolean full, String name) {
        this.caseName = caseName;
        this.title = title;
        this.line = line;
        this.answer = answer;
        this.voicemail = voicemail;
        this.ring = ring;
        this.full = full;
        this.name = name;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RingRow)) return false;
        RingRow row = (RingRow) o;
        // Objects.equals is used for every String field, so equals itself tolerates nulls in any
        // of them.
        if (!Objects.equals(caseName, row.caseName)) return false;
        if (!Objects.equals(title, row.title)) return false;
        if (!Objects.equals(line, row.line)) return false;
        if (answer != row.answer) return false;
        if (voicemail != row.voicemail) return false;
        if (ring != row.ring) return false;
        if (full != row.full) return false;
        return Objects.equals(name, row.name);
    }

    @Override
    public final int hashCode() {
        // caseName, title and name are dereferenced here without a check, so a null in any of them
        // makes hashCode throw.
        int result = caseName.hashCode() * 31;
        result = (title.hashCode() + result) * 31;
        // A null line adds zero, so rows that differ only by one having a null line and the other
        // an empty-hash line can collide but still compare unequal.
        result = (result + (line == null ? 0 : line.hashCode())) * 31;
        result = (Boolean.hashCode(answer) + result) * 31;
        result = (Boolean.hashCode(voicemail) + result) * 31;
        result = (Boolean.hashCode(ring) + result) * 31;
        result = (Boolean.hashCode(full) + result) * 31;
        return name.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Ring(case=" + caseName + ", title=" + title + ", line=" + line + ", answer=" + answer
                + ", voicemail=" + voicemail + ", ring=" + ring + ", full=" + full + ", name=" + name + ")";
    }
}
