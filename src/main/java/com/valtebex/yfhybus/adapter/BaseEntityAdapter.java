/*
 * Adapter whose row label is the entity's name; the rest of the list handling comes from
 * TextRowAdapter.
 */
package com.valtebex.yfhybus.adapter;

import android.content.Context;

import com.valtebex.yfhybus.entity.BaseEntity;

import java.util.List;

/**
 * Rows of BaseEntity names for the pick-one sheets (shops, directions, beacons, help types).
 */
public class BaseEntityAdapter extends TextRowAdapter<BaseEntity>
{
	public BaseEntityAdapter(Context context, List<BaseEntity> data)
	{
		super(context, data);
	}

	@Override
	protected String getLabel(BaseEntity item)
	{
		return item.name;
	}
}
