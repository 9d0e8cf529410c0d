/*
 * Wraps one Entity2 payload as a map object; the payload is read and written as this subclass's
 * part of the stream.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class PayloadEnvelope extends MapObject
{
	Entity2 payload;

	@Override
	void readSubclass(DataInputStream stream) throws IOException
	{
		payload = Entity2.readFrom(stream);
	}

	@Override
	void writeSubclass(DataOutputStream stream) throws IOException
	{
		payload.writeToStream(stream);
	}
}
