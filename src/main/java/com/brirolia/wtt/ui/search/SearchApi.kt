/*
 * Declares the Retrofit GET call that fetches posts for the given query parameters.
 */
package com.brirolia.wtt.ui.search

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface SearchApi {

  @GET("get-posts")
  fun getPosts(@QueryMap params: Map<String, String>):
      Observable<SearchResponse.Result>
}
