/*
 * Concrete retry policy whose only addition is setting the type code when constructed.
 */
package com.rendavan.dungeons;

class TypedRecord extends RetryPolicy
{
	TypedRecord(int typeCode) { code = typeCode; }
}
