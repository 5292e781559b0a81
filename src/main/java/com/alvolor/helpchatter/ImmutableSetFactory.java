/*
 * Builds a set from exactly six elements by passing them as one array to ArraySetFactory.create.
 */
package com.alvolor.helpchatter;

import java.util.Set;

public final class ImmutableSetFactory {
    public static Set of(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
        return ArraySetFactory.create(new Object[]{first, second, third, fourth, fifth, sixth});
    }
}
