package com.brirolia.wtt.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.messages.ForumMessage;
import com.brirolia.wtt.utils.LogUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

/**
 * Rows of subforums: icon and name. The icon is the forum's android_icon URL (ForumMessage.image),
 * with its android_client_icon (ForumMessage.image_name) as a bundled placeholder when one exists.
 * A forum without a settings entry keeps image "default", shown as the bundled "icon_default".
 */
public class SubCategoryAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference, not copied, so whoever changes this list must then call
     * notifyDataSetChanged.
     */
    private List<ForumMessage> mList;

    public SubCategoryAdapter(Context c, List<ForumMessage> list) {
        mContext = c;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public ForumMessage getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        View mView = convertView;
        if (mView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = vi.inflate(R.layout.sub_category_item, parent, false);
            mHolder = new ViewHolder();
            mHolder.mImgvIcon = (ImageView) mView.findViewById(R.id.imageIcon);
            mHolder.mTVTitle = (TextView) mView.findViewById(R.id.textTitle);
            mView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) mView.getTag();
        }

        ForumMessage item = mList.get(position);
        mHolder.mTVTitle.setText(item.forumName);

        if (item.image != null && item.image.startsWith("http")) {
            RequestCreator requestCreator = Picasso.with(mContext).load(item.image);
            // 0 means no bundled drawable has that name, so Picasso loads without a placeholder.
            int placeholder = mContext.getResources().getIdentifier(item.image_name, "drawable", mContext.getPackageName());
            if (placeholder > 0)
                requestCreator.placeholder(placeholder);
            requestCreator.into(mHolder.mImgvIcon);
        } else {
            // A recycled row may still be loading the previous forum's URL.
            Picasso.with(mContext).cancelRequest(mHolder.mImgvIcon);
            try {
                // The resource name is "icon_" plus the image, e.g. "icon_default".
                Drawable drawable = mContext.getResources().getDrawable(mContext.getResources().getIdentifier("icon_" + item.image, "drawable", mContext.getPackageName()));
                if (drawable != null) {
                    mHolder.mImgvIcon.setImageDrawable(drawable);
                }
            } catch (Resources.NotFoundException e) {
                LogUtils.f("sub forum: " + item.image + " not exist");
            }
        }

        return mView;
    }

    class ViewHolder {
        ImageView mImgvIcon;
        TextView mTVTitle;
    }
}
