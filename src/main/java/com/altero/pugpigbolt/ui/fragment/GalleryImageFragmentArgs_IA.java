/*
 * Declares an empty final class with no members or behavior.
 */
package com.altero.pugpigbolt.ui.fragment;

public final class GalleryImageFragmentArgs_IA {
}
