/*
 * Holds the empty final class R$id, which declares no members.
 */
package com.alvolor.androidbilling;

public final class R$id {
}
