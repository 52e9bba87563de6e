package com.dalrebex.crowdsource.core;

/**
 * Storage for events not yet acknowledged. The manager synchronises on the instance for every
 * call.
 */
public interface GoFlowPersistency {

    /**
     * Open persistency
     */
    public abstract void open();

    /**
     * Create a new entry in persistent memory
     *
     * @param uid
     * @param channel
     * @param topic
     * @param content
     * @return true if entry was created, false otherwise
     */
    public abstract boolean addEntry(String uid, String channel, String topic, String content);

    /**
     * Delete entry given by specified uid
     *
     * @param uid
     * @return true id entry was removed, false otherwise
     */
    public abstract boolean delEntry(String uid);

    /**
     * Return entry given by the uid (null if no entry found)
     *
     * @param uid
     * @return found entry
     */
    public abstract CSEntry getEntry(String uid);

    /**
     * Return first entry
     */
    public abstract CSEntry getFirst();

    /**
     * Return first entry time older than time
     */
    public abstract CSEntry getFirstOlder(long time);

    /**
     * Return the ids of the entries older than time
     */
    public abstract String[] getOlderIDs(long time);

    /**
     * Close persistency
     */
    public abstract void close();

}
