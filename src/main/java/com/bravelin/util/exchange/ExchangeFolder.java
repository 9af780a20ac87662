/*
 * Presents a FolderProxy as a read-only javax.mail Folder that belongs to no Store. The name,
 * subfolder list and messages are fetched from the proxy on first use and cached in fields, which
 * the setters can overwrite. Only the message count is asked of the proxy on every call. Opening,
 * closing and fetching do nothing and the folder always reports itself open, so code that follows
 * the usual open, read, close order still works. Subfolder lookup by name walks the cached list,
 * and most other Folder operations throw FeatureNotImplementedException.
 */
package com.bravelin.util.exchange;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.URLName;
import javax.mail.event.ConnectionListener;
import javax.mail.event.FolderListener;
import javax.mail.event.MessageChangedListener;
import javax.mail.event.MessageCountListener;
import javax.mail.search.SearchTerm;

public class ExchangeFolder extends Folder {

    private FolderProxy _folderProxy;

    public ExchangeFolder(FolderProxy folder) {
        // Folder's constructor stores the given Store, so passing null leaves getStore returning
        // null.
        super(null); // no Store is attached
        _folderProxy = folder;
    }

    /**
     * The empty body replaces Folder's own finalize, so the superclass cleanup is not run when
     * this object is collected.
     */
    protected void finalize() throws Throwable {
    }

    public void close(boolean expunge) throws MessagingException {
        // nothing to do
    }

    /**
     * Narrows the return type; with the null Store passed in the constructor, the cast is applied
     * to null and yields null.
     */
    public ExchangeStore getStore() {
        return (ExchangeStore) super.getStore();
    }

    /**
     * Searches only the direct subfolders from list(), comparing names while ignoring case and
     * taking the first match, so "inbox" finds a child named "Inbox". Returns null when none
     * matches or the proxy gave no list, and calling it also fills the subfolder cache.
     */
    public ExchangeFolder getFolder(String name) throws MessagingException {
        ExchangeFolder exchangeFolder = null;
        ExchangeFolder[] folders = list();
        if (folders != null)
            for (ExchangeFolder folder : folders) {
                String folderName = folder.getName();
                if (name.equalsIgnoreCase(folderName)) {
                    exchangeFolder = folder;
                    break;
                }
            }
        return exchangeFolder;
    }

    public String getFullName() {
        // No path of parent names is kept, so the full name is the same as the simple name.
        return getName();
    }

    public Message getMessage(int msgnum) throws MessagingException {
        // Loads and caches the whole message array, then uses msgnum directly as an index into it;
        // an index outside 0 to length-1 throws ArrayIndexOutOfBoundsException.
        Message[] messages = getMessages();
        return messages[msgnum];
    }

    public int getMessageCount() throws MessagingException {
        // Not taken from the cached array, so this can differ from getMessages().length if the
        // proxy's count changes after the messages were loaded.
        return _folderProxy.getMessageCount();
    }

    /**
     * Null means not yet loaded; setName(null) makes the next getName ask the proxy again.
     */
    private String _name = null;

