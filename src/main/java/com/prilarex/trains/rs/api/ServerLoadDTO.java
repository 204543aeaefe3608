/*
 * Mutable bean of server load figures: a set of int timings and counters plus an
 * XMLGregorianCalendar timestamp, each reached through a plain getter and setter with no checks
 * between them.
 */
package com.prilarex.trains.rs.api;

import javax.xml.datatype.XMLGregorianCalendar;

public class ServerLoadDTO {
    /**
     * Every int field starts at 0 until its setter runs, so a reported 0 cannot be told apart from
     * a value that was never set; values are plain ints with no range check, so anything above
     * 2147483647 cannot be held.
     */
    private int cachePopulateMs;
    private int cacheQueryMs;
    private int restRequestMs;
    private int ldbClientCreateMs;
    private int ldbClientRequestMs;
    private int activeUsers;
    private int restRequests;
    /**
     * XMLGregorianCalendar is the type JAXB uses for xsd:dateTime; unlike the ints, this stays
     * null until set.
     */
    private XMLGregorianCalendar timestamp;
    /**
     * The cache-hit and request counters are set independently; nothing here keeps hits at or
     * below requests.
     */
    private int ldbCacheHits;
    private int ldbRequests;

    public int getActiveUsers() {
        return activeUsers;
    }

    public void setActiveUsers(int activeUsers) {
        this.activeUsers = activeUsers;
    }

    public int getLdbCacheHits() {
        return ldbCacheHits;
    }

    public void setLdbCacheHits(int ldbCacheHits) {
        this.ldbCacheHits = ldbCacheHits;
    }

    public int getRestRequests() {
        return restRequests;
    }

    public void setRestRequests(int restRequests) {
        this.restRequests = restRequests;
    }

    public XMLGregorianCalendar getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(XMLGregorianCalendar timestamp) {
        this.timestamp = timestamp;
    }

    public int getLdbRequests() {
        return ldbRequests;
    }

    public void setLdbRequests(int ldbRequests) {
        this.ldbRequests = ldbRequests;
    }

    public int getLdbClientCreateMs() {
        return ldbClientCreateMs;
    }

    public void setLdbClientCreateMs(int ldbClientCreateMs) {
        this.ldbClientCreateMs = ldbClientCreateMs;
    }

    public int getLdbClientRequestMs() {
        return ldbClientRequestMs;
    }

    public void setLdbClientRequestMs(int ldbClientRequestMs) {
        this.ldbClientRequestMs = ldbClientRequestMs;
    }

    public int getCacheQueryMs() {
        return cacheQueryMs;
    }

    public void setCacheQueryMs(int cacheQueryMs) {
        this.cacheQueryMs = cacheQueryMs;
    }

    public int getCachePopulateMs() {
        return cachePopulateMs;
    }

    public void setCachePopulateMs(int cachePopulateMs) {
        this.cachePopulateMs = cachePopulateMs;
    }

    public int getRestRequestMs() {
        return restRequestMs;
    }

    public void setRestRequestMs(int restRequestMs) {
        this.restRequestMs = restRequestMs;
    }
}
