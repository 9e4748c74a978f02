package com.melsazo.j2me;

/**
 * Forwards a finished search to the MIDlet that owns the task.
 */
final class ResponseHandler extends ResponseCallback{

    private final SearchTask task;
    ResponseHandler(SearchTask task) {
        this.task = task;
    }
    
    protected final void onResponse(SearchResponse response) {
        EnterMIDlet midlet = SearchTask.midletOf(task); 
        // The answer of a search that a newer one has replaced is dropped.
        if (midlet.task == task) {
            midlet.recievedServerResponse(response);
        }
    }
}
