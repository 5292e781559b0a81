/*
 * Declares a public final class with no fields or methods.
 */
package com.alvolor.helpchatter;

public final class EmptyStubF {
}
