/*
 * Contract for state that can be read from and written to data streams, reset, and identified by
 * an integer type id.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class SaveableState{
    abstract void load(DataInputStream input) throws IOException;
    
    abstract void save(DataOutputStream output) throws IOException;
    
    abstract void reset();
    
    abstract int getTypeId();
}
