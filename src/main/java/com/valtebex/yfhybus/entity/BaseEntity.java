/*
 * Plain record of an id, a name, a type and a shop, with constructors that fill it either from
 * JSON or from given values.
 */
package com.valtebex.yfhybus.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class BaseEntity implements Serializable{

	private static final long serialVersionUID = -149434545L;

	public String id;
	public String name;
	public String type;
	public String shopname;
	public String shoperid;

	public boolean isCheck = false;

	public BaseEntity() {

	}

	public BaseEntity(JSONObject mJSONObject) {
		// Keys are read without isNull checks, in this order. A missing "typeID" throws before the
		// rest, so all four fields stay null, while a missing "StoreName" loses only shopname.
		try {
			id = mJSONObject.getString("typeID");
			name = mJSONObject.getString("typeName"); 
			shoperid = mJSONObject.getString("ID");
			shopname = mJSONObject.getString("StoreName");  
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public BaseEntity(String id, String name) {
		this.id = id;
		this.name = name;  
		// This two-argument form also copies name into shopname, unlike the three-argument form.
		this.shopname = name;  
	}
 

	public BaseEntity(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

}
