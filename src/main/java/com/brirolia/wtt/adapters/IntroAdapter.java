/*
 * Lists categories for selection. Each item shows the category name and an icon chosen from its
 * clientImage keyword. An item is marked selected when its forumId, as a string, is in the given
 * id list. Both lists are held by reference, and the id list is checked again on every bind.
 */
package com.brirolia.wtt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.objects.Category;

import java.util.ArrayList;

public class IntroAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Category> mCategories;
    /**
     * Holds ids as strings, so getView converts each int forumId, for example 12 to "12", before
     * calling contains.
     */
    private ArrayList<String> mCateIds;

    public IntroAdapter(Context c, ArrayList<Category> categories, ArrayList<String> cateIds) {
        mContext = c;
        mCategories = categories;
        mCateIds = cateIds;
    }

    @Override
    public int getCount() {
        // The count follows the categories only; the id list just drives the selected state.
        return mCategories.size();
    }

    @Override
    public Category getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        FrameLayout mFLItem;
        ImageView mImgvItem;
        TextView mTVItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.intro_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.mFLItem = (FrameLayout) convertView.findViewById(R.id.flItem);
            viewHolder.mImgvItem = (ImageView) convertView.findViewById(R.id.imgvItem);
            viewHolder.mTVItem = (TextView) convertView.findViewById(R.id.tvItem);

            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        Category category = mCategories.get(position);

        viewHolder.mTVItem.setText(category.name);
        // Checked on each bind, so changes to the id list appear once the view is rebound, for
        // example after notifyDataSetChanged.
        viewHolder.mFLItem.setSelected(mCateIds.contains("" + category.forumId));

        setIcon(viewHolder.mImgvItem, category);
        return convertView;
    }

    /**
     * Matches clientImage case-insensitively against fixed keywords, some of which map to
     * drawables with different names, such as Kinhnghiem to btn_cat_kinhnghiemhay. When no keyword
     * matches, the image is left as it was.
     */
    private void setIcon(ImageView imageView, Category category) {
        if (category.clientImage.equalsIgnoreCase("Docbao")) {
            imageView.setImageResource(R.drawable.btn_cat_docbao);
        } else if (category.clientImage.equalsIgnoreCase("Lamme")) {
            imageView.setImageResource(R.drawable.btn_cat_lamme);
        } else if (category.clientImage.equalsIgnoreCase("Kinhnghiem")) {
            imageView.setImageResource(R.drawable.btn_cat_kinhnghiemhay);
        } else if (category.clientImage.equalsIgnoreCase("Lamdep")) {
            imageView.setImageResource(R.drawable.btn_cat_lamdep);
        } else if (category.clientImage.equalsIgnoreCase("Tamsu")) {
            imageView.setImageResource(R.drawable.btn_cat_tamsu);
        } else if (category.clientImage.equalsIgnoreCase("Nang20")) {
            imageView.setImageResource(R.drawable.btn_cat_nang);
        } else if (category.clientImage.equalsIgnoreCase("Cuoi")) {
            imageView.setImageResource(R.drawable.btn_cat_cuoi);
        } else if (category.clientImage.equalsIgnoreCase("Suckhoe")) {
            imageView.setImageResource(R.drawable.btn_cat_suckhoe);
        } else if (category.clientImage.equalsIgnoreCase("Kinhdoanh")) {
            imageView.setImageResource(R.drawable.btn_cat_kinhdoanh);
        } else if (category.clientImage.equalsIgnoreCase("Caulacbo")){
            imageView.setImageResource(R.drawable.btn_cat_caulacbo);
        }
    }


}
