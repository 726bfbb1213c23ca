/*
 * Plain holder pairing a key with a file path and an integer type that defaults to 0; unlike the
 * other entities here, it is not Serializable.
 */
package com.valtebex.yfhybus.entity;

public class MorePicture 
{

	public String key;
	public String filePath;
	
	public int mType = 0;
	
	public MorePicture()
	{
		super();
	}
	
	public MorePicture(String key, String filePath)
	{
		super();
		this.key = key;
		this.filePath = filePath;
	}
	
	public MorePicture(String key, String filePath, int type)
	{
		super();
		this.key = key;
		this.filePath = filePath;
		this.mType = type;
	}
}
