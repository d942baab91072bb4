/*
 * Runs a keyword search screen: a Retrofit SearchApi built on an OkHttp client that logs full
 * bodies feeds results into a RecyclerView backed by SearchAdapter. A new search starts from the
 * keyboard search action, the sort spinner or a history tap. Each of these resets page and offset
 * through initDefaultData and then calls searchOnServer. Scrolling near the end increments page
 * and calls searchOnServer again after a delay, and the response handler updates the shared page,
 * offset, isLoadingList and isLastPageList fields. Tapping a result sends a GET_THREAD_INFO
 * request to the service, and its reply in onMessageFromTransporter opens DetailActivity.
 */
package com.brirolia.wtt.ui.search

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.brirolia.webtretho.R
import com.brirolia.wtt.lana.LanaHandler
import com.brirolia.wtt.lana.LanaProgressBar
import com.brirolia.wtt.messages.LanaMessage
import com.brirolia.wtt.messages.ThreadMessage
import com.brirolia.wtt.ui.base.BaseActivity
import com.brirolia.wtt.ui.base.BaseFragment
import com.brirolia.wtt.ui.detail.DetailActivity
import com.brirolia.wtt.utils.Assets
import com.brirolia.wtt.utils.Command
import com.brirolia.wtt.utils.KeybroadUtils
import com.brirolia.wtt.utils.PrefsUltis
import com.brirolia.wtt.utils.ToastUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

class SearchFragment : BaseFragment(), View.OnClickListener, SearchAdapter.OnClickItem {
    private val BASE_URL = "http://search.app.example/v1/"
    private var TAG = SearchFragment::class.simpleName
    private lateinit var spnSort: Spinner
    private lateinit var recyclerView: RecyclerView
    private var subscription: Disposable? = null
    private lateinit var searchApi: SearchApi
    private lateinit var textKeyword: EditText
    /**
     * Comma-separated sort spec sent as the sort parameter. It is replaced on every spinner
     * selection before that selection's search runs.
     */
    private var sort = "_score-desc"
    /**
     * Count of hits received so far for the current keyword. It grows after each non-empty page
     * and is compared with the server's total to decide whether more pages exist.
     */
    private var offset = 0
    /**
     * Spinner position last chosen, which the drop-down adapter shows in bold. -1 means no
     * position has been reported yet.
     */
    private var selectedItem = -1
    private lateinit var layoutManager: LinearLayoutManager


    private var isLoadingList: Boolean = false
    private var isLastPageList: Boolean = false
    /**
     * Zero-based page counter. Zero marks a new search, which shows the loading view and clears
     * the adapter.
     */
    private var page = 0
    private lateinit var loading: LinearLayout
    private lateinit var adapter: SearchAdapter
    private lateinit var historyAdapter: SearchAdapter
    private lateinit var layoutNotFound: LinearLayout
    private var mThreadMessage: ThreadMessage? = null
    private lateinit var mLanaProgressBar: LanaProgressBar
    /**
     * Keyword of the latest new search, reused by paging so that later pages match the first one.
     */
    private var keyword = ""
    /**
     * Delays page loads. Its pending callbacks are removed on every new search and on destroy.
     */
    private val handler = Handler()

