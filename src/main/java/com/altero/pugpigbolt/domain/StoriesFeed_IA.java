/*
 * Declares an empty final class with no members or behaviour.
 */
package com.altero.pugpigbolt.domain;

public final class StoriesFeed_IA {}
