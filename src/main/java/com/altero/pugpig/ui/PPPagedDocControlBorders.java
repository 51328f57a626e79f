/*
 * Holds one integer constant for the paged document control's border.
 */
package com.altero.pugpig.ui;

class PPPagedDocControlBorders {
    public static final int PagedDocControlBorder = 101;
}
