package com.rendavan.dungeons;

/**
 * Plain holder for record metadata.
 */
class RecordData {
    /**
     * Until assigned, the strings are null and the numbers zero.
     */
    String name;
    long   timestamp;
    int    version;
    int    flags;
    String path;
}
