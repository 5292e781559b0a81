/*
 * Forwards ad event tracking calls to a shared SessionTracker, passing this instance as the first
 * argument of each start, finish and clear call.
 */
package com.alvolor.helpchatter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.bidmachine.AdsType;
import io.bidmachine.TrackEventType;

import java.util.UUID;

public class AdSessionTracker extends AdEventTracker {

    @NonNull
    private final SessionTracker sessionTracker;

    public AdSessionTracker(@NonNull SessionTracker sessionTracker) {
        // Without an explicit id a random UUID becomes the id, so each tracker built this way gets
        // its own id.
        this(UUID.randomUUID(), sessionTracker);
    }

    public AdSessionTracker(@NonNull Object id, @NonNull SessionTracker sessionTracker) {
        super(id);
        this.sessionTracker = sessionTracker;
    }

    @Override
    public void eventStart(@NonNull TrackEventType eventType, @Nullable EventStartData data) {
        sessionTracker.eventStart(this, eventType, data);
    }

    @Override
    public void eventFinish(@NonNull TrackEventType eventType,
                     @Nullable AdsType adsType,
                     @Nullable AdsEventData adData,
                     @Nullable EventResult result) {
        // The argument order differs from this method's own: result is passed before adData.
        sessionTracker.eventFinish(this, eventType, adsType, result, adData);
    }

    @Override
    public void clearEvent(@NonNull TrackEventType eventType) {
        sessionTracker.clearEvent(this, eventType);
    }

    /**
     * Asks the session tracker to clear everything recorded under this instance, not just one
     * event type.
     */
    public void clear() {
        sessionTracker.clear(this);
    }
}
