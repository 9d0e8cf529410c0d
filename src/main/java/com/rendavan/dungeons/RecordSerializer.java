/*
 * Map object whose subclass data is a single TileMapData payload. Reading builds a new payload and
 * fills it from the stream. Writing hands the existing payload to its own writer.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class RecordSerializer extends MapObject {

    TileMapData payload;

    //--------------------------------------------------------------------------
    // Read the TileMapData payload from the stream.
    //--------------------------------------------------------------------------
    @Override
    void readSubclass(DataInputStream in) throws IOException {
        payload = new TileMapData();
        payload.readFromStream(in);
    }

    //--------------------------------------------------------------------------
    // Write the TileMapData payload.
    //--------------------------------------------------------------------------
    @Override
    void writeSubclass(DataOutputStream out) throws IOException {
        // payload must already be set, by readSubclass or by assignment, or this line throws a
        // NullPointerException.
        payload.writeToStream(out);
    }
}
