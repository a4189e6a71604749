/*
 * Fills a list view with one question-detail row followed by one row per answer. Row 0 comes from
 * the QuestionListParcel: author, age, city, time, title, avatar, and a description that
 * displayPhoto splits into text and an optional image. Each answer row shows the author, city,
 * age, content, time since posting and an adopted badge. A tap on an avatar in either kind of row
 * sends a user with no login token to login, the logged-in user to HomeActivity and anyone else to
 * OtherUser with authorid and author. Row 0 also opens related questions for mQid and shows the
 * question photo in a dialog.
 */
package cn.lorrelix.mama.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrelix.mama.common.AdapterBase;
import cn.lorrelix.mama.config.PfConfig;
import cn.lorrelix.mama.jb.Answer;
import cn.lorrelix.mama.model.QuestionListParcel;
import cn.lorrelix.mama.sharedata.SharedData;
import cn.lorrelix.mama.ui.HomeActivity;
import cn.lorrelix.mama.ui.LoginActivity;
import cn.lorrelix.mama.ui.OtherUser;
import cn.lorrelix.mama.ui.R;
import cn.lorrelix.mama.ui.RelatedQuestionActivity;
import cn.lorrelix.mama.util.DialogUtil;
import cn.lorrelix.mama.util.IntentUtil;
import cn.lorrelix.mama.util.TimeUtil;
import cn.lorrelix.mama.util.ToastUtil;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

/**
 * AnswersList Adapter
 */
public class AnswerAdapter extends AdapterBase<ArrayList<Answer>> {
    private static final String TAG = "AnswerAdapter";
    /**
     * The list given to the constructor, also handed to the superclass; getCount and getView read
     * it directly, not a copy.
     */
    private ArrayList<Answer> mList;
    private LayoutInflater mInflater;
    /**
     * Supplies every field of row 0; mQid is sent to RelatedQuestionActivity as a string under
     * "qid".
     */
    private QuestionListParcel mQuestion;
    /**
     * These holders are instance fields shared across getView calls, so the row-0 photo listener
     * reads whichever viewHolder2 the latest row-0 call built.
     */
    ViewHolder viewHolder = null;
    ViewHolder2 viewHolder2 = null;
    private Context mcontext;
    private int mQid;

    public AnswerAdapter(Context context, ArrayList<Answer> list, QuestionListParcel mQuestion, int mQid) {
        super(list);
        mList = list;
        this.mQuestion = mQuestion;
        mInflater = LayoutInflater.from(context);
        mcontext = context;
        this.mQid = mQid;

    }

