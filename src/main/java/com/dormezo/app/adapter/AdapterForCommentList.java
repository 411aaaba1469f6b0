/*
 * Shows MyCarInfoActivity.Comments as rows with nickname, content and time, relying on
 * BaseListAdapter for the inflater and getItem. getItemView reuses the cached Holder of a recycled
 * row and otherwise inflates the comment layout and builds a new Holder.
 */
package com.dormezo.app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dormezo.app.R;
import com.dormezo.app.ui.MyCarInfoActivity;

import java.util.List;

public class AdapterForCommentList extends
		BaseListAdapter<MyCarInfoActivity.Comments> {

	public AdapterForCommentList(Context context,
			List<MyCarInfoActivity.Comments> values) {
		super(context, values);
	}

	/**
	 * Both fields are overwritten on every getItemView call, so between calls they refer to the
	 * most recently bound row, not to any particular position.
	 */
	Holder holder = null;
	MyCarInfoActivity.Comments comment;

	class Holder {
		TextView nickname;
		TextView comments;
		TextView time;
	}

	@Override
	protected View getItemView(View v, int position) {
		if (v == null) {
			v = mInflater.inflate(R.layout.comment_list_item_layout, null);
			holder = new Holder();
			holder.nickname = (TextView) v.findViewById(R.id.comment_nickname);
			holder.comments = (TextView) v.findViewById(R.id.comment_content);
			holder.time = (TextView) v.findViewById(R.id.comment_time);
			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}

		comment = getItem(position);
		holder.nickname.setText(comment.getUsernickname());
		holder.comments.setText(comment.getCommentscontent());
		holder.time.setText(comment.getCommentstime());
		
		return v;
	}

}
