/*
 * Builds one row per PostMessage from the list it shares with DetailActivity, and turns clicks in
 * a row into actions. getView fills a new or recycled row and tags each clickable view with the
 * post the row shows. onClick reads that tag back, and for thank, quote and report it first checks
 * login, opening the activity's login dialog when the user is logged out. Each request method
 * builds a JSON body, writes the target post id and a fresh command index into the activity's
 * fields, shows the activity's loading dialog, sends through the activity and logs an analytics
 * event. Share needs no login and goes to the activity's Facebook share.
 */
package com.brirolia.wtt.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaDateTime;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.messages.PostMessage;
import com.brirolia.wtt.messages.UserMessage;
import com.brirolia.wtt.ui.detail.DetailActivity;
import com.brirolia.wtt.ui.otherprofiles.OtherProfileActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.ToastUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of a thread's posts for DetailActivity: owner, date, content in a WebView, the users who
 * thanked it, and thank, quote, report and share buttons. The requests go out through the
 * activity, which keeps the command indexes and handles the replies.
 */
public class PostAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Supplies the login dialog, loading dialog, first post id and thread, and receives the fields
     * that the request methods write for the reply handling.
     */
    private DetailActivity mActivity;
    private List<PostMessage> mList;
    /**
     * Shown only on the first post's share button.
     */
    private String mFbShareCount;
    /**
     * Every WebView the rows were built with, so DetailActivity can destroy them when it closes.
     */
    public List<WebView> webViewList;

    /**
     * The list is kept as is, not copied, so the activity's changes show after
     * notifyDataSetChanged.
     */
    public PostAdapter(DetailActivity activity, List<PostMessage> list, String fbShareCount) {
        mActivity = activity;
        mList = list;
        mFbShareCount = fbShareCount == null ? "0" : fbShareCount;
        webViewList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public PostMessage getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so a post's id changes when posts are inserted above
        // it.
        return position;
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row needs no findViewById calls.
     */
    class ViewHolder {
        LinearLayout mLLOwner;
        ImageView mImgvAvatar;
        TextView mTVUserName;
        TextView mTVDateTime;
        WebView mWVContent;
        TextView mTVThanks;
        Button mBtnThank;
        Button mBtnQuote;
        Button mBtnReport;
        Button mBtnShare;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row is inflated only when the list gives no recycled row to reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.post_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mLLOwner = (LinearLayout) convertView.findViewById(R.id.llPostOwner);
            viewHolder.mImgvAvatar = (ImageView) convertView.findViewById(R.id.imgvPostAvatar);
            viewHolder.mTVUserName = (TextView) convertView.findViewById(R.id.tvPostUserName);
            viewHolder.mTVDateTime = (TextView) convertView.findViewById(R.id.tvPostDateTime);
            viewHolder.mWVContent = (WebView) convertView.findViewById(R.id.wvPostContent);
            viewHolder.mTVThanks = (TextView) convertView.findViewById(R.id.tvPostThanks);
            viewHolder.mBtnThank = (Button) convertView.findViewById(R.id.btnPostThank);
            viewHolder.mBtnQuote = (Button) convertView.findViewById(R.id.btnPostQuote);
            viewHolder.mBtnReport = (Button) convertView.findViewById(R.id.btnPostReport);
            viewHolder.mBtnShare = (Button) convertView.findViewById(R.id.btnPostShare);
            // Added only when a row is inflated, so the list holds one WebView per row created,
            // not one per post; recycled rows keep their own.
            webViewList.add(viewHolder.mWVContent);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every field is set on each bind, since a recycled row still shows the previous post.
        PostMessage postMessage = mList.get(position);
        UserMessage owner = postMessage.owner;

        // Picasso refuses an empty path, so an owner without avatar gets the default picture.
        if (owner.userAvatar != null && !owner.userAvatar.equals("")) {
            Picasso.with(mActivity).load(owner.userAvatar).placeholder(R.drawable.ic_profile_default).into(viewHolder.mImgvAvatar);
        } else {
            viewHolder.mImgvAvatar.setImageResource(R.drawable.ic_profile_default);
        }
        viewHolder.mTVUserName.setText(owner.userName);
        viewHolder.mTVDateTime.setText(formatDateTime(postMessage.dateTime));

        // The activity's static helper loads the post's HTML into this row's WebView.
        DetailActivity.openWebView(postMessage.content, viewHolder.mWVContent);

        UserMessage[] thanks = postMessage.thanks;
        // A null or empty thanks array hides the line. Otherwise the names are joined with commas
        // after the count, so users A and B give a line that starts with "2" and ends with ": A,
        // B".
        if (thanks != null && thanks.length > 0) {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < thanks.length; i++) {
                if (i > 0) {
                    names.append(", ");
                }
                names.append(thanks[i].userName);
            }
            viewHolder.mTVThanks.setText(thanks.length + " người đã cảm ơn: " + names.toString());
            viewHolder.mTVThanks.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mTVThanks.setVisibility(View.GONE);
        }

        // The label reflects the thanks list as it is at bind time, so it changes only after the
        // post's thanks change and the row is bound again.
        viewHolder.mBtnThank.setText(isThankedByMe(postMessage) ? "Bỏ cảm ơn" : "Cảm ơn");
        // The thread's first post carries the thread's Facebook share count.
        if (isFirstPost(postMessage)) {
            viewHolder.mBtnShare.setText("Chia sẻ (" + mFbShareCount + ")");
        } else {
            viewHolder.mBtnShare.setText("Chia sẻ");
        }

        // Views are re-tagged on every bind so a recycled row acts on the post it now shows.
        viewHolder.mLLOwner.setTag(postMessage);
        viewHolder.mBtnThank.setTag(postMessage);
        viewHolder.mBtnQuote.setTag(postMessage);
        viewHolder.mBtnReport.setTag(postMessage);
        viewHolder.mBtnShare.setTag(postMessage);

        // The adapter is the single listener for all five views, and onClick tells them apart by
        // view id.
        viewHolder.mLLOwner.setOnClickListener(this);
        viewHolder.mBtnThank.setOnClickListener(this);
        viewHolder.mBtnQuote.setOnClickListener(this);
        viewHolder.mBtnReport.setOnClickListener(this);
        viewHolder.mBtnShare.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // This is the tag set in getView, which names the post the row shows now.
        PostMessage postMessage = (PostMessage) v.getTag();
        if (postMessage == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.llPostOwner:
                openOwnerProfile(postMessage.owner);
                break;
            case R.id.btnPostThank:
                // Thank, quote and report require a logged-in user; opening the profile and
                // sharing do not.
                if (AppUtils.getIsLogin(mActivity)) {
                    thank(postMessage);
                } else {
                    mActivity.showLoginDialog();
                }
                break;
            case R.id.btnPostQuote:
                if (AppUtils.getIsLogin(mActivity)) {
                    quote(postMessage);
                } else {
                    mActivity.showLoginDialog();
                }
                break;
            case R.id.btnPostReport:
                if (AppUtils.getIsLogin(mActivity)) {
                    showReportDialog(postMessage);
                } else {
                    mActivity.showLoginDialog();
                }
                break;
            case R.id.btnPostShare:
                share(postMessage);
                break;
            default:
                break;
        }
    }

    /**
     * Passes the owner's id, name and avatar URL to OtherProfileActivity as extras.
     */
    private void openOwnerProfile(UserMessage owner) {
        Intent intent = new Intent(mActivity, OtherProfileActivity.class);
        intent.putExtra(Assets.KEY_USER_ID, owner.userId);
        intent.putExtra(Assets.KEY_USER_NAME, owner.userName);
        intent.putExtra(Assets.KEY_USER_AVATAR, owner.userAvatar);
        mActivity.startActivity(intent);
    }

    /**
     * Thanks the post, or takes the thanks back when the user is already in its list. The
     * activity reads mIsThanked and mCurrentPostId when the reply comes to update the list.
     */
    private void thank(PostMessage postMessage) {
        // Decided before the request is built: "thank" is "0" to take the thanks back when the
        // user is in the list, and "1" to add it otherwise.
        boolean isThanked = isThankedByMe(postMessage);
        try {
            JSONObject jo = new JSONObject();
            jo.put("userid", AppUtils.getUserId(mActivity));
            jo.put("postid", postMessage.postId);
            jo.put("thank", isThanked ? "0" : "1");
            // These fields are set before the request goes out, so they are in place when the
            // activity handles the reply. A later request overwrites them.
            mActivity.mIsThanked = isThanked;
            mActivity.mCurrentPostId = postMessage.postId;
            mActivity.showLoadingProcess(isThanked ? "Huỷ lời cảm ơn" : "Gửi lời cảm ơn");
            // Each request gets a fresh index, which the activity keeps so it can match this
            // reply.
            mActivity.mCmdIndexThank = Command.getNextCmdIndex();
            mActivity.sendRequestToService(mActivity, Command.THANK, mActivity.mCmdIndexThank, jo);
            // The analytics event follows the same direction as the request: unthank when the post
            // was already thanked, thank otherwise.
            LanaHandler.setupEvent(mActivity, isThanked ? LanaHandler.EVENT_ID_general__post_detail_screen__unthank
                    : LanaHandler.EVENT_ID_general__post_detail_screen__thank, null);
        } catch (JSONException e) {
            // When building the body fails, nothing is sent.
            e.printStackTrace();
        }
    }

    /**
     * Asks for the quoted text of the post; the activity opens the reply screen with it.
     */
    private void quote(PostMessage postMessage) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("userid", AppUtils.getUserId(mActivity));
            // The post id goes under "postids" here, unlike the "postid" key used by thank and
            // report.
            jo.put("postids", postMessage.postId);
            mActivity.mCurrentPostId = postMessage.postId;
            mActivity.showLoadingProcess("Lấy nội dung trích dẫn");
            mActivity.mCmdIndexGetQuote = Command.getNextCmdIndex();
            mActivity.sendRequestToService(mActivity, Command.QUOTE_POST, mActivity.mCmdIndexGetQuote, jo);
            LanaHandler.setupEvent(mActivity, LanaHandler.EVENT_ID_general__post_detail_screen__quote, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showReportDialog(final PostMessage postMessage) {
        // The reason is read from this field when the send button is clicked.
        final EditText edtReason = new EditText(mActivity);
        edtReason.setHint("Lý do báo cáo");
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Báo cáo vi phạm");
        builder.setMessage("Vui lòng cho biết lý do bạn báo cáo bài viết này");
        builder.setView(edtReason);
        builder.setNegativeButton("Huỷ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // AlertDialog closes on either button. With an empty reason, the user sees the toast, the
        // dialog is gone, and report must be pressed again.
        builder.setPositiveButton("Gửi", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The text is trimmed, so a reason made only of spaces counts as empty.
                String reason = edtReason.getText().toString().trim();
                if (reason.length() == 0) {
                    ToastUtils.MoMoShortToastTopPosition(mActivity, "Vui lòng nhập lý do báo cáo");
                } else {
                    report(postMessage, reason);
                }
            }
        });
        builder.create().show();
    }

    private void report(PostMessage postMessage, String reason) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("userid", AppUtils.getUserId(mActivity));
            jo.put("postid", postMessage.postId);
            jo.put("message", reason);
            mActivity.mCurrentPostId = postMessage.postId;
            mActivity.showLoadingProcess("Gửi báo cáo vi phạm");
            mActivity.mCmdIndexReport = Command.getNextCmdIndex();
            mActivity.sendRequestToService(mActivity, Command.REPORT, mActivity.mCmdIndexReport, jo);
            LanaHandler.setupEvent(mActivity, LanaHandler.EVENT_ID_general__post_detail_screen__report, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the thread's link from its first post and the post's own link from the others.
     */
    private void share(PostMessage postMessage) {
        String link;
        // Both prefixes are format strings that take a single id: the thread id for the first post
        // and the post's own id for every other post.
        if (isFirstPost(postMessage)) {
            link = String.format(DetailActivity.PREFIX_LINK, mActivity.mThreadMessage.threadId);
        } else {
            link = String.format(DetailActivity.PREFIX_POST_LINK, postMessage.postId);
        }
        // Html.fromHtml drops the markup, so the shared text is the post's plain text, trimmed.
        String content = Html.fromHtml(postMessage.content).toString().trim();
        LanaHandler.setupEvent(mActivity, LanaHandler.EVENT_ID_general__post_detail_screen__share_post, null);
        // Every post shares under the thread's title.
        mActivity.shareFb(mActivity.mThreadMessage.title, content, link);
    }

    private boolean isFirstPost(PostMessage postMessage) {
        // A post with no id is never treated as the first post.
        return postMessage.postId != null && postMessage.postId.equals(mActivity.mFristPostId);
    }

    private boolean isThankedByMe(PostMessage postMessage) {
        // A logged-out user or a missing thanks list counts as not thanked.
        if (!AppUtils.getIsLogin(mActivity) || postMessage.thanks == null) {
            return false;
        }
        String userId = AppUtils.getUserId(mActivity);
        for (int i = 0; i < postMessage.thanks.length; i++) {
            // Null entries are skipped, and the first entry whose user id matches ends the search.
            if (postMessage.thanks[i] != null && userId.equals(postMessage.thanks[i].userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The post's datetime is Unix seconds; anything else is shown as it came.
     */
    private String formatDateTime(String dateTime) {
        try {
            // For example, "1500000000" is parsed and handed to LanaDateTime, while "abc" throws
            // NumberFormatException and comes back unchanged.
            return LanaDateTime.getFormatDateTime(Long.parseLong(dateTime));
        } catch (NumberFormatException e) {
            return dateTime;
        }
    }
}