    // 第一行为问题详情，其余为回答
    @Override
    public int getCount() {
        // The extra 1 is the question row, so 3 answers give 4 rows, and getView maps positions 1
        // to 3 onto mList indices 0 to 2.
        return mList.size() + 1;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        Bitmap bitmap = null;

        if (position==0) {
            view = mInflater.inflate(R.layout.item_question_details_content, null);
            viewHolder2 = new ViewHolder2();
            viewHolder2.mUserIconIv = (ImageView) view.findViewById(R.id.user_icon);
            viewHolder2.mUserNameTv = (TextView) view.findViewById(R.id.user_name);
            viewHolder2.mPregnancyTv = (TextView) view.findViewById(R.id.user_pregnancy);
            viewHolder2.mLocationTv = (TextView) view.findViewById(R.id.user_location);
            viewHolder2.mTimeTv = (TextView) view.findViewById(R.id.answer_time);
            viewHolder2.mQuestionTitleTv = (TextView) view.findViewById(R.id.question_title);
            viewHolder2.mQuestionDescriptionTv = (TextView) view.findViewById(R.id.question_description);
            viewHolder2.mRelativeQuestionBut = (Button) view.findViewById(R.id.relative_question_button);
            viewHolder2.mPhoto = (ImageView) view.findViewById(R.id.question_photo);
            viewHolder2.mPhoto.setDrawingCacheEnabled(true);//点击放大
            view.setTag(viewHolder2);
            viewHolder2.mUserNameTv.setText(mQuestion.getAuthor());
            viewHolder2.mPregnancyTv.setText(TimeUtil.getAgeName(mQuestion.getAge()));
            viewHolder2.mLocationTv.setText(mQuestion.getCity());
            viewHolder2.mTimeTv.setText(TimeUtil.sToDate(mQuestion.getCreattime()));
            viewHolder2.mQuestionTitleTv.setText(mQuestion.getTitle());
            FinalBitmap finalBitmap = FinalBitmap.create(mcontext);
            // The user1 drawable is passed to display as both placeholder bitmaps for the question
            // author's avatar.
            bitmap = BitmapFactory.decodeResource(mcontext.getResources(),R.drawable.user1);
            finalBitmap.display(viewHolder2.mUserIconIv,mQuestion.getAvatar(),bitmap,bitmap);
            //判断描述是否为空
            if (TextUtils.isEmpty(mQuestion.getDescription().toString().trim())){
                viewHolder2.mQuestionDescriptionTv.setVisibility(View.GONE);
            }else{
                String temptext=mQuestion.getDescription().toString().trim();
                // "&nbsp;" becomes a plain space before parsing, so the text shown keeps no raw
                // entities.
                temptext=temptext.replace("&nbsp;"," ");
                displayPhoto(temptext, viewHolder2.mPhoto,finalBitmap,viewHolder2.mQuestionDescriptionTv);
            }

            viewHolder2.mRelativeQuestionBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("qid", mQid + "");
                    bundle.putString("title", mQuestion.getTitle());
                    bundle.putBoolean("isFromAsk",false);
                    IntentUtil.redirect(mcontext, RelatedQuestionActivity.class, false, bundle);
                }
            });
            viewHolder2.mUserIconIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing or empty login token means the user is not logged in, so user
                    // pages are not opened.
                    String token = PfConfig.getInstance(mcontext).getLoginToken();
                    if (TextUtils.isEmpty(token)) {
                        ToastUtil.show(mcontext, "请先登录，才能才看用户信息");
                        SharedData.isFromExit = false;
                        IntentUtil.redirect(mcontext, LoginActivity.class, false,null);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("authorid", mQuestion.getAuthorid());
                        bundle.putString("author", mQuestion.getAuthor());
                        String uid = PfConfig.getInstance(mcontext).getLoginUid();
                        // The author's own avatar leads to HomeActivity with no bundle; only other
                        // users get the authorid and author extras.
                        if (mQuestion.getAuthorid().equals(uid)) {
                            IntentUtil.redirect(mcontext, HomeActivity.class, false, null);
                        } else {
                            IntentUtil.redirect(mcontext, OtherUser.class, false, bundle);
                        }
                    }
                }
            });


            viewHolder2.mPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getDrawingCache returns the rendered image because caching was enabled on
                    // mPhoto when row 0 was built; the cast needs the context to be an Activity.
                    Bitmap mPhothoBitmap=viewHolder2.mPhoto.getDrawingCache();
                    DialogUtil.showPicDialog((Activity)mcontext, mPhothoBitmap);
                }
            });
        } else {
            if(view == null){
                view = mInflater.inflate(R.layout.answer_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.avatar = (ImageView) view.findViewById(R.id.avatar_iv);
                viewHolder.city = (TextView) view.findViewById(R.id.city_tv);
                viewHolder.age = (TextView) view.findViewById(R.id.age_tv);

                viewHolder.content = (TextView) view.findViewById(R.id.content);
                viewHolder.author = (TextView) view.findViewById(R.id.author_tv);
                viewHolder.creattime = (TextView) view.findViewById(R.id.creattime_tv);
                viewHolder.mAdoptedImage = (ImageView) view.findViewById(R.id.img_adopted);
                viewHolder.mMainBody = (RelativeLayout) view.findViewById(R.id.main_body);
                view.setTag(viewHolder);
            }

            // Answer rows are offset by one because row 0 is the question.
            final Answer item=mList.get(position-1);
            // Adding "" turns the author id into a String for the bundle and for the equals check
            // against the login uid.
            final String authorid = item.getAuthorid()+"";
            final String author= item.getAuthor();

            FinalBitmap finalBitmap = FinalBitmap.create(mcontext);
            finalBitmap.display(viewHolder.avatar, item.getAvatar(),bitmap,bitmap);
            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String token = PfConfig.getInstance(mcontext).getLoginToken();
                    if (TextUtils.isEmpty(token)) {
                        ToastUtil.show(mcontext, "请先登录，才能才看用户信息");
                        SharedData.isFromExit = false;
                        IntentUtil.redirect(mcontext, LoginActivity.class, false,null);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("authorid", authorid);
                        bundle.putString("author", author);
                        String uid = PfConfig.getInstance(mcontext).getLoginUid();
                        if (authorid.equals(uid)) {
                            IntentUtil.redirect(mcontext, HomeActivity.class, false, null);
                        } else {
                            IntentUtil.redirect(mcontext, OtherUser.class, false, bundle);
                        }
                    }
                }
            });
            viewHolder.city.setText(TimeUtil.getCityName(item.getCity()));

            viewHolder.age.setText(TimeUtil.getAgeName(item.getAge()));

            // "&nbsp;" has no regex metacharacters, so replaceAll here acts as a plain text
            // replace.
            viewHolder.content.setText(item.getContent().replaceAll("&nbsp;", " "));
            viewHolder.author.setText(item.getAuthor());
            viewHolder.creattime.setText(TimeUtil.calculatePastTime(item.getCreatetime()));
            // A non-zero adopttime marks an adopted answer; both branches set the badge and the
            // background, so each row's look follows only its own adopttime.
            if (item.getAdopttime()!=0){
                viewHolder.mAdoptedImage.setVisibility(View.VISIBLE);
                viewHolder.mMainBody.setBackgroundResource(R.drawable.list_answer_bg_adopted);
            }else{
                viewHolder.mAdoptedImage.setVisibility(View.GONE);
                viewHolder.mMainBody.setBackgroundResource(R.drawable.list_answer_bg);
            }
        }

        return view;
    }

    class ViewHolder {
        ImageView avatar;

        TextView city;
        TextView age;
        TextView content;
        TextView author;
        ImageView mAdoptedImage;
        RelativeLayout mMainBody;

        TextView creattime;
    }

    class ViewHolder2{
        ImageView mUserIconIv;
        TextView mUserNameTv;
        TextView mPregnancyTv;
        TextView mLocationTv;
        TextView mTimeTv;
        TextView mQuestionTitleTv;
        TextView mQuestionDescriptionTv;
        Button mRelativeQuestionBut;
        ImageView mPhoto;//点击放大功能
    }

    /**
     * This splits a description holding an <img src=...> tag into the text before the tag and the
     * image path. The first of .png, .jpg, .gif, .bmp found in the tag, up to its ">", decides
     * where the path ends. Example: hi<img src="x.png"> gives the tag text <img src="x.png", so
     * the start is 9. ".png" is at 11, so the end is 11 + 4 + 1 = 16. substring(9, 16) is "x.png"
     * including its quotes, and the text shown is "hi".
     */
    public void displayPhoto(String description,ImageView iv, FinalBitmap finalBitmap,TextView des){
        // If the tag holds none of the four extensions, photopath keeps this default, and
        // stripping its first and last characters then leaves "0".
        String photopath = "000";
        if (description.contains("<img src=") && description.contains(">")) {
            // Takes everything from the first "<img src=" up to the next ">", without the ">"
            // itself.
            String tag = description.substring(description.indexOf("<img src=")).split(">")[0];

            // Extensions are tried in the order png, jpg, gif, bmp, so a tag holding both ".jpg"
            // and ".png" ends at ".png". Start 9 skips the 9 characters of "<img src=", and +4+1
            // keeps the extension and the closing quote.
            if (tag.contains(".png")) {
                photopath = tag.substring(9, tag.indexOf(".png")+4+1);
            }else if(tag.contains(".jpg")){
                photopath = tag.substring(9, tag.indexOf(".jpg")+4+1);
            }else  if (tag.contains(".gif")) {
                photopath = tag.substring(9, tag.indexOf(".gif")+4+1);
            }  else  if (tag.contains(".bmp")) {
                photopath = tag.substring(9, tag.indexOf(".bmp")+4+1);
            }

            // 去掉路径两端的引号
            String photoPath_with_prefix = photopath.substring(1, photopath.length() - 1);

            iv.setVisibility(View.VISIBLE);
            // When the lengths differ, the TextView gets everything before the first "<" in the
            // description, which may come before the img tag; when they are equal, its text is
            // left unchanged.
            if (description.length()!=photopath.length()){
                String text=description.substring(0, description.indexOf("<"));

                des.setText(text);
                finalBitmap.display(iv, photoPath_with_prefix);
            }else{
                finalBitmap.display(iv, photoPath_with_prefix);
            }


        }else{
            // With no img tag the whole description is shown as text and the image view's
            // visibility is not touched.
            des.setText(description);
        }

    }
}
