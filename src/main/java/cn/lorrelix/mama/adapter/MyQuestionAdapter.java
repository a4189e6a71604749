/*
 * Feeds the list of the user's own questions, with the title, answer count and elapsed creation
 * time in each row. A reply line is added when getrAAuthor is non-empty. Rows are reused through a
 * ViewHolder kept as each view's tag.
 */
package cn.lorrelix.mama.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorrelix.mama.common.AdapterBase;
import cn.lorrelix.mama.jb.MyQuestionPojo;
import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.util.TimeUtil;

import java.util.ArrayList;

public class MyQuestionAdapter extends AdapterBase<ArrayList<MyQuestionPojo>> {
	private ArrayList<MyQuestionPojo> mList;
	private LayoutInflater mInflater;
	ViewHolder viewHolder = null;
	private Context mcontext;

	public MyQuestionAdapter(Context context, ArrayList<MyQuestionPojo> list) {
		super(list);
		mList = list;
		mInflater = LayoutInflater.from(context);
		mcontext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MyQuestionPojo item = mList.get(position);
		// A layout is inflated only when no view is offered for reuse; otherwise the holder comes
		// back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.my_question_item, null);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.title_tv);
			viewHolder.answers = (TextView) convertView
					.findViewById(R.id.answers_quantity);
			viewHolder.creattime = (TextView) convertView
					.findViewById(R.id.question_create_time);
			viewHolder.replyInfo = (TextView) convertView
					.findViewById(R.id.reply_info);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.title.setText(item.getTitle());
		// The count becomes a string so setText shows it as text instead of taking the int as a
		// resource id.
		viewHolder.answers.setText(item.getAnswers() + "");
		viewHolder.creattime.setText(TimeUtil.calculatePastTime(item
				.getCreattime()));

		// A null or empty reply author hides the reply line, so the reply time and content are not
		// formatted.
		if (item.getrAAuthor() == null || item.getrAAuthor().equals("")) {

			viewHolder.replyInfo.setVisibility(View.GONE);
		} else {
			// reply_info is a format string whose placeholders take the reply author, the elapsed
			// reply time and the reply content in that order, so the resource and these arguments
			// must change together.
			String data = mcontext.getResources().getString(R.string.reply_info);
			data = String.format(data, item.getrAAuthor(),
					TimeUtil.calculatePastTime(item.getrATime()),
					item.getrAContent());
			viewHolder.replyInfo.setText(data);
			// a recycled row may have been hidden before
			viewHolder.replyInfo.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	class ViewHolder {
		TextView title;
		TextView answers;
		TextView creattime;
		TextView replyInfo;
	}
}
