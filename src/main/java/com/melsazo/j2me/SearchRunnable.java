/*
 * Runs one blocking search on its own thread and hands the response to the callback on that same
 * thread.
 */
package com.melsazo.j2me;

final class SearchRunnable implements Runnable {
    private SearchRequest request;
    private ResponseCallback callback;

    public SearchRunnable(SearchRequest request, ResponseCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    public final void run() {
        SearchResponse response;
        response = SearchClient.search(request);
        callback.onResponse(response);
    }
}
