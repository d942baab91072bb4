/*
 * Data classes mirroring a nested search reply, where a result wraps a total count and a list of
 * hits, each pairing an id, a post and highlighted fragments.
 */
package com.brirolia.wtt.ui.search

object SearchResponse {
    data class Result(
        val post: PostRes,
    )

    data class PostRes(
        val total: Long,
        val hits: List<Hit>
    )

    data class Hit(
        val _id: String,
        val _source: Post,
        val highlight: HighLight
    )

    /**
     * Counts and dates here are strings, so callers must parse them before doing math or sorting.
     */
    data class Post(
        val threadid: String,
        val postid: Int,
        val title: String,
        val username: String,
        val views: String,
        val replycount: String,
        val dateline: String,
        val pagetext: String,
        val url: String
    )

    data class HighLight(
        val title: List<String>,
        val pagetext: List<String>
    )
}
