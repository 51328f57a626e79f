/*
 * An empty final class: no fields, no methods, no behaviour.
 */
package com.altero.pugpigbolt.ui.views;

public final class ZoomableImageView_IA {
}
