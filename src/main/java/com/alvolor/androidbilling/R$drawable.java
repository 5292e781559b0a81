/*
 * Holds the empty final class R$drawable, which declares no members.
 */
package com.alvolor.androidbilling;

public final class R$drawable {
}
