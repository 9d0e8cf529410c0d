package com.rendavan.dungeons;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Brings a save written with an older header (0x01000001 to 0x01000003) or an older version (2 to
 * 4) to the current layout. The older layouts are not part of this tree, so no version can be
 * converted: convert and applyFixes refuse every version, and the callers take their failure
 * paths with the original file left in place.
 */
final class SaveConverter {
    private SaveConverter() {
    }

    /**
     * The version follows the header as an unsigned short, as in the current layout.
     */
    static int readVersion(int header, DataInputStream stream) throws IOException {
        return stream.readUnsignedShort();
    }

    /**
     * Returns 1 once target holds the converted save, and 0 or less on failure. No older layout is
     * known, so every version is refused with 0.
     */
    static int convert(File source, File target) throws IOException {
        DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(source)));
        try {
            int header = stream.readInt();
            readVersion(header, stream);
            // No conversion is known for this header and version: refused, target stays unwritten.
            return 0;
        } finally {
            stream.close();
        }
    }

    /**
     * Applies the fixes a converted save announces. None is known, so every fix version is refused.
     */
    static void applyFixes(int fixVersion) {
        throw new IllegalArgumentException("unknown save fix version " + fixVersion);
    }
}
