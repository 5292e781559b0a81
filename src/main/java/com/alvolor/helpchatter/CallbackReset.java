package com.alvolor.helpchatter;

public final class CallbackReset {
    /**
     * Clears the target's value
     *
     * @param target The resettable target to clear
     */
    public static void clearTarget(ResettableTarget target) {
        // Clearing here means setting the target's value to null.
        target.setValue(null);
    }
}
