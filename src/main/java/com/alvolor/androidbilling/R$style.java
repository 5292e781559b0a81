/*
 * Holds the empty final class R$style, which declares no members.
 */
package com.alvolor.androidbilling;

public final class R$style {
}
