/*
 * Holds the empty final class R$integer, which declares no members.
 */
package com.alvolor.androidbilling;

public final class R$integer {
}
