/*
 * Contract for records read from and written to data streams in a fixed field order.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class BinaryRecord {
	abstract void read(DataInputStream in) throws IOException;
	abstract void write(DataOutputStream out) throws IOException;
}
