/*
 * Holds the search text that SearchClient encodes into the query.
 */
package com.melsazo.j2me;

public final class SearchRequest {

    public String text;

    public SearchRequest() {}

}
