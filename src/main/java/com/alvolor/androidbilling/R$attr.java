/*
 * Holds the empty final class R$attr, which declares no members.
 */
package com.alvolor.androidbilling;

public final class R$attr {
}
