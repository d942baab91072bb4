package com.brirolia.wtt.ui.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.adapters.PageItemAdapter;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.utils.Assets;

import java.util.ArrayList;

/**
 * Lists the pages of a thread, "Trang 1" to "Trang N". KEY_PAGE_NUMBER is the page DetailActivity
 * shows, counted from 1 (0 before any page has loaded), and KEY_TOTAL_PAGES the number of pages.
 * A tap returns RESULT_OK with KEY_SELECT_PAGE, counted from 1.
 */
public class SelectPageActivity extends BackBaseActivity implements AdapterView.OnItemClickListener {

    private ArrayList<PageItemAdapter.PageItem> mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCaptionTitle("Chọn trang");
        setContentView(R.layout.activity_select_page);

        int pageNumber = getIntent().getIntExtra(Assets.KEY_PAGE_NUMBER, 0);
        int totalPages = getIntent().getIntExtra(Assets.KEY_TOTAL_PAGES, 0);

        mList = new ArrayList<>();
        for (int i = 1; i <= totalPages; i++) {
            mList.add(new PageItemAdapter.PageItem("Trang " + i, i));
        }

        // The adapter highlights the row at this position, so the 1-based page becomes a row
        // index. With no page loaded yet (0) no row is highlighted.
        PageItemAdapter adapter = new PageItemAdapter(this, mList, pageNumber - 1);
        ListView lvPages = (ListView) findViewById(R.id.lvPages);
        lvPages.setAdapter(adapter);
        lvPages.setOnItemClickListener(this);
        if (pageNumber > 1) {
            lvPages.setSelection(pageNumber - 1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PageItemAdapter.PageItem pageItem = mList.get(position);
        Intent returnIntent = new Intent();
        returnIntent.putExtra(Assets.KEY_SELECT_PAGE, pageItem.value);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
