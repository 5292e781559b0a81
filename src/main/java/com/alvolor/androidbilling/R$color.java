/*
 * Holds the empty final class R$color, which declares no members.
 */
package com.alvolor.androidbilling;

public final class R$color {
}
