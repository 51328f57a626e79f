/*
 * Integer codes for an issue's content state: none, downloading, or available.
 */
package com.altero.pugpig.net.newsstand;

public class IssueContentStatus {
    public static final int None = 0;
    public static final int Downloading = 1;
    public static final int Available = 2;
}
