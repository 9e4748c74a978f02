/*
 * Callback base whose onResponse ignores the response unless a subclass overrides it.
 */
package com.melsazo.j2me;

public class ResponseCallback {
    protected void onResponse(SearchResponse response) {};      
}
