/*
 * Represents one downloadable issue and its life cycle. Metadata is loaded from a saved dictionary
 * file, and setters mark the object dirty so that synchronize writes it back on the main queue.
 * Downloads run through an Issue's AssetDownload objects, with this class as the connection
 * delegate. Each response is stored by URL when it arrives and read when the download finishes;
 * archives are then unzipped one at a time on a serial operation queue.
 * downloadCompleteNotification settles the integer state at 5 (ready) or 0 (empty). The state, the
 * failure flags, the set of pending unzip URLs (locked on this object) and the per-session URL set
 * are shared by the download, unzip and authorisation paths.
 */
package com.altero.pugpig.net;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DiskImageStore;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetDownload;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.AssetURLConnectionDelegate;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.DomainError;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.OperationQueue;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Acts as its own delegate for asset connections and as an observable. Changes to "state",
 * "downloadProgress" and "coverImage" are sent through the ObservationManager held in om.
 */
public class Document implements AssetURLConnectionDelegate, Observable {

    /**
     * Domain of the single DomainError that displayErrorWithCode builds. Its code is 0, and the
     * document uuid and any original error travel in userInfo instead.
     */
    public static final String DocumentErrorDomain = "KGDocumentErrorDomain";
    /**
     * Notification names posted through NotificationCenter with this document as the object.
     * download() posts the start, downloadCompleteNotification posts success or failure, and
     * sendPageUpdateNotificationForURL posts page updates.
     */
    public static String DownloadDidStartNotification = "KGDocumentDownloadDidStartNotification";
    public static String DownloadDidSucceedNotification = "KGDocumentDownloadDidSucceedNotification";
    public static String DownloadDidFailNotification = "KGDocumentDownloadDidFailNotification";
    public static String UnpackCompletedNotification = "KGDocumentUnpackCompletedNotification";
    public static String PageUpdateNotification = "KGDocumentPageUpdateNotification";
    public static String DataSourceReadyNotification = "KGDocumentDataSourceReadyNotification";


    /**
     * Identity of the document. It is also the name used to find or create the matching Issue in
     * the shared Library, and the fallback product id for authorisers.
     */
    protected String uuid;
    protected String uniqueName;
    protected String name;
    protected String description;
    protected String author;
    protected URL coverImageURL;
    protected URL sourceURL;
    protected String sourceType;
    protected boolean requiresAuthorisation;
    protected boolean hasAuthorisation;
    protected Date issueDate;
    protected Date updatedDate;
    protected Date lastDownloadedDate;
    protected ArrayList categories;
    protected ArrayList links;
    protected float downloadProgress;
    protected boolean downloadFailed;
    // failure causes: 0 none, -1 unknown, -2 download error, -3 unzip error, -4 corrupted or empty, -5 cancelled, -9 no network
    protected int downloadFailureCause;
    protected boolean previousDownloadFailed;
    /**
     * Per-issue cache rooted at the issue content path. It is created in initIssue, so every
     * method that reads it needs a successful initDocument first.
     */
    protected DocumentCache cache;
    /**
     * Picked by source type in setSourceURL. It resets the document, builds the data source and
     * interprets each finished source or asset download.
     */
    protected DocumentTypeDelegate sourceTypeDelegate;
    /**
     * URL responses keyed by the original request URL string. An entry is stored in
     * connectionDidReceiveResponse, read in connectionDidFinishDownloading and removed after
     * finishing or failing.
     */
    protected Dictionary sourceResponses;
    protected String authUserid;
    protected String authPassword;
    protected Dictionary authHeaders;
    protected String filePath;
    protected Issue issue;
    // states: 0 empty, 1 new content, 2 authorising, 3 downloading, 4 unzipping, 5 ready, 6 clearing
    protected int state;
    protected boolean draft;
    /**
     * Set to 1 when an unzip operation is queued and back to 0 once the queue is seen empty.
     */
    protected int downloadOperationsTaskId;
    /**
     * Holds 1 while an authoriser's credential request is outstanding and 0 once its callback has
     * run.
     */
    protected int authOperationsTaskId;
    protected OperationQueue downloadOperationsQueue;
    /**
     * URL strings of downloaded archives still waiting to be unzipped. The set is mirrored to the
     * KGPendingUnzips file so restartPendingUnzips can requeue them after a reload. Every read and
     * write is done while holding this object's lock.
     */
    protected SortedSet<String> pendingUnzipURLs;
    /**
     * URLs requested during the current download session, used by downloadURL to refuse a second
     * request for the same URL. It is cleared when a download starts or completes, and a failed
     * URL is removed so it can be asked for again.
     */
    protected Set<String>sessionUrls;
    protected boolean dirty;
    protected boolean coverModified;
    protected boolean coverShouldRefresh;
    /**
     * Seconds since 1970 of the last cover fetch, used to throttle downloadCoverImage. A value of
     * 0 lets the next attempt through at once.
     */
    protected float lastCoverImageDownloadAttempt;
    protected DocumentDataSource dataSourceCache;
    /**
     * MD5 digest of the data source's page URLs. A different digest on rebuild means the page set
     * changed and cached renders must be dropped.
     */
    protected byte[] dataSourceHash;

    /**
     * First error seen during the current download. It is kept so that the code -2 alert can
     * include its message, and download() resets it.
     */
    public Exception pendingDownloadError;

    private ObservationManager om = new ObservationManager(this);
    /**
     * A posted save runnable that has not yet run. While it is non-null, further setDirty calls do
     * not post another one.
     */
    private Runnable releaser;

    /**
     * Default bound passed to coverImage() when scaling the cached cover bitmap.
     */
    public static Size coverImageSizeLimit = new Size(256, 256);

    /**
     * Leaves every field at its default, so state is 0 and no issue or cache exists until one is
     * set.
     */
    protected Document() {
    }

    /**
     * Builds a new document from a uuid and an issue date. A successful init marks it dirty, but
     * synchronize only writes once a file path has been set.
     */
    Document(String uuid, Date date) {
        Dictionary dictionary = new Dictionary();
        dictionary.setObject(uuid, "KGDocumentUuid");
        dictionary.setObject(date, "KGDocumentIssueDate");
        if (initDocument(dictionary, null)) {
            setDirty(true);
        }
    }

    /**
     * Loads a saved document. Clearing dirty afterwards means the save already posted by the
     * setters finds nothing to write, unless a later change marks it dirty again.
     */
    Document(String filePath) {
        if (initDocument(Dictionary.withContentsOfFile(filePath), filePath)) {
            setDirty(false);
        }
    }


