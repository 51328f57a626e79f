/*
 * Declares an empty final class with no members or behaviour.
 */
package com.altero.pugpigbolt.ui.fragment;

public final class ImageGalleryFragmentArgs_IA {
}
