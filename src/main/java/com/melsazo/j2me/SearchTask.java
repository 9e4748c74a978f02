/*
 * Timer task that starts one worker thread per scheduled search and links its answer back to the
 * midlet through a ResponseHandler holding this task.
 */
package com.melsazo.j2me;

import java.util.TimerTask;

final class SearchTask extends TimerTask {

    private final EnterMIDlet midlet;
    private final SearchRequest request;

    public SearchTask(EnterMIDlet midlet, SearchRequest request) {
        this.midlet = midlet;
        this.request = request;
    }
    
    /**
     * The handler keeps this instance, so the midlet can compare it with its current task and drop
     * stale answers; the Timer thread returns once the worker has started.
     */
    public final void run() {
        SearchRunnable searchRunnable;
        ResponseHandler handler = new ResponseHandler(this);
        searchRunnable = new SearchRunnable(request, handler);
        Thread thread;
        thread = new Thread(searchRunnable);
        thread.start();
        try {
            Thread.currentThread().sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }



    static EnterMIDlet midletOf(SearchTask task) {
        return task.midlet;
    }
}
