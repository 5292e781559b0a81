/*
 * Holds the empty final class R$layout, which declares no members.
 */
package com.alvolor.androidbilling;

public final class R$layout {
}
