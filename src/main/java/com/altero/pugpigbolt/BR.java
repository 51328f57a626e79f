/*
 * Property ids read back by InnerBrLookup: 0 is _all, 1 is theme.
 */
package com.altero.pugpigbolt;

/**
 * Ids of the bindable properties and layout variables, as the data binding compiler numbers them.
 */
public class BR {
  public static final int _all = 0;

  public static final int theme = 1;
}
