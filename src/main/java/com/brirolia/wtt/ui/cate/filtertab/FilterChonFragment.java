package com.brirolia.wtt.ui.cate.filtertab;

import com.brirolia.wtt.ui.cate.SubFilterActivity;
import com.brirolia.wtt.utils.Command;

/**
 * The "Chọn" tab: FilterHotFragment's paged list, requested as command 1035 and opened as tab 3.
 */
public class FilterChonFragment extends FilterHotFragment {

	public FilterChonFragment() {
		mCmdType = Command.SELECTED_THREAD;
		mTab = SubFilterActivity.SELECT_CHON_TAB;
	}
}
