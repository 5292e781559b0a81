/*
 * Holds the empty final class R$string, which declares no members.
 */
package com.alvolor.androidbilling;

public final class R$string {
}
