/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.altero.pugpigaudio.ui.fragment;

public final class AudioActionsFragmentArgs_IA {
}
