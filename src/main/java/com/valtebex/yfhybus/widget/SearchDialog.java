/*
 * Shows a dialog that filters a supplied list of bus lines by the text typed into its search box
 * and lists the matches with a count label. Each edit rebuilds mSearchList from mBusLineList by
 * substring match on lineName, then updateListView refreshes the label and rebinds the list.
 * Tapping a match broadcasts its lineID and closes the dialog, the back button just closes it, and
 * the query button opens BusSearchActivity before closing. The line list comes only from the
 * two-argument constructor; without it the count shows zero and typing changes nothing.
 */
package com.valtebex.yfhybus.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtebex.yfhybus.BusSearchActivity;
import com.valtebex.yfhybus.R;
import com.valtebex.yfhybus.adapter.BusLineListAdapter;
import com.valtebex.yfhybus.entity.BusLine;

import java.util.ArrayList;
import java.util.List;

public class SearchDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {
	private EditText mContentEdit;
	private TextView mAllLineView;
	private ListView mListView;
	private ImageView mBackBtn;
	private TextView mConfirmView;
	private Context mContext;
	private List<BusLine> mBusLineList;// 全部线路信息
	private List<BusLine> mSearchList;// 根据输入信息查询出来的线路信息
	private BusLineListAdapter mAdapter;

	public SearchDialog(Context context, List<BusLine> list) {
		super(context, R.style.ContentOverlay);
		this.mContext = context;
		mBusLineList = list;
	}

	/**
	 * Leaves mBusLineList null, so the label reads zero lines and the text watcher returns at once
	 * on every edit.
	 */
	public SearchDialog(Context context) {
		super(context, R.style.ContentOverlay);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.contact_search_dialog);
		initComponent();
	}

	private void initComponent() {
		mSearchList = new ArrayList<BusLine>();
		// 搜索框
		mContentEdit = (EditText) findViewById(R.id.searchcontent);
		mAllLineView = (TextView) findViewById(R.id.all);

		mBackBtn = (ImageView) findViewById(R.id.left_btn);
		mConfirmView = (TextView) findViewById(R.id.right_text_btn);
		mConfirmView.setVisibility(View.VISIBLE);
		mConfirmView.setPadding(25, 10, 25, 10);
		mConfirmView.setText(mContext.getString(R.string.query));
		mConfirmView.setOnClickListener(this);

		// 设置搜索框的返回键
		mBackBtn.setImageResource(R.drawable.back_btn);
		mBackBtn.setOnClickListener(this);
		// A null list counts as zero, so the label can be filled in before any line data exists.
		int lineCount = mBusLineList == null ? 0 : mBusLineList.size();
		mAllLineView.setText(mContext.getString(R.string.all_have)
				+ String.valueOf(lineCount) + mContext.getString(R.string.tiao_line));

		// 添加监听输入框被修改的事件
		mContentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// With no lines to search there is nothing to filter, and the current results stay
				// as they are.
				if (mBusLineList == null || mBusLineList.size() <= 0)
					return;
				// 搜索线路并更新ListView
				List<BusLine> matches = new ArrayList<BusLine>();
				// Empty text restores every line; otherwise a line matches when its name contains
				// the typed text anywhere, case-sensitively, so typing "12" keeps both "12" and
				// "112".
				if (s.toString() == null || s.toString().equals(""))
					matches.addAll(mBusLineList);
				else {
					for (int i = 0; i < mBusLineList.size(); i++) {
						if (mBusLineList.get(i).lineName.contains(s.toString())) {
							matches.add(mBusLineList.get(i));
						}
					}
				}
				// mSearchList is cleared and refilled in place rather than replaced, so
				// onItemClick keeps indexing the same object the adapter was given.
				if (mSearchList != null) {
					mSearchList.clear();
				}
				mSearchList.addAll(matches);
				updateListView();
			}
		});

		// 搜索信息显示
		mListView = (ListView) findViewById(R.id.contact_list);
		// The list stays hidden until updateListView first finds a match; nothing in this class
		// hides it again after that.
		mListView.setVisibility(View.GONE);
		mListView.setDivider(mContext.getResources().getDrawable(
				R.drawable.devider_line));
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		mListView.setSelector(mContext.getResources().getDrawable(
						R.drawable.transparent_selector));

		// Seeds the results with every line, so the full list and its count appear before any
		// typing.
		if (mBusLineList != null) {
			mSearchList.addAll(mBusLineList);
		}
		updateListView();
	}

	/**
	 * Both branches set the label to the current match count, and only the non-empty branch makes
	 * the list visible; a fresh adapter over mSearchList is then bound to the list.
	 */
	private void updateListView() {
		if (mSearchList == null || mSearchList.size() == 0) {
			mAllLineView.setText(mContext.getString(R.string.all_have)
					+ String.valueOf(mSearchList.size()) + mContext.getString(R.string.tiao_line));
		} else {
			mListView.setVisibility(View.VISIBLE);
			mAllLineView.setText(mContext.getString(R.string.all_have)
					+ String.valueOf(mSearchList.size()) + mContext.getString(R.string.tiao_line));
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if (mSearchList != null) {
			mAdapter = new BusLineListAdapter(mContext,
					mSearchList);
			mListView.setAdapter(mAdapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Receivers registered for this action get the chosen line's lineID under the key
		// "lineId".
		Intent intent = new Intent("com.valtebex.yfhybus.intent.action.ACTION_GET_SEARCH_DIALOG");
		// position indexes mSearchList, which is the same list the adapter was built over, so
		// positions match.
		intent.putExtra("lineId", mSearchList.get(position).lineID);
		mContext.sendBroadcast(intent);
		dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			dismiss();
			break;
		// The query button opens the query by line, direction and station.
		case R.id.right_text_btn:
			mContext.startActivity(new Intent(mContext, BusSearchActivity.class));
			dismiss();
			break;
		}
	}
}