    /**
     * Logs whole request and response bodies for every call made through client.
     */
    private val interceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
    }

    private val client = OkHttpClient.Builder().apply {
        addInterceptor(interceptor)
    }.build()

    override fun onMessageFromTransporter(cmdType: Int, cmdIndex: Long, status: Int, message: String, result: String) {
        super.onMessageFromTransporter(cmdType, cmdIndex, status, message, result)
        when (cmdType) {
            // This is the reply to the GET_THREAD_INFO request sent by moveToDetail. Only the first element
            // of the array is used, and an empty array opens nothing.
            Command.GET_THREAD_INFO -> if (status == LanaMessage.STATUS_OK) {
                // The dialog shown by moveToDetail is dismissed before parsing, so it closes even
                // when the JSON is malformed. mLanaProgressBar is lateinit and only set in
                // moveToDetail, so this reply is expected only after a tap.
                mLanaProgressBar.dimissProgessDialog()
                try {
                    val jsonArray = JSONArray(result)
                    if (jsonArray.length() > 0) {
                        // The parsed thread is kept in mThreadMessage and also passed as an extra,
                        // together with a source marker and the isSearchScreen flag.
                        mThreadMessage = ThreadMessage.buildFromJson(jsonArray.getJSONObject(0))
                        val intent = Intent(context, DetailActivity::class.java)
                        intent.putExtra(Assets.KEY_SOURCE_FROM,
                                LanaHandler.PARAMETER_OPEN_FORM_MOBILE_VIEW)
                        intent.putExtra(Assets.KEY_THREAD_MESSAGE, mThreadMessage)
                        intent.putExtra("isSearchScreen", true)
                        startActivity(intent)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else {
                // Any status other than STATUS_OK shows a toast at the top and dismisses the
                // dialog.
                ToastUtils.MoMoShortToastTopPosition(context, "Không xem được bài viết này trên ứng dụng")
                mLanaProgressBar.dimissProgessDialog()
            }
        }
    }

    /**
     * This method use to creating a Fragment to represent the UI of an activity
     *
     * @return returns a view
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Order matters here: searchApi must exist before any search, and the views must be bound
        // before the adapter, editor listener and spinner use them. The spinner is set up last; a
        // Spinner reports its initial selection through onItemSelected after layout, which runs
        // the first search.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_search, container,
                false)
        initRetrofit()
        initElements(view)
        initRecycleViewAndAdapter()
        initEditTextAction()
        // The whole spinner row opens the drop-down, not just the spinner itself.
        view.findViewById<LinearLayout>(R.id.layout_spinner).setOnClickListener { spnSort.performClick() }
        initSortSpinner()
        return view
    }


    private fun initRetrofit() {
        // The call adapter subscribes on the io scheduler, and Moshi converts the JSON body into
        // the type returned by getPosts.
        searchApi = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(MoshiConverterFactory.create())
                .client(client)
                .build().create(SearchApi::class.java)
    }

    /**
     * Starts a new search. Page and offset go back to zero so searchOnServer clears the list, and
     * any queued page load is removed so it cannot append results for the old query. The keyword
     * is read from the field at call time.
     */
    private fun initDefaultData() {
        this@SearchFragment.page = 0
        this@SearchFragment.offset = 0
        handler.removeCallbacksAndMessages(null)
        keyword = textKeyword.text.toString()
        searchOnServer(keyword)
    }


    private fun initElements(view: View) {
        spnSort = view.findViewById(R.id.spnSort)
        recyclerView = view.findViewById(R.id.recyclerView)
        textKeyword = view.findViewById(R.id.txt_key_search)
        loading = view.findViewById(R.id.loading)
        layoutNotFound = view.findViewById(R.id.layout_not_found)
        // The keyword field takes focus as soon as the view is built.
        textKeyword.requestFocus()
        val btnBack = view.findViewById<ImageView>(R.id.btn_back)
        btnBack.setOnClickListener(this)
    }

    private fun initRecycleViewAndAdapter() {
        layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        // The fragment is the adapter's click callback, so taps reach onClickHistory and
        // moveToDetail.
        adapter = SearchAdapter(context, this)
        recyclerView.adapter = adapter
        // The scroll listener is built with layoutManager, so it is added only after the manager
        // is set.
        addRecyclerViewScrollListener()
    }

    private fun initEditTextAction() {
        // Only the IME search action starts a search. Returning false for other actions leaves
        // them to the editor's default handling.
        textKeyword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                keyword = textKeyword.text.toString()
                KeybroadUtils.hideSoftKeyboard(context)
                initDefaultData()
                true
            } else {
                false
            }
        }
    }

    /**
     * Replaces the list's adapter with a new one holding the keywords stored through PrefsUltis.
     */
    private fun showHistorySearch() {
        historyAdapter = SearchAdapter(context, this)
        recyclerView.adapter = historyAdapter
        val list = PrefsUltis.getHistoryKeywords(context)
        historyAdapter.addAllHistory(list)
    }

    //init spinner sort
    private fun initSortSpinner() {
        // If the fragment has no context, the safe calls make stringArray null.
        val stringArray = context?.resources?.getStringArray(R.array.sort_arrays)
        val spnAdapter = object : ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item, stringArray) {

            // Marks the chosen sort in the open drop-down by making its row bold. Other rows are
            // reset to the default typeface because rows can be reused through convertView.
            override fun getDropDownView(position: Int, convertView: View?,
                                         parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent) as TextView
                if (position == selectedItem) {
                    view.typeface = Typeface.DEFAULT_BOLD
                } else {
                    view.typeface = Typeface.DEFAULT
                }
                return view
            }
        }
        spnSort.adapter = spnAdapter
        spnSort.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedItem = position
                // Every option puts relevance first and adds a second key. For example, position 2
                // gives _score-desc,views-desc.
                when (position) {
                    0  ->
                        sort = "_score-desc,sort-asc"
                    1  ->  // spinner chu de moi nhat
                        sort = "_score-desc,dateline-desc"
                    2  ->  // spinner chu xem nhieu
                        sort = "_score-desc,views-desc"
                    else  ->  // spinner chu tra loi nhieu
                        sort = "_score-desc,replycount-desc"
                }
                // As a result, position 0 with an empty field sends the same sort as position 1.
                if (position == 0 && textKeyword.text.toString().length == 0) {
                    // no keyword: newest threads first
                    sort = "_score-desc,dateline-desc"
                }
                // Any selection, including the one reported on the initial layout, restarts the
                // search from page 0.
                initDefaultData()

            }

        }
    }

    private fun addRecyclerViewScrollListener() {
        // The listener reads the fragment's flags on each check, and searchOnServer updates those
        // flags as responses arrive.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(layoutManager) {
            override fun isLastPage(): Boolean {
                return isLastPageList
            }

            override fun isLoading(): Boolean {
                return isLoadingList
            }

            override fun loadMoreItems() {
                // The page is incremented before fetching. isLoadingList stays true until a
                // response or a failure resets it, which stops the scroll listener from firing more
                // loads in the meantime.
                this@SearchFragment.page++
                isLoadingList = true
                // The next page is fetched after a 1000 ms delay. It uses the keyword of the last
                // new search, not the text currently in the field.
                handler.postDelayed({ searchOnServer(keyword) }, 1000L)
            }
        })
    }

    /**
     * Builds the request for the current page and replaces any request still running. Each request
     * sends both page and offset with a limit of 16.
     */
    internal fun searchOnServer(query: String) {
        // Every call, including page loads, logs the tap_search event with the query.
        val data = JSONObject()
        data.put(LanaHandler.KEY_PARAMETER, query)
        LanaHandler.setupEvent(context, LanaHandler.EVENT_ID_tap_search_in_search_screen, data)


        // Only a new search clears the list and shows the loading view; later pages are appended.
        if (page == 0) {
            loading.visibility = View.VISIBLE
            adapter.clear()
        }
        // Every request sends the same fixed filter values; only q, page, offset and sort vary
        // between calls.
        val params = mutableMapOf(
                "q" to query,
                "forumid" to "",
                "page" to page.toString(),
                "offset" to offset.toString(),
                "highlight" to "1",
                "nthreadid" to "2662736",
                "fields" to "threadid,postid,title,username,views,replycount,dateline,pagetext",
                "query.visible" to "1",
                "sort" to sort,
                "type" to "thread",
                "limit" to "16",
                "nforumid" to "48,86,3163,2916,23,375,2386,3229,2884,2886,125,1030,1032,1034,724,371,788,846,373,431,437,601,3286,4068,323,705,3524,4678,4643,26,403,523,3094,3352,3353,3354,595,2400,3210,3213,3211,3212,521,697,698,3803,3214,3215,3442,3216,3217,3218,3287,3288,3289,3290,3219,3220,3475,3476,3477,3720,3721,3722,3723,3824,3478,287,289,421,417,335,333,295,293,301,419,415,331,329,305,303,2998,527,4616,3351,1340,1342,1344,1346,1348,1350,3146,1882,1896,1898,1900,1902,1682,1684,1692,1694,1696,1686,1698,1700,1688,1690,1734,3018,2844,2468,2470,2754,2826,2740,2756,3437,3627,766,768,770,772,774,776,778,541,529,531,533,535,537,3098,3080,3081,3084,3085,3086,3082,3083,2846,2848,2852,2850,525,2424,2426,2430,2432,2436,2438,3106,3108,3107,3110,3109,2466,3259,3260,3261,3262,589,1550,2320,2324,1884,2314,2316,2322,3350,3416,3444,3459,3470,1086,1088,4672,1360,1362,1364,4706,4719,4721,1432,1434,1436,1438,1944,1946,1948,1950,1952,1954,1956,1962,1964,1966,3736,3741,3761,2460,2650,2462,938,940,994,996,942,944,948,950,954,956,946,958,960,962,964,1720,1722,1724,1726,707,4587,4588,4589,4590,1530,1532,1540,1542,1534,1536,1538,694,656,655,657,644,593,591,4626,4717,4687,4671,3196,4002,4013,539"
        )
        // Disposing the previous subscription drops its result, so an older response cannot be
        // added after a new search has cleared the list.
        subscription?.dispose()
        subscription = searchApi.getPosts(params)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnTerminate {
                    this@SearchFragment.loading.visibility = View.GONE
                    PrefsUltis.setHistoryKeyword(context, textKeyword.text.toString())
                }.subscribe({ res ->

                    if (res.post.total > offset + res.post.hits.size) {
                        isLoadingList = false
                        isLastPageList = false
                        adapter.addLoadingFooter()
                    } else {
                        isLastPageList = true
                        adapter.removeLoadingFooter()
                    }

                    // An empty page after the first leaves both the list and the not-found view
                    // unchanged.
                    if (res.post.hits.isNotEmpty()) {
                        layoutNotFound.visibility = View.GONE
                        offset += res.post.hits.size
                        adapter.addAll(res.post.hits)
                    } else {
                        if (page == 0)
                            layoutNotFound.visibility = View.VISIBLE
                    }


                }, { error ->
                    layoutNotFound.visibility = View.VISIBLE
                    // Clearing isLoadingList lets the scroll listener request again. Page is not
                    // rolled back, so the next load asks for the page after the failed one.
                    isLoadingList = false
                    Log.e(TAG, error.toString())
                })
    }

    /**
     * Only the back button is handled. The keyboard is hidden from the keyword field before the
     * activity handles back.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_back -> {
                KeybroadUtils.hideSoftKeyboard(context, textKeyword)
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Restarts the search from the first page, using the text currently in the keyword field.
     */
    override fun onClickHistory(keyword: String) {
        initDefaultData()
    }

    /**
     * Asks the service for the thread's details. The reply comes back later through
     * onMessageFromTransporter with cmdType GET_THREAD_INFO, and the current time is sent as the
     * command index.
     */
    override fun moveToDetail(threadId: String) {

        // A new progress bar is created for every tap. It is reassigned so that the GET_THREAD_INFO reply
        // dismisses the most recent one.
        mLanaProgressBar = LanaProgressBar()
        mLanaProgressBar.showProgessDialog(context, getString(R.string.txt_msg_50))
        mLanaProgressBar.forceDimissProgessDialog()

        // The context is cast to BaseActivity, so the fragment must be hosted by one. A
        // JSONException while building the payload only prints a stack trace.
        try {
            val jsonObject = JSONObject()
            jsonObject.put("threadid", threadId)
            (context as BaseActivity).sendRequestToService(context,
                    Command.GET_THREAD_INFO,
                    System.currentTimeMillis(), jsonObject)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Disposes any search in flight and removes queued page loads, so no callback touches the
     * views after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        onDestroyView()
        subscription?.dispose()
        handler.removeCallbacksAndMessages(null)
    }


}
