/*
 * Adapter for the search-history ListView. Each row inflates memo_history_item and shows the value
 * stored under HISTORY in one map of the list. A null list counts as empty.
 */
package com.android.memo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.memo.R;

import java.util.List;
import java.util.Map;

/**
 * 搜索历史列表的adapter，每一行显示一条搜索记录
 */
public class MemoHistoryAdapter extends BaseAdapter {
	// 历史记录在map里的键
	public static String HISTORY = "history";

	// 显示的数据
	private List<Map<String, String>> mList;
	private Context mContext;

	/**
	 * The rows do not change until notifyDataSetChanged is called afterwards.
	 */
	public void setmList(List<Map<String, String>> mList) {
		this.mList = mList;
	}

	public MemoHistoryAdapter(Context content, List<Map<String, String>> list) {
		mContext = content;
		mList = list;
	}

	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	public Map<String, String> getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused as it is, and only a missing one is inflated. Its text is
			// overwritten below in both cases.
			convertView = View.inflate(mContext, R.layout.memo_history_item, null);
		}
		TextView history = (TextView) convertView.findViewById(R.id.memo_history);
		history.setText(getItem(position).get(HISTORY));
		return convertView;
	}
}
