/*
 * Sets up a binary search seek for a stream whose sync frames carry sample numbers, taking
 * duration, total samples, frame size and the getSampleNumber conversion from StreamInfo.
 * TimestampSeeker peeks byte by byte for the next sync frame, reads its sample number from its own
 * scan state, and compares two sync frames in a row against the target. That tells the base seeker
 * whether the target was found, lies later or lies earlier.
 */
package com.alvolor.helpchatter;

import java.io.IOException;

public final class StreamSeeker extends BinarySearchSeeker {

    public static final class TimestampSeeker implements BinarySearchSeeker.SeekTimestamps {

        public final StreamInfo streamInfo;
        public final int syncByteOffset;
        public final StreamScanner.ScanState scanState;

        @Override
        public void onSeekFinished() {
            SeekUtils.onSeekFinished(this);
        }

        public TimestampSeeker(StreamInfo streamInfo, int syncByteOffset) {
            this.streamInfo = streamInfo;
            this.syncByteOffset = syncByteOffset;
            this.scanState = new StreamScanner.ScanState();
        }

        /**
         * Example with target 500: sync samples 480 then 520 give targetFound at the peek position
         * after the first search; 480 then 495 give underestimated at the second frame; 510 then
         * 540 give overestimated at the input position.
         */
        @Override
        public BinarySearchSeeker.SeekResult searchForTimestamp(ExtractorInput extractorInput, long targetTimestamp) throws IOException {
            long position = extractorInput.getPosition();
            long syncTimestamp = findSyncTimestamp(extractorInput);
            long peekPosition = extractorInput.getPeekPosition();
            // Skipping at least max(6, maxFrameSize) bytes makes the second search look at a later
            // frame than the first.
            extractorInput.advancePeekPosition(Math.max(6, this.streamInfo.maxFrameSize));
            long syncTimestamp2 = findSyncTimestamp(extractorInput);
            long peekPosition2 = extractorInput.getPeekPosition();
            if (syncTimestamp <= targetTimestamp && syncTimestamp2 > targetTimestamp) {
                return (BinarySearchSeeker.SeekResult.targetFound(peekPosition));
            } else if (syncTimestamp2 <= targetTimestamp) {
                return (BinarySearchSeeker.SeekResult.underestimated(syncTimestamp2, peekPosition2));
            } else {
                return (BinarySearchSeeker.SeekResult.overestimated(syncTimestamp, position));
            }
        }

        public final long findSyncTimestamp(ExtractorInput extractorInput) throws IOException {
            // The scan keeps a 6-byte margin before the end of the input and stops at the first
            // position where checkSyncFrame succeeds.
            while (extractorInput.getPeekPosition() < extractorInput.getLength() - 6 && !StreamScanner.checkSyncFrame(extractorInput, this.streamInfo, this.syncByteOffset, this.scanState)) {
                extractorInput.advancePeekPosition(1);
            }
            if (extractorInput.getPeekPosition() < extractorInput.getLength() - 6) {
                return this.scanState.sampleNumber;
            }
            // With no sync frame before the margin, the peek position moves to the end and
            // totalSamples is returned, placing the end after every sample.
            extractorInput.advancePeekPosition((int) (extractorInput.getLength() - extractorInput.getPeekPosition()));
            return this.streamInfo.totalSamples;
        }
    }

    /**
     * The bounds given are sample 0 and totalSamples together with startPosition and endPosition,
     * and max(6, maxFrameSize) is the same figure the peek skip uses.
     */
    public StreamSeeker(StreamInfo streamInfo, int syncByteOffset, long startPosition, long endPosition) {
        super(streamInfo::getSampleNumber, new TimestampSeeker(streamInfo, syncByteOffset), streamInfo.getDurationUs(), 0, streamInfo.totalSamples, startPosition, endPosition, streamInfo.getApproxBytesPerFrame(), Math.max(6, streamInfo.maxFrameSize));
    }
}
