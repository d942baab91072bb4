/*
 * Lists page choices as single-line text rows and highlights the row whose position equals the
 * page number given at construction. Each PageItem pairs the shown text with an int value that
 * getView never reads, so the highlight depends on position alone.
 */
package com.brirolia.wtt.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirolia.webtretho.R;

import java.util.ArrayList;

public class PageItemAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<PageItem> mList;
    /**
     * Zero-based position of the row to highlight, fixed at construction.
     */
    private int mPageNumber;

    public PageItemAdapter(Context c, ArrayList<PageItem> list, int pageNumber){
        mContext = c;
        this.mList = list;
        this.mPageNumber = pageNumber;
    }
    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public PageItem getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View vi=convertView;

        ViewHolder viewHolder = null;
        if(convertView==null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every row uses simple_list_item, which must hold a TextView with the platform id
            // text1.
            vi = inflater.inflate(R.layout.simple_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.mTVTitle = (TextView) vi.findViewById(android.R.id.text1);

            vi.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) vi.getTag();
        }

        PageItem pageItem = mList.get(i);
        viewHolder.mTVTitle.setText(pageItem.text);
        // For example, with pageNumber 2 the third row turns bold and green while the other rows
        // stay plain black. Both branches set typeface and colour because a recycled row may still
        // carry the highlight from an earlier position.
        if (i == mPageNumber){
            viewHolder.mTVTitle.setTypeface(Typeface.DEFAULT_BOLD);
            viewHolder.mTVTitle.setTextColor(mContext.getResources().getColor(R.color.green_color));
        } else{
            viewHolder.mTVTitle.setTypeface(Typeface.DEFAULT);
            viewHolder.mTVTitle.setTextColor(mContext.getResources().getColor(android.R.color.black));
        }

        return vi;
    }

    class ViewHolder{
        TextView mTVTitle;
    }

    /**
     * One page entry: text is what the row shows, and value is not read by this adapter.
     */
    public static class PageItem {
        public String text;
        public int value;

        public PageItem(String text, int value){
            this.text = text;
            this.value = value;
        }
    }
}
