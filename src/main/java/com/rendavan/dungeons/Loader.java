/*
 * Base for records that fill their fields from a `DataReader`.
 */
package com.rendavan.dungeons;

import java.io.IOException;

abstract class Loader {
  abstract void read(DataReader reader) throws IOException;
}