    /**
     * Returns false, leaving no issue or cache, when the dictionary is null or lacks a uuid or an
     * issue date. initIssue runs before the other values are read because checkCacheStatus and
     * restartPendingUnzips below need the cache and the configuration path it creates.
     */
    private boolean initDocument(Dictionary dictionary, String filePath) {
        if (dictionary != null) {
            setUuid((String)dictionary.objectForKey("KGDocumentUuid"));
            setUniqueName(uniqueNameFromString(uuid));
            setIssueDate((Date)dictionary.objectForKey("KGDocumentIssueDate"));
        }

        if (dictionary != null && uuid!=null && issueDate !=null) {
            initIssue();
        } else {
            return false;
        }
        //setDocumentDictionaryValues
        setUpdatedDate((Date)dictionary.objectForKey("KGDocumentUpdatedDate"));
        setLastDownloadedDate((Date)dictionary.objectForKey("KGDocumentLastDownloadedDate"));

        setName((String)dictionary.objectForKey("KGDocumentName"));
        setDescription((String)dictionary.objectForKey("KGDocumentDescription"));
        setAuthor((String)dictionary.objectForKey("KGDocumentAuthor"));
        setCategories((ArrayList)dictionary.objectForKey("KGDocumentCategories"));
        setLinks((ArrayList)dictionary.objectForKey("KGDocumentLinks"));

        setCoverImageURL(dictionary.URLStringForKey("KGDocumentCoverImageURL"));
        setDraft(dictionary.boolForKey("KGDocumentDraft"));
        setDownloadProgress(dictionary.floatForKey("KGDocumentDownloadProgress"));
        // State is still the field default of 0 here, because the saved state is applied further
        // down. So the guard in setSourceURL that blocks changes in states 2 to 4 does not stop
        // the load.
        setSourceURL(dictionary.URLStringForKey("KGDocumentSourceURL"), (String)dictionary.objectForKey("KGDocumentSourceType"), dictionary.boolForKey("KGDocumentRequiresAuthorisation"));
        setAuthUserid((String)dictionary.objectForKey("KGDocumentAuthUserid"));
        setAuthPassword((String)dictionary.objectForKey("KGDocumentAuthPassword"));
        setAuthHeaders((Dictionary)dictionary.objectForKey("KGDocumentAuthHeaders"));
        // Because && binds tighter than ||, credentials count when both userid and password exist
        // or when headers exist.
        setHasAuthorisation((authUserid != null) && (authPassword != null) || (authHeaders!=null));
        setCoverModified(dictionary.boolForKey("KGDocumentCoverModified"));
        setDataSourceHash((byte[])dictionary.objectForKey("KGDocumentDataSourceHash"));

        setDownloadFailed(dictionary.boolForKey("KGDocumentDownloadFailed"));
        setPreviousDownloadFailed(dictionary.boolForKey("KGDocumentPreviousDownloadFailed"));

        // Restoring a saved state of 3 goes through setState, so it starts a network activity on
        // the manager just like a live download.
        setState(dictionary.integerForKey("KGDocumentState"));
        setDownloadFailureCause(dictionary.integerForKey("KGDocumentFailureCause"));

        setFilePath(filePath);

        // Clears the flag raised by the setters above, so only the corrections made below cause
        // the loaded file to be rewritten.
        setDirty(false);

        // an interrupted authorisation leaves the document empty
        if (state == 2) {
            setState(0);
            if (!downloadFailed) {
                setDownloadFailed(true);
                setDownloadFailureCause(-1);
            }
        }

        // If the manager is still clearing this issue, the document is held in state 6, so
        // resumeDownloads ignores it.
        if (DocumentManager.sharedManager().clearingIssue(issue)) {
            setState(6);
        }

        // An empty cache can drop a saved state of 5 or 1 back to 0. Pending unzips from the last
        // run are then reloaded and queued.
        checkCacheStatus();
        restartPendingUnzips();

        // A saved state of 4 with no pending archives has no unzip left to finish it. The document
        // is reset to empty and an unknown failure is recorded unless a cause already exists.
        if (state == 4 && (pendingUnzipURLs==null || pendingUnzipURLs.size()==0)) {
            setState(0);
            if (!downloadFailed) {
                setDownloadFailed(true);
                setDownloadFailureCause(-1);
            }
        }

        // Responses and session URLs are never saved to the file, so every load starts with them
        // empty.
        setSourceResponses(new Dictionary());
        sessionUrls = new HashSet<>();

        return true;
    }
    
    /**
     * A document is usable only with both a uuid and an issue date, the same pair initDocument
     * requires.
     */
    boolean isValid() {
        return (uuid != null) && (issueDate != null);
    }

    // Accessor methods
    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String uuid() {
        return uuid;
    }

    void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String uniqueName() {
        return uniqueName;
    }

    /**
     * Compares references, so a distinct Date object with the same time still marks the document
     * dirty.
     */
    public void setIssueDate(Date issueDate) {
        if (issueDate != this.issueDate) {
            this.issueDate = issueDate;
            setDirty(true);
        }
    }

    public Date issueDate() {
        return issueDate;
    }

    /**
     * Ignores any date that is not later than the stored one. For example, with 10:00 stored,
     * 09:00 is dropped and 11:00 is taken. Taking a newer date moves a ready document (5) to new
     * content (1) and flags the cover for refresh.
     */
    public void setUpdatedDate(Date updatedDate) {
        if (updatedDate!=this.updatedDate) {
            if ((this.updatedDate != null) && (updatedDate.compareTo(this.updatedDate)<=0)) {
                return;
            }
            this.updatedDate = updatedDate;
            if (state == 5) {
                setState(1);
            }
            setCoverModified(true);
            setDirty(true);
        }
    }

    public Date updatedDate() {
        return updatedDate;
    }

    public void setLastDownloadedDate(Date lastDownloadedDate) {
        if (lastDownloadedDate != this.lastDownloadedDate) {
            this.lastDownloadedDate = lastDownloadedDate;
            setDirty(true);
        }
    }

    public Date lastDownloadedDate() {
        return lastDownloadedDate;
    }

    public void setCategories(ArrayList categories) {
        if (categories!=this.categories) {
            this.categories = categories;
            setDirty(true);
        }
    }

    public ArrayList categories() {
        return categories;
    }

    public void setLinks(ArrayList links) {
        if (links != this.links) {
            this.links = links;
            setDirty(true);
        }
    }

    public ArrayList links() {
        return links;
    }

    void setSourceURL(URL sourceURL) {
        this.sourceURL = sourceURL;
    }

    public URL sourceURL() {
        return sourceURL;
    }

    void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String sourceType() {
        return sourceType;
    }


    void setRequiresAuthorisation(boolean requiresAuthorisation) { this.requiresAuthorisation = requiresAuthorisation; }

    public boolean requiresAuthorisation() {
        return requiresAuthorisation;
    }

    void setHasAuthorisation(boolean hasAuthorisation) {
        this.hasAuthorisation = hasAuthorisation;
    }

    public boolean hasAuthorisation() {
        return hasAuthorisation;
    }

    public void setName(String name) {
        if (name!=this.name) {
            this.name = name;
            setDirty(true);
        }
    }

    public String name() {
        return name;
    }

    public void setDescription(String description) {
        if (description!=this.description) {
            this.description = description;
            setDirty(true);
        }
    }

    public String description() {
        return description;
    }

    public void setAuthor(String author) {
        if (author!=this.author) {
            this.author = author;
            setDirty(true);
        }
    }

    public String author() {
        return author;
    }

    /**
     * Compares by URL value through URLUtils, so setting an equal URL does not re-flag the cover.
     * It is synchronized together with the getter.
     */
    public synchronized void setCoverImageURL(URL coverImageURL) {
        if (URLUtils.URLIsEqualToURL(coverImageURL, this.coverImageURL)==false) {
            this.coverImageURL = coverImageURL;
            setCoverModified(true);
            setDirty(true);
        }
    }

    public synchronized URL coverImageURL() {
        return coverImageURL;
    }

    public Bitmap coverImage() {
        return coverImage(coverImageSizeLimit);
    }

