/*
 * Declares an empty final class with no fields or methods.
 */
package com.altero.pugpigbolt.domain;

public final class Story_IA {

}
