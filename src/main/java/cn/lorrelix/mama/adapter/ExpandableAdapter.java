/*
 * Backs an expandable list whose group 0 lists MamaNecessary articles and whose every other group
 * lists the same questions from list_question. Group headers are plain TextViews built by
 * createView and reused when the list passes one back. Tapping an article opens
 * MamaNecessaryDetailActivity with it under "question". Tapping a question row copies it into a
 * QuestionListParcel through sendData and opens QuestionDetailsActivity. Tapping a question's
 * avatar sends a user with no login token to login, the user whose id matches uid to HomeActivity
 * and anyone else to OtherUser.
 */
package cn.lorrelix.mama.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.jb.MamaNecessary;
import cn.lorrelix.mama.jb.QuestionsList;
import cn.lorrelix.mama.model.QuestionListParcel;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.ui.HomeActivity;
import cn.lorrelix.mama.ui.LoginActivity;
import cn.lorrelix.mama.ui.MamaNecessaryDetailActivity;
import cn.lorrelix.mama.ui.OtherUser;
import cn.lorrelix.mama.ui.QuestionDetailsActivity;
import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.ToastUtil;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class ExpandableAdapter extends BaseExpandableListAdapter {
	private String TAG = "ExpandableAdapter";
    private ArrayList<String> list_group;
    private ArrayList<QuestionsList> list_question;
    private ArrayList<MamaNecessary> list_mama;
    private Context mContext;
    private Bitmap bitmap;
    private FinalBitmap finalBitmap;
    /**
     * Read once in the constructor, so avatar taps compare against the uid that was logged in when
     * the adapter was built.
     */
    private String uid;


    public ExpandableAdapter(ArrayList<String> list_group,
                             ArrayList<QuestionsList> list_question, ArrayList<MamaNecessary> list_mama, Context context) {
        this.list_group = list_group;
        this.list_question = list_question;
        this.list_mama = list_mama;
        mContext = context;
        uid = PfConfig.getInstance(mContext).getLoginUid();
    }

    @Override
    public int getGroupCount() {
        return list_group.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With groups ["a", "b", "c"], group 0 has list_mama.size() children, and groups 1 and 2
        // each have list_question.size().
        if (groupPosition == 0) {
            return list_mama.size();
        } else {
            return list_question.size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list_group.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return list_mama.get(childPosition);
        } else {
            return list_question.get(childPosition);
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child reports id 0, and hasStableIds returns false.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView textview = null;
        // A returned convertView is taken to be the TextView from createView; its text is reset
        // because it may still show another group's title.
        if (convertView != null) {
            textview = (TextView) convertView;
            textview.setText(list_group.get(groupPosition));
        } else {
            textview = createView(list_group.get(groupPosition));

        }
        // The background is set on both the new and the reused header.
        textview.setBackgroundResource(R.drawable.requird_group_bg);
        return textview;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;

        // Inflates a new row on every call rather than reusing convertView.
        if (groupPosition == 0) {//必读育儿知识
            view = inflater.inflate(R.layout.lv_mamanecessary, null);

            TextView sub_title = (TextView) view.findViewById(R.id.sub_title);
            TextView content = (TextView) view.findViewById(R.id.content);
            LinearLayout linarLayout = (LinearLayout) view.findViewById(R.id.linarLayout);
            sub_title.setText(list_mama.get(childPosition).getSub_title());
            content.setText(TimeUtil.getMamaBiXiuText(list_mama.get(childPosition).getContent()));

            linarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The MamaNecessary item itself is put into the bundle as a Parcelable under
                    // the key "question".
                    bundle.putParcelable("question", list_mama.get(childPosition));
                    IntentUtil.redirect(mContext, MamaNecessaryDetailActivity.class, false, bundle);

                }
            });
        } else {
            // These fields are reassigned for every question child; user1 serves as both
            // placeholder bitmaps for the avatar.
            finalBitmap = FinalBitmap.create(mContext);
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.user1);
            // childPosition indexes list_question in every group other than 0, so those groups
            // show the same rows.
            QuestionsList item = list_question.get(childPosition);
            final String authorid = item.getAuthorid();
            final String authorName = item.getAuthor();
            view = inflater.inflate(R.layout.question_ty, null);
            ImageView avatar = (ImageView) view.findViewById(R.id.avatar_iv);
            TextView city = (TextView) view.findViewById(R.id.city_tv);
            TextView age = (TextView) view.findViewById(R.id.age_tv);
            TextView title = (TextView) view.findViewById(R.id.title_tv);
            TextView answers = (TextView) view.findViewById(R.id.answers_tv);
            TextView author = (TextView) view.findViewById(R.id.author_tv);
            TextView creattime = (TextView) view.findViewById(R.id.creattime_tv);
            RelativeLayout relative = (RelativeLayout) view.findViewById(R.id.relative);
            finalBitmap.display(avatar, item.getAvatar(), bitmap, bitmap);
            city.setText(item.getCity());
            age.setText(TimeUtil.getAgeName(item.getAge()));
            title.setText(item.getTitle());
            answers.setText(item.getAnswers()+ "");
            author.setText(item.getAuthor());
            creattime.setText(TimeUtil.calculatePastTime(item.getCreattime()));
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String token = PfConfig.getInstance(mContext).getLoginToken();
                    if (TextUtils.isEmpty(token)) {
                        ToastUtil.show(mContext, "请先登录，才能才看用户信息");
                        SharedData.isFromExit = false;
                        IntentUtil.redirect(mContext, LoginActivity.class, false, null);
                    }else{
                        Bundle bundle = new Bundle();
                        bundle.putString("authorid", authorid);
                        bundle.putString("author", authorName);
                        // The author's own avatar leads to HomeActivity with no bundle; others get
                        // OtherUser with authorid and author.
                        if (uid.equals(authorid)) {
                            IntentUtil.redirect(mContext, HomeActivity.class, false, null);
                        } else {
                            IntentUtil.redirect(mContext, OtherUser.class, false, bundle);
                        }
                    }

                }
            });
            relative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = sendData(childPosition, list_question);
                    IntentUtil.redirect(mContext, QuestionDetailsActivity.class, false, bundle);
                }
            });
        }


        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Builds a header 60 pixels high and full width, with 9 pixels of left padding and text size
     * 20 in sp. It uses AbsListView.LayoutParams because the header sits directly in the list.
     */
    private TextView createView(String text) {
        //任意的布局View,写这里面了
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, 60);
        TextView textview = new TextView(mContext);
        textview.setLayoutParams(params);
        // 靠左，垂直居中
        textview.setPadding(9, 0, 0, 0);
        textview.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // 字体大小
        textview.setText(text);
        textview.setTextColor(mContext.getResources().getColor(R.color.mytitle));
        textview.setTextSize(20);
        return textview;
    }

    /**
     * Copies only id, age, author, authorid, answers, avatar, title, city and creattime into the
     * parcel, which is stored under "question".
     */
    public Bundle sendData(int position, ArrayList<QuestionsList> mList) {
        Bundle bundle = new Bundle();
        QuestionListParcel mQuestion = new QuestionListParcel();
        QuestionsList question = mList.get(position);
        mQuestion.setId(question.getId());
        mQuestion.setAge(question.getAge());
        mQuestion.setAuthor(question.getAuthor());
        mQuestion.setAuthorid(question.getAuthorid());

        mQuestion.setAnswers(question.getAnswers());
        mQuestion.setAvatar(question.getAvatar());
        mQuestion.setTitle(question.getTitle());
        mQuestion.setCity(question.getCity());
        mQuestion.setCreattime(question.getCreattime());

        bundle.putParcelable("question", mQuestion);
        return bundle;

    }
}