    public String getName() {
        if (_name == null) {
            _name = _folderProxy.getName();
        }
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * A null list from the proxy is not cached, so list() asks the proxy again on the next call.
     */
    private ExchangeFolder[] _folders = null;

    public ExchangeFolder[] list() throws MessagingException {

        if (_folders == null) {
            _folders = _folderProxy.getSubfolderList();
        }
        return _folders;
    }

    public void setFolders(ExchangeFolder[] val) {
        _folders = val;
    }

    private ExchangeMessage[] _messages = null;

    /**
     * Synchronized so two threads making the first call cannot both load from the proxy. A null
     * from the proxy is replaced with an empty array, so after the first call the cache is never
     * null and the proxy is not asked again.
     */
    public synchronized ExchangeMessage[] getMessages() throws MessagingException {
        if (_messages == null) {
            _messages = _folderProxy.getMessages();
            if (_messages == null) _messages = new ExchangeMessage[0];
        }
        return _messages;
    }

    public boolean isOpen() {
        // Always true, matching the no-op open and close, so callers that check the state before
        // reading never need to open first.
        return true;
    }

    public void open(int mode) throws MessagingException {
        // nothing to do
    }

    /**
     * Does nothing; no data is prefetched for the given messages.
     */
    public void fetch(Message messages[], FetchProfile fetchProfile) throws MessagingException {

    }

    public Message[] expunge() throws MessagingException {
        // Returns null rather than an empty array, and nothing is removed.
        return null;
    }

    public String toString() {
        return getName();
    }

    // unsupported methods defined by Folder

    public void appendMessages(Message messages[]) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public boolean create(int type) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public boolean delete(boolean recurse) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public boolean exists() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public boolean renameTo(Folder folder) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    /**
     * Only the no-argument list() is supported; pattern matching is not.
     */
    public Folder[] list(String pattern) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public Folder getParent() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    /**
     * Declares no checked exception, which shows FeatureNotImplementedException is unchecked; each
     * unsupported method here throws it at call time.
     */
    public Flags getPermanentFlags() {
        throw new FeatureNotImplementedException();
    }

    public char getSeparator() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public int getType() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public boolean hasNewMessages() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public synchronized void addConnectionListener(ConnectionListener listener) {
        throw new FeatureNotImplementedException();
    }

    public synchronized void addFolderListener(FolderListener listener) {
        throw new FeatureNotImplementedException();
    }

    public synchronized void addMessageChangedListener(MessageChangedListener listener) {
        throw new FeatureNotImplementedException();
    }

    public synchronized void addMessageCountListener(MessageCountListener listener) {
        throw new FeatureNotImplementedException();
    }

    public void copyMessages(Message messages[], Folder folder) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public synchronized int getDeletedMessageCount() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    /**
     * Range and number-array lookups are not supported; use getMessages() or getMessage(int).
     */
    public synchronized Message[] getMessages(int start, int end) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public synchronized Message[] getMessages(int messageNumbers[]) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public int getMode() {
        throw new FeatureNotImplementedException();
    }

    public synchronized int getNewMessageCount() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public synchronized int getUnreadMessageCount() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public URLName getURLName() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public boolean isSubscribed() {
        throw new FeatureNotImplementedException();
    }

    public Folder[] listSubscribed() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public Folder[] listSubscribed(String pattern) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    /**
     * The notify helpers throw just as the listener methods do, so no events are delivered through
     * this folder.
     */
    protected void notifyConnectionListeners(int type) {
        throw new FeatureNotImplementedException();
    }

    protected void notifyFolderListeners(int type) {
        throw new FeatureNotImplementedException();
    }

    protected void notifyFolderRenamedListeners(Folder folder) {
        throw new FeatureNotImplementedException();
    }

    protected void notifyMessageAddedListeners(Message messages[]) {
        throw new FeatureNotImplementedException();
    }

    protected void notifyMessageChangedListeners(int type, Message message) {
        throw new FeatureNotImplementedException();
    }

    protected void notifyMessageRemovedListeners(boolean removed, Message messages[]) {
        throw new FeatureNotImplementedException();
    }

    public synchronized void removeConnectionListener(ConnectionListener listener) {
        throw new FeatureNotImplementedException();
    }

    public synchronized void removeFolderListener(FolderListener listener) {
        throw new FeatureNotImplementedException();
    }

    public synchronized void removeMessageChangedListener(MessageChangedListener listener) {
        throw new FeatureNotImplementedException();
    }

    public synchronized void removeMessageCountListener(MessageCountListener listener) {
        throw new FeatureNotImplementedException();
    }

    public Message[] search(SearchTerm term, Message messages[]) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public Message[] search(SearchTerm term) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public synchronized void setFlags(int start, int end, Flags flags, boolean value) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public synchronized void setFlags(int messageNumbers[], Flags flags, boolean value) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public synchronized void setFlags(Message messages[], Flags flags, boolean value) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void setSubscribed(boolean subscribe) throws MessagingException {
        throw new FeatureNotImplementedException();
    }
}
