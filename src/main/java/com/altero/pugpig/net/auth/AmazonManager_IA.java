/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.altero.pugpig.net.auth;

public final class AmazonManager_IA {
}
