/*
 * Callbacks a startup controller asks of its host: which documents exist, whether an endpoint is
 * set, and actions to open documents, screens or pickers.
 */
package com.altero.pugpig.products;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Observable;

public interface StartupControllerDelegate extends Observable {
    Document lastLoadedDocument();

    Document newestDocument();

    void openLoadingScreen();

    void openDocument(Document doc);

    boolean shouldAutomaticallyOpenLatestDocument();

    boolean hasDocumentPicker();

    void returnToDocumentPicker();

    boolean hasDocuments();

    boolean hasEndpoint();

    void pickEndpoint();

    void refreshDocuments();
}
