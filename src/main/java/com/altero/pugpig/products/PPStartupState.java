/*
 * Lists the states app startup moves through, from uninitialised to launched.
 */
package com.altero.pugpig.products;

public enum PPStartupState {
    Uninitialised,
    PickEndpoint,
    WaitingForOPDS,
    LoadFailed,
    AutoDocumentLoading,
    LaunchDocumentPicker,
    LaunchLastDocument,
    LaunchNewDocument,
    Launched
}
