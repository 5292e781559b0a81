/*
 * Declares a final class with no fields, constructors or methods of its own.
 */
package com.alvolor.helpchatter;

public final class EmptyMarker { }
