/*
 * Holds the empty final class R$dimen, which declares no members.
 */
package com.alvolor.androidbilling;

public final class R$dimen {
}