    /**
     * Returns the cached cover scaled within the limit, or null. On a cache miss it starts
     * downloadCoverImage on the main thread, posting there when called from elsewhere. The caller
     * gets null now and a "coverImage" change later, and should call again then.
     */
    public Bitmap coverImage(Size limit) {
        URL coverImageURL = coverImageURL();
        if (coverImageURL==null) {
            return null;
        }
        // look for it in some kind of cache
        String cachePath = cache.filePathForURL(coverImageURL);
        Bitmap coverImage = BitmapUtils.loadScaledBitmap(cachePath,limit);
        if (coverImage!=null) {
            return coverImage;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            downloadCoverImage();
        } else
        {
            Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {
                    downloadCoverImage();
                }
            });

        }
        return null;
    }

    public void setDraft(boolean draft) {
        if (draft != this.draft) {
            this.draft = draft;
            setDirty(true);
        }
    }

    public boolean isDraft() {
        return draft;
    }


    /**
     * Sends the change to observers on every call, even when the value is the same. It does not
     * mark the document dirty, so progress is saved only alongside another change.
     */
    public void setDownloadProgress(float downloadProgress) {
        willChangeValueForKey("downloadProgress");
        this.downloadProgress = downloadProgress;
        didChangeValueForKey("downloadProgress");
    }


    public float downloadProgress() {
        return downloadProgress;
    }

    /**
     * Counts the issue's AssetDownloads still in flight. Zero is what lets a cache-served source
     * or resumeDownloads finish the download.
     */
    public int numberOfDownloadingAssets() {
        return issue.downloadingAssets().size();
    }

    /**
     * Calls startNetworkActivity when entering state 3 and endNetworkActivity when leaving it,
     * which keeps the manager's activity count balanced. Setting the same state is skipped, so 3
     * to 3 does not count twice. Observers are told by hand because "state" is excluded from
     * automatic notification.
     */
    void setState(int state) {
        if (this.state != state) {
            if (state == 3) {
                DocumentManager.sharedManager().startNetworkActivity();
            }
            if (this.state == 3) {
                DocumentManager.sharedManager().endNetworkActivity();
            }

            willChangeValueForKey("state");
            this.state = state;
            didChangeValueForKey("state");
            setDirty(true);
        }
    }

    public int state() {
        return state;
    }

    void setCache(DocumentCache cache) {
        this.cache = cache;
    }

    public DocumentCache cache() {
        return cache;
    }

    /**
     * Builds the data source through the delegate on first use and keeps it only when it has
     * pages. An empty result is not cached and the build is retried on the next call. If the page
     * URLs hash differently from the stored digest, rendered images and pane management files are
     * deleted before the new digest is stored.
     */
    public DocumentDataSource dataSource() {
        if (dataSourceCache==null) {
            DocumentDataSource newDataSource = sourceTypeDelegate.dataSourceForDocument(this);
            if (newDataSource != null && newDataSource.numberOfPages()!=0) {
                setDataSourceCache(newDataSource);
                byte[]newHash = hashFromDataSource(dataSourceCache);
                if (!Arrays.equals(newHash,dataSourceHash)) {
                    clearRenderState();
                    setDataSourceHash(newHash);
                    setDirty(true);
                }
            }
        }
        return dataSourceCache;
    }

    /**
     * Creates a new DiskImageStore on each call, rooted at the ImageStore folder of the issue
     * content.
     */
    public DocumentImageStore imageStore() {
        URL imageStoreURL = URLUtils.URLByAppendingPathComponent(issue.contentURL(),"ImageStore");
        return new DiskImageStore(imageStoreURL.getPath());
    }

    void setSourceTypeDelegate(DocumentTypeDelegate sourceTypeDelegate) { this.sourceTypeDelegate = sourceTypeDelegate; }

    DocumentTypeDelegate sourceTypeDelegate() {
        return sourceTypeDelegate;
    }

    void setSourceResponses(Dictionary sourceResponses) {
        this.sourceResponses = sourceResponses;
    }

    Dictionary sourceResponses() {
        return sourceResponses;
    }

    void setAuthUserid(String authUserid) {
        this.authUserid = authUserid;
    }

    String authUserid() {
        return authUserid;
    }

    void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    String authPassword() {
        return authPassword;
    }

    void setAuthHeaders(Dictionary authHeaders) {
        this.authHeaders = authHeaders;
    }

    Dictionary authHeaders() {
        return authHeaders;
    }

    void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    String filePath() {
        return filePath;
    }

    void setIssue(Issue issue) {
        this.issue = issue;
    }

    Issue issue() {
        return issue;
    }

    public void setDownloadFailed(boolean downloadFailed) {
        if (this.downloadFailed != downloadFailed) {
            this.downloadFailed = downloadFailed;
            setDirty(true);
        }
    }

    public boolean downloadFailed() {
        return downloadFailed;
    }

    public void setDownloadFailureCause(int downloadFailureCause) {
        if (this.downloadFailureCause != downloadFailureCause) {
            this.downloadFailureCause = downloadFailureCause;
            setDirty(true);
        }
    }

    public int downloadFailureCause() {
        return downloadFailureCause;
    }

    void setPreviousDownloadFailed(boolean previousDownloadFailed) {
        this.previousDownloadFailed = previousDownloadFailed;
    }

    public boolean previousDownloadFailed() {
        return previousDownloadFailed;
    }

    void setDownloadOperationsQueue(OperationQueue downloadOperationsQueue) { this.downloadOperationsQueue = downloadOperationsQueue; }

    OperationQueue downloadOperationsQueue() {
        return downloadOperationsQueue;
    }

    void setDownloadOperationsTaskId(int downloadOperationsTaskId) {
        this.downloadOperationsTaskId = downloadOperationsTaskId;
    }

    int downloadOperationsTaskId() {
        return downloadOperationsTaskId;
    }

    void setAuthOperationsTaskId(int authOperationsTaskId) {
        this.authOperationsTaskId = authOperationsTaskId;
    }

    int authOperationsTaskId() {
        return authOperationsTaskId;
    }

    /**
     * Setting the flag to false does not withdraw a save that is already posted. When that save
     * runs, synchronize sees the flag is clear and writes nothing.
     */
    void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (this.dirty && this.releaser==null) {
            // persist once on the main queue after the current batch of changes
            this.releaser = new Runnable() {
                public void run() {
                releaser = null;
                release();
                }
            };

            Dispatch.mainQueue().post(this.releaser);
        }
    }

    boolean isDirty() {
        return dirty;
    }

    /**
     * coverShouldRefresh follows every change of coverModified. Setting it true arms a cover fetch
     * in refreshCover, and setting it false disarms it.
     */
    void setCoverModified(boolean coverModified) {
        if (this.coverModified != coverModified) {
            this.coverModified = coverModified;
            coverShouldRefresh = this.coverModified;
            setDirty(true);
        }
    }

    boolean isCoverModified() {
        return coverModified;
    }

    void setCoverShouldRefresh(boolean coverShouldRefresh) {
        this.coverShouldRefresh = coverShouldRefresh;
    }

    boolean coverShouldRefresh() {
        return coverShouldRefresh;
    }

    void setDataSourceCache(DocumentDataSource dataSourceCache) {
        this.dataSourceCache = dataSourceCache;
    }

    DocumentDataSource dataSourceCache() {
        return dataSourceCache;
    }

    void setDataSourceHash(byte[] dataSourceHash) {
        this.dataSourceHash = dataSourceHash;
    }

    byte[] dataSourceHash() {
        return dataSourceHash;
    }

    void setLastCoverImageDownloadAttempt(float lastCoverImageDownloadAttempt) {
        this.lastCoverImageDownloadAttempt = lastCoverImageDownloadAttempt;
    }

    float lastCoverImageDownloadAttempt() {
        return lastCoverImageDownloadAttempt;
    }

    /**
     * Checks only the interfaces declared directly on the given class. A class that gets
     * DocumentPaneManagement from a superclass yields null, and so does any class without it. A
     * match is built through Helper and pointed at this document's pane management path.
     */
    public DocumentPaneManagement paneManagerWithClass(Class aClass) {
        DocumentPaneManagement paneManagement = null;
        Class [] interfaceClasses = aClass.getInterfaces();
        List classes = Arrays.asList(interfaceClasses);
        if (classes.contains(DocumentPaneManagement.class)) {
            paneManagement = (DocumentPaneManagement) Helper.constructClass(aClass);
            paneManagement.initWithPath(paneManagementPath());
        }
        return paneManagement;
    }

    /**
     * A null URL or a null type always counts as a change. A new source on a ready or new-content
     * document resets it to empty, so it must be downloaded again. A change of type or of the
     * authorisation flag only swaps the delegate and drops the cached data source.
     */
    public void setSourceURL(URL aSourceURL, String aSourceType, boolean aRequiresAuthorisation) {
        // no changes while authorising, downloading or unzipping
        if (state==2 || state==3 || state==4) {
            return;
        }
        boolean differsSource = aSourceURL==null || !URLUtils.URLIsEqualToURL(aSourceURL,sourceURL);
        boolean differsType = aSourceType==null || !aSourceType.equals(this.sourceType);
        boolean differsAuth = requiresAuthorisation!=aRequiresAuthorisation;
        if (differsSource || differsType || differsAuth) {
            setSourceURL(aSourceURL);
            setSourceType(aSourceType);
            setSourceTypeDelegate(DocumentTypeManager.sharedManager().delegateForType(aSourceType));
            setRequiresAuthorisation(aRequiresAuthorisation);
            setDataSourceCache(null);

            if (differsSource && (state == 5 || state == 1)) {
                setState(0);
            }
            setDirty(true);
        }
    }

    /**
     * Writes only when dirty and a file path exists, and clears the flag first. Null optional
     * values are left out, so they load back as null. Authorisation values are saved only together
     * with a source URL.
     */
    public void synchronize() {
        if (isDirty() && filePath!=null) {
            setDirty(false);
            Dictionary dictionary = new Dictionary();
            dictionary.setObject(uuid, "KGDocumentUuid");
            dictionary.setObject(issueDate,"KGDocumentIssueDate");
            if (updatedDate != null) {
                dictionary.setObject(updatedDate,"KGDocumentUpdatedDate");
            }
            if (lastDownloadedDate != null) {
                dictionary.setObject(lastDownloadedDate,"KGDocumentLastDownloadedDate");
            }
            if (name != null) {
                dictionary.setObject(name,"KGDocumentName");
            }
            if (description != null) {
                dictionary.setObject(description,"KGDocumentDescription");
            }
            if (author!=null) {
                dictionary.setObject(author,"KGDocumentAuthor");
            }
            if (categories!=null) {
                dictionary.setObject(categories,"KGDocumentCategories");
            }
            if (links!=null) {
                dictionary.setObject(links,"KGDocumentLinks");
            }
            if (coverImageURL!=null) {
                dictionary.setURLString(coverImageURL, "KGDocumentCoverImageURL");
            }
            dictionary.setBool(draft,"KGDocumentDraft");
            dictionary.setFloat(downloadProgress,"KGDocumentDownloadProgress");

            if (sourceURL!=null) {
                dictionary.setURLString(sourceURL,"KGDocumentSourceURL");
                dictionary.setObject(sourceType,"KGDocumentSourceType");
                dictionary.setBool(requiresAuthorisation,"KGDocumentRequiresAuthorisation");

                if (authUserid!= null) {
                    dictionary.setObject(authUserid,"KGDocumentAuthUserid");
                }

                if (authPassword!=null) {
                    dictionary.setObject(authPassword,"KGDocumentAuthPassword");
                }

                if (authHeaders!=null) {
                    dictionary.setObject(authHeaders,"KGDocumentAuthHeaders");
                }
            }

            dictionary.setBool(coverModified,"KGDocumentCoverModified");
            if (dataSourceHash!=null) {
                dictionary.setObject(dataSourceHash,"KGDocumentDataSourceHash");

            }
            dictionary.setBool(downloadFailed,"KGDocumentDownloadFailed");
            dictionary.setBool(previousDownloadFailed,"KGDocumentPreviousDownloadFailed");
            dictionary.setInteger(state,"KGDocumentState");
            dictionary.setInteger(downloadFailureCause,"KGDocumentFailureCause");

            dictionary.writeToFile(filePath);
        }
    }

    //Downloading and Authorisation
    public boolean isPurchased() {
        // Is false whenever authorisation is not required. Otherwise it is true with stored
        // credentials, or when any provider reports a purchase of its product id from
        // productIdForAuthoriser.
        if (requiresAuthorisation) {
            if (hasAuthorisation) {
                return true;
            }

            ArrayList<Authorisation> authProviders = DocumentManager.sharedManager().authProviders();
            for (int i=0; i<authProviders.size(); i++) {
                Authorisation authProvider = authProviders.get(i);
                String authId = productIdForAuthoriser(authProvider);
                if ( authProvider.hasPurchasedProductIdentifier(authId) ) {
                    return true;
                }
            }
        }
        return false;
    }

    public void authorise() {
        authoriseWithClass(null);
    }

    public void authoriseAndDownload() {
        authoriseAndDownloadWithClass(null);
    }

    /**
     * Authorises without a completion callback, so the caller learns the result only through the
     * stored authorisation values.
     */
    public void authoriseWithClass(Class aClass) {
        authoriseWithClass(aClass, null);
    }

    /**
     * Downloads only when the authorisation result is true. A refused or failed authorisation
     * leaves the state as it was.
     */
    public void authoriseAndDownloadWithClass(Class aClass) {
        authoriseWithClass(aClass, new RunnableWith<Boolean>() {
            @Override
            public void run(Boolean result) {
                if (result) {
                    download();
                }
            }
        });
    }

    /**
     * Drops every stored credential, so the next authorised download in downloadURL sends no
     * Authorization or extra headers.
     */
    public void unAuthorise() {
        setAuthUserid(null);
        setAuthPassword(null);
        setAuthHeaders(null);
        setHasAuthorisation(false);
        setDirty(true);
    }

    /**
     * Returns false without side effects unless the state is 0 or 1, the required authorisation is
     * held, and the network is reachable or the source is a file URL. An unreachable network also
     * raises the code -9 alert. sourceURL must already be set.
     */
    public boolean download() {
        if (state != 0 && state != 1) {
            return false;
        }

        if (requiresAuthorisation && !hasAuthorisation) {
            return false;
        }

        if (!sourceURL.getProtocol().equals("file") && !isNetworkReachable()) {
            return false;
        }

        coverImage(); // starts the cover download if it isn't cached yet
        // Keeps the outcome of the last attempt before the failure flag is reset for this one.
        setPreviousDownloadFailed(downloadFailed);
        setDownloadFailed(false);
        setDownloadFailureCause(0);
        pendingDownloadError = null;
        setDownloadProgress(0.0f);

        // The delegate reset and the cleared response and session maps give the new attempt no
        // leftover state. Pending unzips and their file are dropped under the lock that guards the
        // set.
        sourceTypeDelegate.documentReset(this);
        sourceResponses.removeAllObjects();
        sessionUrls.clear();
        synchronized(this) {
            if (pendingUnzipURLs != null) {
                pendingUnzipURLs.clear();
                FileManager.removeItemAtPath(pendingUnzipPath());
            }
        }

        boolean downloadingURL = downloadURL(sourceURL);
        // Posted even when downloadURL returns false, for example when the source is served
        // straight from the cache.
        NotificationCenter.postNotification(DownloadDidStartNotification , this);

        return downloadingURL;
    }

    /**
     * Does nothing unless downloading (3). It records a cancelled cause (-5) only when no failure
     * was recorded first, stops the asset downloads, drops pending unzips and cancels queued
     * operations. It then runs the completion check, which moves to 4 and waits for the queue
     * observer if the queue still reports operations.
     */
    public void cancelDownload() {
        if (state!=3) {
            return;
        }

        if (!downloadFailed) {
            setDownloadFailed(true);
            setDownloadFailureCause(-5);
        }
        issue.cancelDownloads();

        synchronized (this) {
            if (pendingUnzipURLs != null) {
                pendingUnzipURLs.clear();
                FileManager.removeItemAtPath(pendingUnzipPath());
            }
        }

        if (downloadOperationsQueue!=null) {
            downloadOperationsQueue.cancelAllOperations(); //cancel all operations
        }

        downloadCompleteNotification();
    }

    public boolean downloadURL(URL aURL) {
        return downloadURL(aURL, null);
    }

    /**
     * Returns false once any failure is recorded, which stops further asset requests in a failing
     * session. It also returns false for a URL already requested this session or already in
     * flight. The state is set to 3 before the cache check so downloadCompleteNotification, which
     * only acts in 3 or 4, can finish a cache-served source.
     */
    public boolean downloadURL(URL aURL, Dictionary userInfo) {
        if (aURL==null||downloadFailed) {
            return false;
        }

        //break endless loops
        String absoluteURL = aURL.toString();
        if (sessionUrls.contains(absoluteURL)) {
            return false;
        }
        sessionUrls.add(absoluteURL);

        // Re-creates the issue and its cache if the Library now holds a different issue for this
        // uuid, before the in-flight check asks that issue.
        checkIssueStatus();
        if (issue.isDownloadingURL(aURL)) {
            return false;
        }

        setState(3);

        //check cache
        if (DocumentManager.useCacheAge() && !cache.isURLStale(aURL)) {
            Log.log("Document:%s downloadURL:%s served from cache", uuid, aURL.toExternalForm());
            if (URLUtils.URLIsEqualToURL(aURL, sourceURL)) {
                sourceTypeDelegate.documentDidFinishDownloadingSourceURL(this,aURL,null, userInfo);
                if (numberOfDownloadingAssets()==0) {
                    downloadCompleteNotification();
                }
            } else {
                sourceTypeDelegate.documentDidFinishDownloadingAssetURL(this, aURL, null, userInfo);
            }
            return false;
        }
        //end check cache

        Log.log("Document:%s downloadURL:%s", uuid, aURL.toExternalForm());
        URLRequest urlRequest = new URLRequest(aURL);

        // Starts from the headers the cache supplies for this URL; the authorisation headers below
        // are added on top of them.
        Dictionary headers = cache.requestHeadersForURL(aURL);
        urlRequest.setAllHTTPHeaderFields(headers);

        //Http basic authorisation
        if (requiresAuthorisation) {
            if (authUserid != null && authPassword != null) {
                // Builds the Basic credential from "userid:password" in UTF-8 and Base64 without
                // line breaks. For example, "a" and "b" give "a:b", which becomes "Basic YTpi".
                String authString = String.format("%s:%s", authUserid, authPassword);
                byte[] authData = StringUtils.stringDataUsingEncoding(authString,"UTF-8");
                String authValue = String.format("Basic %s", Base64.encodeToString(authData, Base64.NO_WRAP));
                urlRequest.setHTTPHeaderField("Authorization",authValue);
            }

            // Set after the Basic header, so an extra header with the same name replaces it.
            if (authHeaders != null) {
                for (String key : authHeaders.allKeys()) {
                    urlRequest.setHTTPHeaderField(key, authHeaders.stringForKey(key));
                }
            }
        }
        //end Http basic authorisation

        DocumentManager.sharedManager().willSendRequest(urlRequest);

        // The new AssetDownload reports back to this object through the connection callbacks
        // below, carrying userInfo for the delegate.
        AssetDownload aDownload = issue.addAssetWithRequest(urlRequest);
        if (userInfo != null) {
            aDownload.setUserInfo(userInfo);
        }
        aDownload.downloadWithDelegate(this);

        return true;
    }

    /**
     * Adds the URL only if it is not already pending, and writes the updated list before queuing.
     * A reload can then resume it. wasRescheduled is true only for a newly added URL, and the
     * operation is queued outside the lock.
     */
    public void queueUnzipURL(URL aURL) {
        String absoluteURL = aURL.toString();
        boolean wasRescheduled = false;
        synchronized(this) {
            wasRescheduled = !pendingUnzipURLs.contains(absoluteURL);
            if (wasRescheduled) {
                pendingUnzipURLs.add(absoluteURL);
                ArrayList list = new ArrayList(pendingUnzipURLs);
                ArrayUtils.writeToFile(list, pendingUnzipPath());
            }
        }

        if (wasRescheduled) {
            queueUnzipOperationForURL(aURL);
        }
    }

    /**
     * Acts only once a data source digest exists. The URL is mapped to its cache URL and looked up
     * as a page, where -1 means it is not a page. For a page, its rendered images are removed
     * before observers receive the cache URL under "url".
     */
    public void sendPageUpdateNotificationForURL(URL aURL) {
        if (dataSourceHash != null) {
            URL cacheURL = cache.cacheURLForURL(aURL);
            int pageNumber = dataSource().pageNumberForURL(cacheURL);
            if (pageNumber != -1) {
                imageStore().removeImagesForPageNumber(pageNumber);
                Dictionary userInfo = Dictionary.withObject(cacheURL, "url");
                NotificationCenter.postNotification(PageUpdateNotification, this, userInfo);
            }
        }
    }

    /**
     * Marks the document as clearing and hands the issue to the manager. The cached data source
     * and its digest are dropped so the next dataSource call rebuilds them. The cover throttle is
     * reset so a cover fetch can start at once.
     */
    public void clearContent() {
        setState(6);
        DocumentManager.sharedManager().clearIssue(issue);
        setDataSourceCache(null);
        setDataSourceHash(null);
        setLastCoverImageDownloadAttempt(0.0f);
        setDownloadProgress(0.0f);
        setLastDownloadedDate(null);
    }

    /**
     * Deletes every rendered page image and the pane management file, forcing both to be rebuilt
     * from the current data source.
     */
    public void clearRenderState() {
        imageStore().removeAllImages();
        FileManager.removeItemAtPath(paneManagementPath());
    }

    /**
     * Folder for per-document configuration, created by initIssue. It holds the pending unzip
     * list.
     */
    public String configurationPath() {
        return URLUtils.URLByAppendingPathComponent(issue.contentURL(),"Configuration").getPath();
    }




    //others
    public ArrayList categoriesWithScheme(String scheme) {
        if (categories==null) {
            return null;
        }
        ArrayList allCategories = null;
        for (int i=0; i<categories.size(); i++) {
            Dictionary category = (Dictionary)categories.get(i);
            if (category.objectForKey("scheme").equals(scheme)) {
                if (allCategories == null) {
                    allCategories = new ArrayList(8);
                }
                allCategories.add(category.objectForKey("term"));
            }
        }
        return allCategories;
    }

    /**
     * Returns the term of the first category whose scheme matches, or null when there are no
     * categories or no match.
     */
    public String categoryWithScheme(String scheme) {
        if (categories==null) {
            return null;
        }

        for (int i=0; i<categories.size(); i++) {
            Dictionary category = (Dictionary)categories.get(i);
            if (category.objectForKey("scheme").equals(scheme)) {
                return (String)category.objectForKey("term");
            }
        }
        return null;
    }


    /**
     * Reuses the Library's issue for this uuid or adds one dated issueDate. It then creates the
     * cache of the manager's cache class over the issue content path and makes sure the
     * configuration folder exists.
     */
    void initIssue() {
        Library library = Library.sharedLibrary();
        setIssue(library.issueWithName(uuid));

        if (issue==null) {
            setIssue(library.addIssueWithName(uuid,issueDate));
        }

        String bgPath = issue.contentURL().getPath();
        setCache(DocumentCache.newInstance(DocumentManager.cacheClass(),bgPath));
        FileManager.createDirectoryAtPath(configurationPath(), true);
    }

    /**
     * The completion gets false when the state is not 0 or 1, when no providers exist, when
     * offline, or when the request fails. It gets true at once when no authorisation is needed or
     * it is already held. During the request the state is 2, and it returns to the saved value in
     * the callback.
     */
    void authoriseWithClass(Class aClass, final RunnableWith<Boolean> finalCompletion) {
        final ArrayList<Authorisation> authProviders = DocumentManager.sharedManager().authProviders();

        if (state != 0 && state != 1) {
            if (finalCompletion != null) {
                finalCompletion.run(false);
            }
            return;
        }

        if (requiresAuthorisation && !hasAuthorisation) {
            if (authProviders.size() == 0 || !isNetworkReachable()) {
                if (finalCompletion != null) {
                    finalCompletion.run(false);
                }
                return;
            }

            final int finalSavedState = this.state;
            setState(2);

            // prefer a provider that already holds the purchase, then one of the requested class
            Authorisation authoriser = authProviders.get(0);
            // For example, with providers A, B and C, a class matching B, and C holding a
            // purchase, C is chosen. With no purchase anywhere, the last provider matching the
            // class wins, and without a class the choice is A.
            for (int i=0; i<authProviders.size(); i++) {
                Authorisation otherAuthoriser = authProviders.get(i);
                if (aClass != null && aClass.isAssignableFrom(otherAuthoriser.getClass())) {
                    authoriser = otherAuthoriser;
                }

                if (otherAuthoriser.hasPurchasedProductIdentifier(productIdForAuthoriser(otherAuthoriser))) {
                    authoriser = otherAuthoriser;
                    break;
                }
            }

            setAuthOperationsTaskId(1);

            authoriser.requestCredentialsForProductIdentifier(productIdForAuthoriser(authoriser), new AuthCompletionHandler() {
                public void run(String productIdentifier, String userid, String password, Dictionary authHeaders, AuthError error) {
                    // The saved state is restored before the completion runs, so download() called
                    // from it finds state 0 or 1 again.
                    setState(finalSavedState);
                    if (error != null) {
                        AuthHelper.displayAuthError(error);

                        if (finalCompletion != null) {
                            finalCompletion.run(false);
                        }

                    } else {
                        setAuthUserid(userid);
                        setAuthPassword(password);
                        setAuthHeaders(authHeaders);
                        // Uses the same credential rule as initDocument. The completion gets false
                        // if the authoriser returned neither a complete userid and password pair
                        // nor headers.
                        setHasAuthorisation(((userid != null) && (password != null)) || (authHeaders != null));

                        if (finalCompletion != null) {
                            finalCompletion.run(hasAuthorisation);
                        }
                    }
                    setAuthOperationsTaskId(0);
                }
            });

        } else {
            if (finalCompletion != null) {
                finalCompletion.run(true);
            }
        }
    }

    // Falls back to the document uuid when the authoriser's category has no product id
    public  String productIdForAuthoriser(Authorisation authoriser) {
        String key = authoriser.key();
        if (key != null) {
            String productIdentifier = categoryWithScheme(key);
            if (productIdentifier != null) {
                return productIdentifier;
            }
        }

        return uuid;
    }


    /**
     * Besides answering, it raises the no-network alert (-9) when offline, so each caller that
     * finds no network also shows that alert.
     */
    boolean isNetworkReachable() {
    if (NetworkReachability.isNetworkReachable()) {
        return true;
    }
    displayErrorWithCode(-9);

    return false;
}

    /**
     * Chooses localized text by failure code. Code -2 adds the pending error's message and
     * attaches the error as "originalError", code -9 gives the network text, and every other code
     * gets the generic text. The manager can refuse display through shouldDisplayError.
     */
    void displayErrorWithCode(int code) {
        String title;
        String message;

        Dictionary userInfo = new Dictionary();
        userInfo.setObject(uuid(),"KGDocumentUUID");

        switch (code) {
            case -2:
                title = StringUtils.getLocalizedString("pugpig_title_download_failed", "Download did not complete");
                if (pendingDownloadError != null) {
                    message = String.format(StringUtils.getLocalizedString("pugpig_error_download_error_detailed", "There was an error while downloading: %s"), pendingDownloadError.getLocalizedMessage());
                    userInfo.setObject(pendingDownloadError,"originalError");
                } else {
                    message = StringUtils.getLocalizedString("pugpig_error_download_error", "There was an error while downloading.");
                }
                break;
            case -9:
                title = StringUtils.getLocalizedString("pugpig_title_download_failed_network", "No internet connection.");
                message = StringUtils.getLocalizedString("pugpig_error_no_internet_connection", "Please connect to a Wi-Fi or mobile data network.");
                break;
            case -4:
            case -3:
            case -5:
            case 0:
            default:
                title = StringUtils.getLocalizedString("pugpig_title_download_failed", "Download did not complete");
                message = StringUtils.getLocalizedString("pugpig_error_download_error", "There was an error while downloading.");
                break;
        }

        DomainError error = new DomainError(DocumentErrorDomain,0,userInfo);
        DocumentManager documentManager = DocumentManager.sharedManager();
        if (documentManager.shouldDisplayError(error,title,message)) {
            String okButtonTitle = StringUtils.getLocalizedString("pugpig_button_ok", "OK");
            AlertView alertView = new AlertView(title, message, null, okButtonTitle);
            alertView.show();
        }

    }

    /**
     * An empty cache means the content is gone. A ready or new-content document falls back to
     * empty and its cover is flagged so it is fetched again.
     */
    public void checkCacheStatus() {
        if (cache.isEmpty()) {
            if (state == 5 || state == 1) {
                setState(0);
                setCoverModified(true);
            }
        }
    }

    /**
     * Compares by identity, so only a different Issue object in the Library triggers initIssue and
     * a new cache.
     */
    void checkIssueStatus() {
        Library library = Library.sharedLibrary();
        if (library.issueWithName(uuid) != issue) {
            initIssue();
        }
    }


    /**
     * If both flags are false, nothing is pending, so a refresh is armed. If the cover is flagged
     * as modified but the refresh is already disarmed, a fetch has started and is left alone until
     * its callback clears the flag.
     */
    void downloadCoverImage() {
        if (coverShouldRefresh == coverModified) {
            setCoverModified(true);
        }

        // at most one cover download attempt every 30 seconds
        float nowSeconds = new Date().getTime()/1000f; //in seconds since 1970
        // Starts at 0, so the first attempt after launch or after clearContent always passes.
        if (nowSeconds - lastCoverImageDownloadAttempt > 30.0f) {
            setLastCoverImageDownloadAttempt(nowSeconds);
            refreshCover();
        }
    }

    /**
     * Acts only when armed, and disarms before the request so overlapping calls do not start a
     * second fetch. The callback ends the network activity and clears the cover flag. On success
     * it sends the "coverImage" change by hand, so observers can call coverImage again and find
     * the file in the cache.
     */
    void refreshCover() {
        if (coverShouldRefresh) {
            checkCacheStatus();
            setCoverShouldRefresh(false);

            if (coverImageURL() != null) {
                DocumentManager.sharedManager().startNetworkActivity();
                cache.downloadURL(coverImageURL(), new RunnableWith<Boolean>() {
                    public void run(Boolean result) {
                        DocumentManager.sharedManager().endNetworkActivity();
                        setCoverModified(false);
                        if (result) {
                            willChangeValueForKey("coverImage");
                            didChangeValueForKey("coverImage");
                        }
                    }
                });
            }
        }
    }

    /**
     * Ignored while clearing. State 3 with no asset in flight can never progress, so it is failed
     * with an unknown cause and finished. Otherwise each in-flight asset is restarted with this
     * object as delegate, and the state is set to 3 if any exist.
     */
    void resumeDownloads() {
        if (state == 6) {
            return;
        }

        if (state == 3 && numberOfDownloadingAssets() == 0) {
            if (!downloadFailed) {
                setDownloadFailed(true);
                setDownloadFailureCause(-1);
            }
            downloadCompleteNotification();
        } else {
            ArrayList<AssetDownload> downloadingAssets = issue.downloadingAssets();
            if (downloadingAssets.size() > 0) {
                setState(3);
                Log.log("resuming downloads for %s (%d assets)", uuid(), downloadingAssets.size());
            }

            for (int i=0; i<downloadingAssets.size(); i++) {
                downloadingAssets.get(i).downloadWithDelegate(this);
            }
        }
    }

    /**
     * Acts only in states 3 or 4. Queued operations keep the document in 4 until the queue
     * observer calls back. Pending archives with an empty queue are queued again. Otherwise the
     * download is settled: ready with a timestamp, or empty with a failure alert when a failure
     * was recorded or the new data source has no pages (cause -4).
     */
    void downloadCompleteNotification() {
        if (state != 3 && state != 4) {
            return;
        }

        if (downloadOperationsQueue != null && downloadOperationsQueue.operationCount()!=0) {
            setState(4);
        }
        else if (pendingUnzipURLs != null && pendingUnzipURLs.size() != 0) {
            setState(4);
            reschedulePendingUnzips();
        } else {
            // A successful download drops the cached data source unless it belongs to the document
            // being read, which keeps its current pages. A failed download keeps the cached data
            // source in either case.
            if (!downloadFailed && DocumentManager.sharedManager().currentlyReadingDocument() != this) {
                setDataSourceCache(null);
            }
            sourceResponses.removeAllObjects();
            sessionUrls.clear();

            // The delegate builds a fresh data source here only to test the result. It is not
            // stored, so dataSource() builds its own on the next call.
            DocumentDataSource dataSource = sourceTypeDelegate.dataSourceForDocument(this) ;
            if (downloadFailed || dataSource==null || dataSource.numberOfPages()==0) {
                if (!downloadFailed) {
                    setDownloadFailed(true);
                    setDownloadFailureCause(-4);
                }
                setState(0);
                setLastDownloadedDate(null);
                NotificationCenter.postNotification(DownloadDidFailNotification, this);
                displayErrorWithCode(downloadFailureCause);
            } else {
                setState(5);
                setLastDownloadedDate(new Date());
                NotificationCenter.postNotification(DownloadDidSucceedNotification, this);
            }
        }
    }

    /**
     * Creates the queue on first use with a limit of one concurrent operation, so unzips run one
     * after another. This document observes "operationCount" so that the queue draining leads to
     * checkIfDownloadOperationsQueueIsEmpty.
     */
    private void queueNamedDownloadOperation(String name, Runnable aBlock) {
        if (downloadOperationsQueue==null) {
            setDownloadOperationsTaskId(0);
            setDownloadOperationsQueue(new OperationQueue());
            downloadOperationsQueue.setMaxConcurrentOperationCount(1);

            downloadOperationsQueue.addObserver(this, "operationCount", 0, null);
        }

        if (downloadOperationsTaskId==0) {
            setDownloadOperationsTaskId(1);
        }
        downloadOperationsQueue.addNamedOperation(name, aBlock);
    }


    /**
     * Reached on the main thread from the queue observer. An empty or missing queue while
     * unzipping (4) lets the download be settled, and the task id goes back to 0.
     */
    void checkIfDownloadOperationsQueueIsEmpty() {
        if (downloadOperationsQueue == null || downloadOperationsQueue.operationCount() == 0) {
            if (state == 4) {
                downloadCompleteNotification();
            }
            if (downloadOperationsTaskId != 0) {
                setDownloadOperationsTaskId(0);
            }
        }
    }



    String paneManagementPath() {
        return URLUtils.URLByAppendingPathComponent(issue.contentURL(),"PaneManagement").getPath();
    }

    /**
     * Joins the UTF-8 bytes of each page URL in page order and takes the MD5 digest. Reordering,
     * adding or removing pages changes the digest. The catch is there only because write(byte[])
     * declares IOException.
     */
    static byte[] hashFromDataSource(DocumentDataSource dataSource) {
        int numberOfPages = dataSource.numberOfPages();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i=0; i<numberOfPages; i++) {
            URL url = dataSource.urlForPageNumber(i);
            byte[] val = StringUtils.stringDataUsingEncoding(url.toString(),"UTF-8");
            try {
                stream.write(val);
            } catch (IOException e) {
            }
        }
        return DataUtils.MD5Digest(stream.toByteArray());
    }

    /**
     * Derived from the uuid alone, so the same uuid always yields the same unique name.
     */
    static String uniqueNameFromString(String uuid) {
        return StringUtils.MD5DigestString(uuid);
    }


    /**
     * Runs from the posted save runnable, after which a later setDirty(true) may post another.
     */
    void release() {
        synchronize();
    }

    private String pendingUnzipPath() {
        return StringUtils.stringByAppendingPathComponent(configurationPath(), "KGPendingUnzips");
    }

    /**
     * A missing file gives an empty set. The TreeSet keeps URLs in string order, and
     * reschedulePendingUnzips queues them in that order.
     */
    private void restartPendingUnzips() {
        ArrayList pendingUnzips = ArrayUtils.withContentsOfFile(pendingUnzipPath());

        pendingUnzipURLs = (pendingUnzips != null) ? new TreeSet<String>(pendingUnzips) : new TreeSet<String>();

        if (pendingUnzipURLs.size() > 0) {
            Log.log("restarting %d pending zip(s) for %s", pendingUnzipURLs.size(), uuid);
        }

        reschedulePendingUnzips();
    }

    /**
     * Skips any URL whose named operation is already in the queue, so the same archive is not
     * unzipped twice. For example, with pending a and b and an operation named a queued, only b is
     * queued. It runs under the lock that guards the set.
     */
    private void reschedulePendingUnzips() {
        synchronized (this) {
            if (pendingUnzipURLs != null) {
                Iterator currentNames = pendingUnzipURLs.iterator();
                Set operationNamesSet = new HashSet();
                if (downloadOperationsQueue!=null) {
                    operationNamesSet.addAll(downloadOperationsQueue.operationNames);
                }

                while (currentNames.hasNext()) {
                    String urlString = (String)currentNames.next();
                    if (operationNamesSet.contains(urlString)) {
                        Log.log("NOT rescheduling in-operation zip %s", urlString);
                        continue;
                    }

                    Log.log("rescheduling pending zip %s", urlString);
                    URL finalURL = URLUtils.URLWithString(urlString);

                    queueUnzipOperationForURL(finalURL);
                }
            }
        }
    }

    /**
     * Runs on the serial queue. A successful unzip replaces the cached archive with empty data. A
     * failure records cause -3 unless a cause exists and removes the cached URL. Only after either
     * outcome is the URL dropped from the pending set and file, so an interrupted unzip stays
     * pending.
     */
    private void queueUnzipOperationForURL(final URL finalUrl) {
        Runnable unzipOperation = new Runnable() {
            public void run() {
                boolean unzipResult = cache.unzipURL(finalUrl, Document.this);
                if (unzipResult) {
                    //make sure we don't try it again
                    cache.setData(new byte[0], finalUrl);
                } else {
                    if (!downloadFailed) {
                        setDownloadFailed(true);
                        setDownloadFailureCause(-3);
                    }
                    cache.removeURL(finalUrl);
                }

                synchronized (Document.this) {
                    String urlString = finalUrl.toString();
                    pendingUnzipURLs.remove(urlString);
                    ArrayList list = new ArrayList(pendingUnzipURLs);
                    ArrayUtils.writeToFile(list, pendingUnzipPath());
                }
            }
        };

        queueNamedDownloadOperation(finalUrl.toString(), unzipOperation);
    }

    //Misc

    public static boolean automaticallyNotifiesObserversForKey(String key) {
        if (key.equals("state") || key.equals("coverImage")) {
            return false;
        }
        return true;
    }

    /**
     * Ignores its arguments and reaches checkIfDownloadOperationsQueueIsEmpty by method name, so
     * renaming that method breaks the queue-drained path.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        Dispatch.performSelectorOnMainThread(this, "checkIfDownloadOperationsQueueIsEmpty", null);
    }

    /**
     * The response is stored under the original request URL so connectionDidFinishDownloading can
     * find its status and headers by that same key.
     */
    public void connectionDidReceiveResponse(AssetURLConnection connection, URLResponse response) {
        if (URLResponse.class.isAssignableFrom(response.getClass())) {
            sourceResponses.setObject(response, connection.originalRequest().URL().toString());
        }
    }

    public void connectionDidResumeDownloading(AssetURLConnection connection, long totalBytesWritten, long expectedTotalBytes) {
    }

    /**
     * Reports the fraction written only when the expected size is known, which also avoids
     * dividing by zero. For example, 512 of 2048 bytes gives 0.25.
     */
    public void connectionDidWriteData(AssetURLConnection connection, long totalBytesWritten, long expectedTotalBytes) {
        if (expectedTotalBytes > 0) {
            AssetDownload newsstandAssetDownload = connection.newsstandAssetDownload();
            URL url = newsstandAssetDownload.URLRequest().URL();
            Dictionary userInfo = newsstandAssetDownload.userInfo();
            sourceTypeDelegate.documentDidReceivePartOfURL(this, url, userInfo, (float)totalBytesWritten / expectedTotalBytes);
        }
    }

    /**
     * If the manager handles the failure and returns true, nothing is recorded. Otherwise the
     * first failure sets cause -2 and the first error is kept for the alert. The URL always leaves
     * the response map and the session set, so a later downloadURL may ask for it again. error can
     * be null when called from the finish path.
     */
    public void connectionDidFailWithError(AssetURLConnection connection, Exception error) {
        URL url = connection.newsstandAssetDownload().URLRequest().URL();
        Log.log("Document:%s connectionDidFailWithError:%s (%s)", uuid, url.toExternalForm(), error != null ? error : "unknown");

        if (!DocumentManager.sharedManager().connectionDidFailWithError(connection, error)) {
            if (!downloadFailed) {
                setDownloadFailed(true);
                setDownloadFailureCause(-2);
            }
            if (pendingDownloadError == null) {
                pendingDownloadError = error;
            }
        }
        String absoluteString = connection.originalRequest().URL().toString();
        sourceResponses.removeObjectForKey(absoluteString);
        sessionUrls.remove(absoluteString);
    }

    /**
     * Accepts 2xx and 304 responses. A body with data is moved into the cache with its headers. A
     * 304 or an empty body only refreshes the last-modified date and headers and counts as
     * success. The delegate's return value then decides the result. Any other status, for example
     * 404, becomes an "HTTP" DomainError with that code, and failures go to
     * connectionDidFailWithError.
     */
    public void connectionDidFinishDownloading(AssetURLConnection connection, URL destinationURL) {
        boolean success = false;

        String originalUrl = connection.originalRequest().URL().toString();
        // File URLs never get an HTTP response, so the stored map is not consulted for them.
        boolean isFiLE = originalUrl.startsWith("file://");
        URLResponse response = isFiLE ? null : (URLResponse) sourceResponses.objectForKey(originalUrl);
        int statusCode = (response != null) ? response.statusCode() : 200; // no response (e.g. file URLs) counts as 200
        Dictionary headerFields = (response != null) ? response.allHeaderFields() : null;

        String destinationPath = destinationURL.getPath();

        AssetDownload newsstandAssetDownload = connection.newsstandAssetDownload();
        URL url = newsstandAssetDownload.URLRequest().URL();
        Dictionary userInfo = newsstandAssetDownload.userInfo();
        DomainError error = null;

        // Integer division groups statuses by hundred, so 200 to 299 all give 2.
        if ((statusCode / 100 == 2) || (statusCode == 304)) {
            boolean okToSaveFile = false;

            if (statusCode != 304) {
                long fileSize = FileManager.fileSize(destinationPath);
                okToSaveFile = fileSize > 0;
            }

            if (okToSaveFile) {
                success = cache.setDataFromFile(destinationPath, url);
                if (success) {
                    cache.setHeaderFields(headerFields, url);
                }
            } else {
                cache.setLastModifiedDate(new Date(), url);
                cache.setHeaderFields(headerFields, url);
                success = true;
            }

            // The temporary download file is deleted once its data is in the cache or it has been
            // judged empty.
            FileManager.removeItemAtURL(destinationURL);

            if (success) {
                if (URLUtils.URLIsEqualToURL(url, sourceURL)) {
                    success = sourceTypeDelegate.documentDidFinishDownloadingSourceURL(this, url, response, userInfo);
                } else {
                    success = sourceTypeDelegate.documentDidFinishDownloadingAssetURL(this, url, response, userInfo);
                }
            }

            Log.log("Document:%s connectionDidFinishDownloading(%d):%s", uuid, statusCode, url.toExternalForm());
        } else {
            error = new DomainError("HTTP", statusCode);
        }

        String responseUrlString = originalUrl;

        // Dropped before any failure handling, so a later request for the same URL starts without
        // the old response.
        sourceResponses.removeObjectForKey(responseUrlString);

        if (!success) {
            connectionDidFailWithError(connection, error);
        }
    }

    //observable implementation
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        // Observation calls are forwarded to the ObservationManager created with this document as
        // its subject.
        om.addObserver(observer, keyPath, options, context);
    }

    public void removeObserver(Object observer, String keyPath) {
        om.removeObserver(observer, keyPath);
    }

    public void willChangeValueForKey(String key) {
        om.willChangeValueForKey(key);
    }

    public void didChangeValueForKey(String key) {
        om.didChangeValueForKey(key);
    }
}
