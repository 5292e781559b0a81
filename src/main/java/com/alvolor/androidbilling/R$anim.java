/*
 * Holds the empty final class R$anim, which declares no members.
 */
package com.alvolor.androidbilling;

public final class R$anim {
}
