/*
 * A JSONWriter over an in-memory StringWriter; toString gives the text only in mode 'd', else
 * null.
 */
package com.valtebex.yfhybus.org.json;

import java.io.StringWriter;

public class JSONStringer extends JSONWriter
{

	public JSONStringer()
	{
		super(new StringWriter());
	}

	@Override
    public String toString()
	{
		return mode == 'd' ? writer.toString() : null;
	}
}
