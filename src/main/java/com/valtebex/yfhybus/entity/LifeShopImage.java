/*
 * Pairs a list of photo strings with an integer type that defaults to 0, plus an optional parent
 * link to another image group.
 */
package com.valtebex.yfhybus.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 商店图片
 */
public class LifeShopImage implements Serializable
{

    private static final long serialVersionUID = -1643544544654L;

    public int mType = 0;

    public List<String> mPhotoList;

    /** 父实体 */
    public LifeShopImage parent;

    public LifeShopImage(List<String> photoList,int type)
    {
        // Stores the caller's list itself, so later changes to that list show up here.
        this.mPhotoList = photoList;
        this.mType = type;
    }
    
    public LifeShopImage()
    {
        
    }
}
