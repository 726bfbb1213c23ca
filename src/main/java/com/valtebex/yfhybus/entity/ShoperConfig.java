/*
 * An empty Serializable type, so an instance can be written and read back as one object.
 */
package com.valtebex.yfhybus.entity;

import java.io.Serializable;

/**
 * Shop-owner settings, only saved and loaded by BusCommon.
 */
public class ShoperConfig implements Serializable {
	private static final long serialVersionUID = -1943209990015L;

}
