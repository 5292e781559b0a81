/*
 * Describes how a media stream can be seeked: whether seeking is possible, its duration in
 * microseconds, and the seek points for a given time. SeekPoints holds one or two points, and
 * ConstantSeekMap is a non-seekable map that returns the same points for every requested time.
 */
package com.alvolor.helpchatter;

import androidx.annotation.Nullable;

public interface SeekMap {
    boolean isSeekable();
    long getDurationUs();

    SeekMap.SeekPoints getSeekPoints(long timeUs);

    public static final class SeekPoints {
        public final SeekPoint first;
        public final SeekPoint second;

        /**
         * A single point is stored as both first and second, so toString prints it only once.
         */
        public SeekPoints(SeekPoint first) {
            this(first, first);
        }

        public SeekPoints(SeekPoint first, SeekPoint second) {
            // Both points go through Assertions.checkNotNull; equals, hashCode and toString use
            // them without their own null checks.
            this.first = Assertions.checkNotNull(first);
            this.second = Assertions.checkNotNull(second);
        }

        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            } else if (obj != null && SeekPoints.class == obj.getClass()) {
                SeekPoints other = (SeekPoints)obj;
                return this.first.equals(other.first) && this.second.equals(other.second);
            } else {
                return false;
            }
        }

        public int hashCode() {
            return this.first.hashCode() * 31 + this.second.hashCode();
        }

        public String toString() {
            String firstText = String.valueOf(this.first);
            // For example, equal points p and p print as [p], while different points p and q print
            // as [p, q].
            return "[" + firstText + (this.first.equals(this.second) ? "" : ", " + String.valueOf(this.second)) + "]";
        }
    }

    class ConstantSeekMap implements SeekMap {
        public final long durationUs;
        public final SeekMap.SeekPoints seekPoints;

        public ConstantSeekMap(long durationUs) {
            this(durationUs, 0L);
        }

        public ConstantSeekMap(long durationUs, long startPosition) {
            this.durationUs = durationUs;
            // A start position of 0 uses SeekPoint.START; any other value builds a point from 0
            // and startPosition, and every seek goes there.
            this.seekPoints = new SeekMap.SeekPoints(startPosition == 0L ? SeekPoint.START : new SeekPoint(0L, startPosition));
        }

        public boolean isSeekable() {
            return false;
        }

        public long getDurationUs() {
            return this.durationUs;
        }

        /**
         * timeUs is ignored; the points fixed in the constructor are returned every time.
         */
        public SeekMap.SeekPoints getSeekPoints(long timeUs) {
            return this.seekPoints;
        }
    }
}
