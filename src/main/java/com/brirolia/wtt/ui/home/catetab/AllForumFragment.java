/*
 * Shows the top-level forum list as an expandable list whose groups carry banner images, fetched
 * with a GET_FORUMS request for the root forum id "0". Data comes from a cached JSON string under
 * "forum_0" or from a matching service reply, goes through displayData into the items and mImages
 * lists, and the adapter, which holds those same lists, redraws on notifyDataSetChanged. Cached
 * data is shown first, and the reply then replaces both the cache and the shown list. Tapping a
 * group or child opens a web page when the forum has a link, and otherwise the sub-category
 * screen; group taps also log an analytics event.
 */
package com.brirolia.wtt.ui.home.catetab;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.components.AnimatedExpandableListView;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.messages.ForumMessage;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.cate.SubCategoryActivity;
import com.brirolia.wtt.ui.others.WebViewActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.PrefsUltis;
import com.brirolia.wtt.utils.ToastUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllForumFragment extends BaseFragment {

    /**
     * Holds the same items and mImages list objects, so edits made to them here appear after
     * notifyDataSetChanged.
     */
    private ForumAdapter adapter;
    /**
     * Group rows, one per forum whose can_view is true; mImages holds the placeholder drawable for
     * each at the same index.
     */
    List<ForumMessage> items;

    private AnimatedExpandableListView listView;
    /**
     * Forum whose children are requested; set once in onCreateView to the root with id "0".
     */
    private ForumMessage mForumMessage;
    /**
     * Index of the last GET_FORUMS request sent; replies carrying any other index are ignored.
     */
    private long mCmdIndex;
    private List<Integer> mImages;
    /**
     * Cache key prefix; the root list is stored under "forum_0".
     */
    public static final String FORUM_ID_PREFIX = "forum_";

    @Override
    protected void onMessageFromTransporter(int cmdType, long cmdIndex, int status, String message, String result) {
        super.onMessageFromTransporter(cmdType, cmdIndex, status, message, result);

        // Both type and index must match, so replies to other commands, or to an earlier request
        // from this fragment, are dropped.
        if (cmdType == Command.GET_FORUMS && cmdIndex == mCmdIndex) {
            if (status == LanaMessage.STATUS_OK) {
                // The reply text "null" means there is nothing to show; then nothing is cached and
                // the list already on screen stays as it was.
                if (!result.equals("null")) {
                    // The raw reply is cached before it is displayed, so the next onCreateView
                    // shows it at once through loadCacheData.
                    PrefsUltis.saveToPrefs(getActivity(), FORUM_ID_PREFIX + mForumMessage.forumId, result);
                    displayData(result);
                } else {
                    ToastUtils.MoMoShortToastTopPosition(getActivity(), "Không có thư mục con nào");
                }
            } else {
                // A failed request is only logged; any cached data already displayed stays on
                // screen.
                LogUtils.f(message);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_all_forum, container, false);

        // Created fresh each time the view is created and handed to the adapter, which keeps these
        // references.
        items = new ArrayList<ForumMessage>();
        mImages = new ArrayList<>();
        adapter = new ForumAdapter(getActivity());
        adapter.setData(items, mImages);

        listView = (AnimatedExpandableListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // Removes the default expand arrow from group rows.
        listView.setGroupIndicator(null);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // displayData gives every forum it adds an empty child list, so for those groups
                // this branch is taken. The method returns true in every case, so a tap never
                // expands the group.
                if (items.get(groupPosition) == null
                        || items.get(groupPosition).chilForumMessages == null
                        || items.get(groupPosition).chilForumMessages.size() <= 0) {

                    // The root message stays, so a 1010 reply still pending is cached and shown as
                    // the root list.
                    ForumMessage forumMessage = items.get(groupPosition);

                    // Check link
                    if (!forumMessage.link.equals("")) {
                        // A non-empty link opens in the in-app web view, with the forum name as
                        // the title, instead of the sub-category screen.
                        Intent intent = new Intent(AllForumFragment.this.getActivity(), WebViewActivity.class);
                        intent.putExtra(Assets.KEY_TITLE, forumMessage.forumName);
                        intent.putExtra(Assets.KEY_URL, forumMessage.link);
                        AllForumFragment.this.startActivity(intent);
                    } else {
                        Intent intent = new Intent(AllForumFragment.this.getActivity(), SubCategoryActivity.class);
                        intent.putExtra(Assets.KEY_FORUM_MESSAGE, forumMessage);
                        AllForumFragment.this.startActivity(intent);
                    }

                    // Analytics event carrying the tapped forum's name. A JSON error only skips
                    // the event, because the screen has already been started.
                    try {
                        JSONObject data = new JSONObject();
                        data.put(LanaHandler.KEY_PARAMETER, forumMessage.forumName);
                        LanaHandler.setupEvent(getActivity(), LanaHandler.EVENT_ID_forum__list_of_sub_forums_screen__view_sub_forum, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }
        });

        // Keeps at most one group open: expanding a new group collapses the one that was expanded
        // before it.
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // -1 means that no group has been expanded yet.
            int previousGroup = -1;

            @Override
            public void onGroupExpand(final int groupPosition) {
                if (groupPosition != previousGroup) {
                    listView.collapseGroup(previousGroup);
                }
                previousGroup = groupPosition;
                // Posted so that the scroll runs after the list has laid out the newly expanded
                // group.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPosition(groupPosition);
                        // getChildAt counts only the visible rows, so it returns null when the row
                        // is off screen; the rectangle request is then skipped.
                        if (listView.getChildAt(groupPosition) != null)
                            listView.requestChildRectangleOnScreen(listView.getChildAt(groupPosition), new Rect(0, 0, listView.getChildAt(groupPosition).getRight(), listView.getChildAt(groupPosition).getHeight()), false);
                    }
                });

            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // The link check uses the group's link, so in a group with a link every child tap
                // opens that same page.
                ForumMessage forumMessage = items.get(groupPosition);
                // Check link
                if (!forumMessage.link.equals("")) {
                    Intent intent = new Intent(AllForumFragment.this.getActivity(), WebViewActivity.class);
                    intent.putExtra(Assets.KEY_TITLE, forumMessage.forumName);
                    intent.putExtra(Assets.KEY_URL, forumMessage.link);
                    AllForumFragment.this.startActivity(intent);

                } else {
                    Intent intent = new Intent(AllForumFragment.this.getActivity(), SubCategoryActivity.class);
                    // With no link, the tapped child's own forum is passed on, not the group's
                    // forum.
                    intent.putExtra(Assets.KEY_FORUM_MESSAGE, forumMessage.chilForumMessages.get(childPosition));
                    AllForumFragment.this.startActivity(intent);

                }
                // Returning false leaves the list to continue with its default child-click
                // handling.
                return false;
            }
        });

        // Root forum with id "0". displayData fills the list and picks the "ff_default" image only
        // when this id is "0".
        mForumMessage = new ForumMessage("0", "", false, "", "", 0, false, "", "");
        // Runs after the adapter and listeners are set up, because cached data may be displayed
        // synchronously inside it.
        getCateById();
        return view;
    }

    private void getCateById() {
        // The cached result is displayed before the request goes out, so the list appears without
        // waiting for the network.
        loadCacheData(mForumMessage.forumId);
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("userid", AppUtils.getUserId(getActivity()));
            jsonObject.put("forumid", mForumMessage.forumId);

            // Do not return descriptions
            jsonObject.put("return_description", 0);

            // Send request
            mCmdIndex = Command.getNextCmdIndex();
            ((BaseActivity) getActivity()).sendRequestToService(getActivity(), Command.GET_FORUMS, mCmdIndex, jsonObject);
        } catch (JSONException e) {
            // If building the body fails, no request is sent and mCmdIndex keeps its previous
            // value.
            e.printStackTrace();
        }
    }

    /**
     * Shows the stored reply for forumId if there is one; a missing or empty entry leaves the list
     * untouched.
     */
    public void loadCacheData(String forumId) {
        String result = PrefsUltis.loadFromPrefs(getActivity(), FORUM_ID_PREFIX + forumId, "");
        if (result != null && !result.equals("")) {
            displayData(result);
        }
    }

    /**
     * Parses a JSON array of forums, keeps those with can_view true, and replaces items and
     * mImages with them. Images come from the app-settings forum map when it has an entry for the
     * forum id, and otherwise from the defaults below. A malformed string throws before anything
     * is cleared, so the old list stays and the adapter is not notified. An empty array clears the
     * list.
     */
    private void displayData(String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);
            List<ForumMessage> forumMessageList = new ArrayList<>();
            if (jsonArray.length() > 0) {
                // Load forum settings from app settings
                String forumData = PrefsUltis.loadFromPrefs(getActivity(), Assets.KEY_APP_SETTINGS_FORUMS, "");

                // Stays null when no app settings are saved, in which case the image override
                // below is skipped.
                JSONObject jsonData = null;
                if (forumData != null && !forumData.equals("")) {
                    jsonData = new JSONObject(forumData);
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject forum = jsonArray.getJSONObject(i);

                    String forum_name = forum.optString("forum_name", "");
                    String forum_id = forum.optString("forum_id", "");
                    boolean can_post = forum.optBoolean("can_post", false);
                    // Fallback image name: "default", or "ff_default" for the root list.
                    String image = "default";
                    if (mForumMessage.forumId.equals("0"))
                        image = "ff_default";
                    String image_name = "";
                    String description = "";
                    int prefixRequired = forum.optInt("prefixrequired", 0);
                    boolean canView = forum.optBoolean("can_view", false);
                    String link = forum.optString("link", "");

                    // Overwrite default image
                    if (jsonData != null) {
                        JSONObject jsonItem;
                        try {
                            // getJSONObject throws when the forum id has no entry; the exception
                            // is caught below and the default image is kept.
                            jsonItem = jsonData.getJSONObject(forum_id);
                            if (jsonItem != null) {
                                // If the key is present but has no "android_full", image becomes
                                // "". getGroupView then shows only the placeholder.
                                image = jsonItem.optString("android_full", "");
                                image_name = jsonItem.optString("android_client_full", "");
                            }
                        } catch (JSONException e) {
                            // Missing settings for one forum are only logged; the loop goes on and
                            // that forum keeps the default images.
                            LogUtils.f("ForumId : " + forum_id + " not exist");
                        }
                    }

                    // Forums whose can_view is false or absent are dropped, so items can be
                    // shorter than the array. For example, three entries where one has can_view
                    // false give two groups.
                    if (canView) {
                        ForumMessage forumMessage = new ForumMessage(forum_id, forum_name, can_post, image, description, prefixRequired, canView, link, image_name);
                        // Empty child list, which is why group taps lead to navigation rather than
                        // expansion.
                        forumMessage.chilForumMessages = new ArrayList<>();
                        forumMessageList.add(forumMessage);
                    }
                }
            }

            // Display UI
            if (mForumMessage.forumId.equals("0")) {
                // Cleared and refilled in place rather than replaced, because the adapter holds
                // these same list objects.
                items.clear();
                items.addAll(forumMessageList);

                // Create images
                mImages.clear();
                // Rebuilt in the same order as items, so mImages.get(i) stays the placeholder for
                // items.get(i); getGroupView indexes both by group position.
                for (int i = 0; i < items.size(); i++) {
                    mImages.add(getImageDefault(items.get(i).image_name));
                }
            }
            // Called even when forumId is not "0", but in that case the lists have not changed.
            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expandable adapter over the fragment's forum list. Group rows show the forum name in upper
     * case over a banner loaded with Picasso; child rows show the name, an optional description
     * and an icon drawable looked up by name.
     */
    private class ForumAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

        private List<ForumMessage> items;
        private List<Integer> images;

        private LayoutInflater inflater;
        private Context context;

        public ForumAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Stores the references, not copies; the two lists must stay the same length.
         */
        public void setData(List<ForumMessage> items, List<Integer> images) {
            this.items = items;
            this.images = images;
        }

        @Override
        public ForumMessage getChild(int groupPosition, int childPosition) {
            // Relies on the group having a non-null child list, which displayData sets for every
            // forum it adds.
            return items.get(groupPosition).chilForumMessages.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The position serves as the id here, and the group position does the same for groups
            // below.
            return childPosition;
        }

        @Override
        public View getRealChildView(int groupPosition, final int childPosition, boolean isLastChild,

                                     View convertView, ViewGroup parent) {
            ChildHolder holder;
            // View-holder pattern: a recycled row reuses the views that were looked up when it was
            // first inflated.
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.list_item, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.imageIcon);
                holder.title = (TextView) convertView.findViewById(R.id.textTitle);
                holder.hint = (TextView) convertView.findViewById(R.id.textHint);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }

            ForumMessage item = getChild(groupPosition, childPosition);


            holder.title.setText(item.forumName);
            // The description line is hidden when it is null or empty, so rows without one take
            // less height.
            if (item.description != null && !item.description.equals("")) {
                holder.hint.setText(item.description);
                holder.hint.setVisibility(View.VISIBLE);
            } else {
                holder.hint.setVisibility(View.GONE);
            }
            try {
                // The icon is found by name, "icon_" plus the image field; for example, image
                // "default" looks up drawable icon_default. getIdentifier returns 0 for an unknown
                // name, getDrawable then throws NotFoundException, and the row keeps whatever icon
                // it showed before.
                Drawable drawable = getResources().getDrawable(getResources().getIdentifier("icon_" + item.image, "drawable", context.getPackageName()));
                if (drawable != null) {
                    holder.icon.setImageDrawable(drawable);
                }
            } catch (Resources.NotFoundException e) {
                LogUtils.f("child: " + item.image + " not exist");
            }

            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            return items.get(groupPosition).chilForumMessages.size();
        }

        @Override
        public ForumMessage getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView;
            GroupHolder holder;

            if (view == null) {
                holder = new GroupHolder();
                view = inflater.inflate(R.layout.group_item, parent, false);

                holder.background = (ImageView) view.findViewById(R.id.imgvBackground);
                holder.title = (TextView) view.findViewById(R.id.textTitle);
                view.setTag(holder);
            } else {
                holder = (GroupHolder) view.getTag();
            }

            ForumMessage item = getGroup(groupPosition);

            if (item != null) {
                if (item.forumName != null) {
                    holder.title.setText(item.forumName.toUpperCase());
                }

                // Load image
                if (item.image != null && !item.image.equals("")) {
                    // Placeholder from getImageDefault. It is 0 when image_name matched none of
                    // the known names, and then the URL loads with no placeholder.
                    int image = images.get(groupPosition);
                    // item.image holds the android_full value from the app settings, loaded as a
                    // URI. The fallback names "default" and "ff_default" also reach this branch,
                    // because they are not empty.
                    RequestCreator requestCreator = Picasso.with(context).load(item.image);
                    if (image > 0)
                        requestCreator.placeholder(image);
                    requestCreator.into(holder.background);
                } else {
                    // Cancels any load still pending from this recycled view's previous group, so
                    // that it cannot overwrite the local image.
                    Picasso.with(context).cancelRequest(holder.background);
                    holder.background.setImageResource(images.get(groupPosition));
                }

            }

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Child-row views cached in the row's tag.
     */
    private static class ChildHolder {
        TextView title;
        TextView hint;
        ImageView icon;
    }

    /**
     * Group-row views cached in the row's tag.
     */
    private static class GroupHolder {
        TextView title;
        ImageView background;
    }

    /**
     * Maps an image name from the app settings to a bundled banner placeholder; any other name,
     * including "", returns 0.
     */
    public int getImageDefault(String imageName) {
        int image = 0;
        switch (imageName) {
            case "ff_tamsu":
                image = R.drawable.ff_tamsu;
                break;
            case "ff_hoibantron":
                image = R.drawable.ff_hoibantron;
                break;
            case "ff_nang":
                image = R.drawable.ff_nang;
                break;
            case "ff_lamme":
                image = R.drawable.ff_lamme;
                break;
            case "ff_caulacbo":
                image = R.drawable.ff_caulacbo;
                break;
            case "ff_cuoi":
                image = R.drawable.ff_cuoi;
                break;
            case "ff_kinhdoanh":
                image = R.drawable.ff_kinhdoanh;
                break;
            case "ff_lamdep":
                image = R.drawable.ff_lamdep;
                break;
            case "ff_ngoinhawtt":
                image = R.drawable.ff_ngoinhawtt;
                break;
            case "ff_kinhnghiem":
                image = R.drawable.ff_kinhnghiem;
                break;
            case "ff_muasam":
                image = R.drawable.ff_muasam;
                break;
            case "ff_suckhoe":
                image = R.drawable.ff_suckhoe;
                break;
            case "ff_vanhoa":
                image = R.drawable.ff_vanhoa;
                break;
        }
        return image;
    }
}
