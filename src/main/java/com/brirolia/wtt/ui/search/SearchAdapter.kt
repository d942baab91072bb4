/*
 * Shows search hits in a RecyclerView, with an optional loading row at the end. Hits are kept in
 * one list: add and addAll append and notify each insertion, and clear drops the footer and then
 * removes each hit from the front. The footer is only a flag, not a list entry. getItemCount adds
 * one row while it is set, and getItemViewType maps the position just past the last hit to the
 * loading type. Bound hit rows render the highlighted title and text as HTML, format the post time
 * and report taps through OnClickItem.
 */
package com.brirolia.wtt.ui.search

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brirolia.webtretho.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SearchAdapter(private val mContext: Context?, private var onClickItem: OnClickItem) :
  RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private val ITEM = 0
  private val LOADING = 1
  private val HISTORY = 1
  private var isLoadingAdded = false

  private var mHistoryList = mutableListOf<String>()
  private var mList = mutableListOf<SearchResponse.Hit>()

  /**
   * Hits plus one row for the loading footer; for example, 10 hits with the footer shown gives 11
   * rows.
   */
  override fun getItemCount() = mList.size + if (isLoadingAdded) 1 else 0


  override fun getItemViewType(position: Int): Int {
    // Only position mList.size, one past the last hit, is the footer, and only while the flag is
    // set.
    return if (position == mList.size && isLoadingAdded) LOADING else ITEM
  }

  override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
    val inflater = LayoutInflater.from(mContext)
    return when (viewType) {
      LOADING -> {
        val view = inflater.inflate(R.layout.progressbar_item, parent, false)
        LoadingVH(view)
      }
      else -> {
        val view = inflater.inflate(R.layout.item_search, parent, false)
        ViewHolder(view)
      }
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
    // Loading rows show fixed content, so only hit rows are bound.
    when (getItemViewType(position)) {
      ITEM -> {
        val hit = mList[position]
        (holder as ViewHolder).bind(hit)
      }
    }


  }

  fun addAllHistory(keywords: List<String>) {
    // Each keyword is appended and announced at its index in the history list.
    for (keyword in keywords) {
      mHistoryList.add(keyword)
      notifyItemInserted(mHistoryList.size - 1)
    }
  }

  fun clearHistory() {
    mHistoryList.clear()
    notifyDataSetChanged()
  }

  fun add(hit: SearchResponse.Hit) {
    mList.add(hit)
    notifyItemInserted(mList.size - 1)
  }

  fun addAll(hits: List<SearchResponse.Hit>){
    for (hit in hits) {
      add(hit)
    }
  }

  private fun remove(hit: SearchResponse.Hit?) {
    val position = mList.indexOf(hit)
    if (position > -1) {
      mList.removeAt(position)
      notifyItemRemoved(position)
    }
  }

  /**
   * Removing the footer first makes itemCount equal the hit count, so the loop takes the front hit
   * until none remain, with one removal notice per hit.
   */
  fun clear() {
    removeLoadingFooter()
    while (itemCount > 0) {
      remove(getItem(0))
    }
  }

  fun isEmpty(): Boolean {
    return itemCount == 0
  }

  fun addLoadingFooter() {
    // The check keeps the footer from being inserted twice; it sits at mList.size, the slot after
    // the last hit.
    if (!isLoadingAdded) {
      isLoadingAdded = true
      notifyItemInserted(mList.size)
    }
  }

  fun removeLoadingFooter() {
    if (isLoadingAdded) {
      // The flag is cleared before notifying, so the count the RecyclerView reads already excludes
      // the footer.
      isLoadingAdded = false
      notifyItemRemoved(mList.size)
    }
  }

  fun getItem(position: Int): SearchResponse.Hit? {
    return mList[position]
  }

  inner class LoadingVH(itemView: View) : RecyclerView.ViewHolder(itemView)
  inner class HistoryVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(keyword: String) {
      itemView.findViewById<TextView>(R.id.tvKeywordHistory).text = keyword
      itemView.setOnClickListener {
        onClickItem.onClickHistory(keyword)
      }
    }
  }

  inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    fun bind(hit: SearchResponse.Hit) {
      val post = hit._source
      // Prefer the search highlight, with <em> marks shown as bold
      var title: String? = post.title
      val highlightTitles = hit.highlight.title
      if (highlightTitles != null && highlightTitles.isNotEmpty()) {
        // Only the first highlight fragment is shown.
        title = highlightTitles[0].replace("<em>", "<b>").replace("</em>", "</b>")
      }

      var content: String? = post.pagetext
      val highlightContents = hit.highlight.pagetext
      if (highlightContents != null && highlightContents.isNotEmpty()) {
        content = highlightContents[0].replace("<em>", "<b>").replace("</em>", "</b>")
      }
      view.findViewById<TextView>(R.id.tvTitle).text = Html.fromHtml(title)
      view.findViewById<TextView>(R.id.tvContent).text = Html.fromHtml(content)
      view.findViewById<TextView>(R.id.tvUsername).text = post.username

      val dateline = post.dateline
      if (dateline != null) {
        val format = SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault())
        // dateline is in seconds
        val millis = dateline.toLong() * 1000
        val date = Date(millis)
        view.findViewById<TextView>(R.id.tvDatetime).text = format.format(date)
      }


      view.setOnClickListener {
        onClickItem.moveToDetail(post.threadid)
      }
    }
  }

  /**
   * Hit rows call moveToDetail with the post's thread id, and history rows call onClickHistory
   * with their keyword.
   */
  interface OnClickItem {
    fun moveToDetail(threadId: String)
    fun onClickHistory(keyword: String)
  }

}
