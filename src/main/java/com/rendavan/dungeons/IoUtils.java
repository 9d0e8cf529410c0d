/*
 * Static stream helpers that close streams quietly, copy files, read and write length-prefixed
 * strings and byte blocks, decode little-endian numbers, and skip bytes. The read helpers throw
 * IOException, while the close and copy helpers report failures by printing a stack trace or
 * returning false.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

abstract class IoUtils{
    /**
     * A null stream is ignored, and a close failure is printed rather than thrown.
     */
    static final void closeInputStream(final InputStream stream){
        if(stream != null){
            try{
                stream.close();
            }catch(final IOException e){
                e.printStackTrace();
            }
        }
    }
    
    static final void closeOutputStream(final OutputStream stream){
        if(stream != null){
            try{
                stream.close();
            }catch(final IOException e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns true only when every chunk is written and both streams close. On IOException it
     * closes whichever streams were opened and returns false. The destination is opened after the
     * source, so a missing source leaves the destination untouched.
     */
    static final boolean copyFile(final File source, final File destination){
        final byte[] buffer = new byte[1024];
        InputStream input = null;
        OutputStream output = null;
        boolean result = false;
        try{
            input = new FileInputStream(source);
            output = new FileOutputStream(destination);
            int count = 0;
            do{
                count = input.read(buffer);
                if(count > 0){
                    output.write(buffer, 0, count);
                }
            }while(count > 0);
            input.close();
            output.close();
            result = true;
        }catch(final IOException e){
            if(input != null){
                try{
                    input.close();
                }catch(final IOException e1){
                    e1.printStackTrace();
                }
            }
            if(output != null){
                try{
                    output.close();
                }catch(final IOException e1){
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }
    
    static final void copyPrefixedBytes(
        final DataInputStream input,
        final DataOutputStream output)
        throws IOException{
        // The length is an unsigned 16-bit prefix, so blocks of 0 to 65535 bytes pass through with
        // the same prefix written back.
        final int length = input.readUnsignedShort();
        final byte[] buffer = new byte[length];
        input.readFully(buffer);
        output.writeShort(length);
        output.write(buffer);
    }
    
    static final String readTinyString(final DataInputStream input)
        throws IOException{
        // readByte is signed, so only bytes below 0x80 keep their value; a byte 0xE9 becomes the
        // char 0xFFE9.
        final int length = input.readUnsignedByte();
        final char[] chars = new char[length];
        for(int i = 0; i < length; ++i){
            chars[i] = (char)input.readByte();
        }
        return new String(chars);
    }
    
    /**
     * At most 31 characters fit before the zero byte, which is consumed but left out of the
     * result.
     */
    static final String readNullTerminatedString(final DataInputStream input)
        throws IOException{
        final char[] chars = new char[32];
        int i = 0;
        chars[i] = (char)input.readByte();
        while(chars[i] != '\0'){
            ++i;
            chars[i] = (char)input.readByte();
        }
        return new String(chars, 0, i);
    }
    
    /**
     * The prefix counts encoded bytes, not characters, and decoding is standard UTF-8, unlike the
     * modified form that DataInputStream.readUTF expects.
     */
    static final String readUtf8String(final DataInputStream input)
        throws IOException{
        final int length = input.readUnsignedShort();
        final byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, "UTF-8");
    }
    
    static final void writeUtf8String(
        final DataOutputStream output,
        final String value)
        throws IOException{
        // Only the low 16 bits of the byte count are written, so a value must encode to at most
        // 65535 bytes for readUtf8String to read it back.
        final byte[] bytes = value.getBytes("UTF-8");
        output.writeShort(bytes.length);
        output.write(bytes);
    }
    
    static final void skipPrefixedBytes(final DataInputStream input)
        throws IOException{
        final int length = input.readUnsignedShort();
        skipDataBytes(input, length);
    }
    
    /**
     * Locale.ROOT keeps the output independent of the device locale, so %.2f of 1.5 gives 1.50
     * with a dot.
     */
    static String format(final String pattern, final Object... args){
        return String.format(Locale.ROOT, pattern, args);
    }
    
    static final float readLittleFloat(final DataInputStream input)
        throws IOException{
        return Float.intBitsToFloat(readLittleInt(input));
    }
    
    /**
     * Fills data from offset 0 with up to four bytes, stops early at the end of the stream, and
     * returns how many bytes arrived, from 0 to 4. The data array needs room for four bytes.
     */
    static final int readUpTo4Bytes(final DataInputStream input, final byte[] data)
        throws IOException{
        int count = 0;
        while(count < 4){
            final int bytesRead = input.read(data, count, 4 - count);
            if(bytesRead <= 0){
                break;
            }
            count += bytesRead;
        }
        return count;
    }
    
    // DataInputStream reads big-endian, so the bytes are swapped for little-endian data
    static final int readLittleInt(final DataInputStream input)
        throws IOException{
        return Integer.reverseBytes(input.readInt());
    }
    
    static final short readLittleShort(final DataInputStream input)
        throws IOException{
        return Short.reverseBytes(input.readShort());
    }
    
    static final long readLittleUnsignedInt(final DataInputStream input)
        throws IOException{
        final int value = input.readInt();
        // The mask widens the value to long without sign extension, so the bytes FF FF FF FF give
        // 4294967295 rather than -1.
        return Integer.reverseBytes(value) & 4294967295L;
    }
    
    static final int readLittleUnsignedShort(final DataInputStream input)
        throws IOException{
        final short value = input.readShort();
        // The bytes 34 12 read big-endian as 0x3412 and reverse to 0x1234, which is 4660.
        return Short.reverseBytes(value) & 65535;
    }
    
    static final void skipDataBytes(final DataInputStream input, long remaining)
        throws IOException{
        // skip may return 0 before the end, so a single read decides: at the end of the stream the
        // skip stops quietly, and otherwise that byte counts as skipped.
        while(remaining > 0L){
            final long skipped = input.skip(remaining);
            if(skipped > 0L){
                remaining -= skipped;
            }else{
                if(input.read() == -1){
                    return;
                }
                --remaining;
            }
        }
    }
    
    static final void skipStreamBytes(final InputStream input, long remaining)
        throws IOException{
        // Uses the same skip loop as skipDataBytes, for a plain InputStream.
        while(remaining > 0L){
            final long skipped = input.skip(remaining);
            if(skipped > 0L){
                remaining -= skipped;
            }else{
                if(input.read() == -1){
                    return;
                }
                --remaining;
            }
        }
    }
}
