/*
 * Holds the empty final class R$bool, which declares no members.
 */
package com.alvolor.androidbilling;

public final class R$bool {
}
