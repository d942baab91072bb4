/*
 * Binds ThreadMessage items to forum_home_item rows: an image, title, summary, author, counts, a
 * coloured category name, a read or new marker, and four share buttons. The adapter is also the
 * click listener for every share button. Each button carries its row's thread in its tag. onClick
 * builds the thread link from that thread, runs the matching share action and logs an analytics
 * event through LanaHandler. Category colours come from a list parsed once in the constructor.
 */
package com.brirolia.wtt.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.objects.Category;
import com.brirolia.wtt.ui.detail.DetailActivity;
import com.brirolia.wtt.utils.FacebookHandler;
import com.brirolia.wtt.utils.ShareUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Kept as an Activity because it is handed to ShareUtils and FacebookHandler for sharing.
     */
    private Activity mContext;
    private ArrayList<ThreadMessage> mList;
    private ArrayList<Category> categories;

    public HomeAdapter(Activity c, ArrayList<ThreadMessage> list) {
        mContext = c;
        mList = list;
        categories = Category.parse(mContext);
    }

    /**
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public ThreadMessage getItem(int position) {
        return mList.get(position);
    }

    /**
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        LinearLayout mLLWrapper;
        ImageView mImgvNew;
        ImageView mImgvAvatar;
        TextView mTVTitle;
        TextView mTVContent;
        TextView mTVUsername;
        TextView mTVCategoryName;
        TextView mTVViewCount;
        TextView mTVCommentCount;
        View vLine;

        public Button mBtnGetlink;
        public Button mBtnEmail;
        public Button mBtnSms;
        public Button mBtnFbShare;
        public TextView mTVTotalShare;

    }

    /**
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root's layout_* attributes from the XML are not
            // resolved against the list.
            convertView = vi.inflate(R.layout.forum_home_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mLLWrapper = (LinearLayout) convertView.findViewById(R.id.ll_root);
            viewHolder.mImgvNew = (ImageView) convertView.findViewById(R.id.imgvIndicator);
            viewHolder.mImgvAvatar = (ImageView) convertView.findViewById(R.id.imgvAvatar);
            viewHolder.mTVCategoryName = (TextView) convertView.findViewById(R.id.tvRead);
            viewHolder.mTVViewCount = (TextView) convertView.findViewById(R.id.tvViewCount);
            viewHolder.mTVCommentCount = (TextView) convertView.findViewById(R.id.tvCommentCount);
            viewHolder.mTVTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            viewHolder.mTVContent = (TextView) convertView.findViewById(R.id.tvContent);
            viewHolder.mTVUsername = (TextView) convertView.findViewById(R.id.tvUserName);
            viewHolder.mBtnFbShare = (Button) convertView.findViewById(R.id.btnFBShare);
            viewHolder.mBtnEmail = (Button) convertView.findViewById(R.id.btnEmailShare);
            viewHolder.mBtnSms = (Button) convertView.findViewById(R.id.btnSMSShare);
            viewHolder.mBtnGetlink = (Button) convertView.findViewById(R.id.btnGetLinkShare);
            viewHolder.mTVTotalShare = (TextView) convertView.findViewById(R.id.tvTotalFbShare);

            viewHolder.vLine = convertView.findViewById(R.id.vLine);

            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        final ThreadMessage threadMessage = mList.get(position);
        // The thumbnail is preferred, and the full image is the fallback when the thumbnail is
        // null or empty. If both are missing, the image view is hidden.
        String imageUrl = threadMessage.thumbImageUrl;
        if (imageUrl == null || imageUrl.equals("")) {
            imageUrl = threadMessage.imageUrl;
        }
        if (imageUrl != null && !imageUrl.equals("")) {
            viewHolder.mImgvAvatar.setVisibility(View.VISIBLE);
            // CENTER keeps the placeholder unscaled while loading. The callback switches to
            // CENTER_CROP once the real image arrives, and hides the view if the load fails.
            viewHolder.mImgvAvatar.setScaleType(ImageView.ScaleType.CENTER);

            // A final copy so the anonymous callback can reach this row's views.
            final ViewHolder holder = viewHolder;
            Picasso.with(mContext).load(imageUrl).placeholder(R.drawable.ic_placeholder).into(viewHolder.mImgvAvatar, new Callback() {

                @Override
                public void onSuccess() {
                    holder.mImgvAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                @Override
                public void onError() {
                    holder.mImgvAvatar.setVisibility(View.GONE);
                }
            });
        } else {
            viewHolder.mImgvAvatar.setVisibility(View.GONE);
        }

        // The tags are rewritten on every bind, so a recycled row's buttons always point at the
        // thread now shown in that row.
        viewHolder.mBtnFbShare.setTag(threadMessage);
        viewHolder.mBtnEmail.setTag(threadMessage);
        viewHolder.mBtnSms.setTag(threadMessage);
        viewHolder.mBtnGetlink.setTag(threadMessage);

        // One listener serves all four buttons; onClick tells them apart by view id.
        viewHolder.mBtnFbShare.setOnClickListener(this);
        viewHolder.mBtnEmail.setOnClickListener(this);
        viewHolder.mBtnSms.setOnClickListener(this);
        viewHolder.mBtnGetlink.setOnClickListener(this);

        viewHolder.mTVViewCount.setText(threadMessage.viewsCount);
        viewHolder.mTVCommentCount.setText(threadMessage.commentCount);
        viewHolder.mTVTitle.setText(threadMessage.title);
        viewHolder.mTVContent.setText(threadMessage.shortDes);
        viewHolder.mTVCategoryName.setText(threadMessage.categoryName.toUpperCase());
        setCategoryColor(viewHolder.mTVCategoryName, threadMessage.categoryId);

        viewHolder.mTVUsername.setText(threadMessage.userName);
        // The share count is followed by a label on a second line.
        viewHolder.mTVTotalShare.setText(threadMessage.fbShareCount + "\nchia sẻ");

        // Read rows are selected, get a white divider and never show the new marker. Unread rows
        // get a gray divider and show the marker only when level is below 2 and isHide is false.
        // Example: an unread row at level 1 that is not hidden shows it, while level 2 hides it.
        viewHolder.mLLWrapper.setSelected(threadMessage.isRead);
        if (threadMessage.isRead) {
            viewHolder.vLine.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            viewHolder.mImgvNew.setVisibility(View.GONE);
        } else {
            viewHolder.vLine.setBackgroundColor(mContext.getResources().getColor(android.R.color.darker_gray));
            if (threadMessage.level >= 2) {
                viewHolder.mImgvNew.setVisibility(View.GONE);
            } else if (threadMessage.isHide) {
                viewHolder.mImgvNew.setVisibility(View.GONE);
            } else {
                viewHolder.mImgvNew.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Created before the try, so the event below is sent even when the tag is null or the id
        // matches no case; in that case the payload is an empty JSON object.
        JSONObject data = new JSONObject();

        try {

            ThreadMessage threadMessage = (ThreadMessage) v.getTag();
            if (threadMessage != null) {
                // The thread id is formatted into DetailActivity.PREFIX_LINK, and every share
                // route uses that link.
                String link = String.format(DetailActivity.PREFIX_LINK, threadMessage.threadId);
                switch (v.getId()) {
                    case R.id.btnFBShare:
                        shareFb(threadMessage.title, threadMessage.shortDes, link);
                        data.put(LanaHandler.KEY_PARAMETER, "Facebook");
                        break;
                    case R.id.btnEmailShare:
                        ShareUtils.shareMail(mContext, threadMessage.title, link);
                        data.put(LanaHandler.KEY_PARAMETER, "Email");
                        break;
                    case R.id.btnSMSShare:
                        ShareUtils.shareSms(mContext, link);
                        data.put(LanaHandler.KEY_PARAMETER, "SMS");
                        break;
                    case R.id.btnGetLinkShare:
                        ShareUtils.copyTextUrl(mContext, link);
                        data.put(LanaHandler.KEY_PARAMETER, "Link");
                        break;
                    default:
                        break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logged after every click, whatever the share outcome, with the channel name as the
        // parameter when one was set.
        LanaHandler.setupEvent(mContext, LanaHandler.EVENT_ID_home__list_of_posts__share_post, data);

    }

    /**
     * Same first-match lookup by parsed forumId as in FilterAdapter, but it colours the text.
     * Parse failures, a missing match or a bad colour string are caught or skipped, leaving the
     * current text colour.
     */
    public void setCategoryColor(TextView textView, String cateId) {
        String color = null;
        try {
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).forumId == Integer.parseInt(cateId)) {
                    color = categories.get(i).color;
                    break;
                }
            }
            if (color != null) {
                textView.setTextColor(Color.parseColor(color));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new FacebookHandler for each share and reports success, error or cancel with a
     * toast. The error and cancel toasts use the application context.
     */
    public void shareFb(final String title, final String content, final String link) {
        FacebookHandler facebookHandler = new FacebookHandler(mContext);
        facebookHandler.shareOnlyContent(title, content, link, new FacebookHandler.IShareDone() {

            @Override
            public void onSuccess(String postId) {
                Toast.makeText(mContext, "Chia sẻ bài viết thành công", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(mContext.getApplicationContext(), "Lỗi chia sẻ bài viết", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(mContext.getApplicationContext(), "Huỷ chia sẻ bài viết", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
