/*
 * Holds the output Writer and a one-character mode that starts as 'i' for subclasses to change.
 */
package com.valtebex.yfhybus.org.json;

import java.io.Writer;

/**
 * Base of JSONStringer: holds the writer and the writing mode ('d' = done).
 */
public class JSONWriter
{
	protected char mode;

	protected Writer writer;

	public JSONWriter(Writer w)
	{
		this.mode = 'i';
		this.writer = w;
	}
}
