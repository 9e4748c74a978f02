/*
 * Classifies a server answer or a failure message into one of three kinds. Results fill text and
 * failures fill error, and EnterMIDlet picks the screen from kind.
 */
package com.melsazo.j2me;

public final class SearchResponse {


    public final static byte KIND_ERROR = 1;
    public final static byte KIND_WRONG_NUMBER = 2;
    public final static byte KIND_RESULT = 3;

    public String text;
    public String error;

    public byte kind;

    public SearchResponse(String responseText) {
        this(responseText, false);
    }

    /**
     * With the flag set, the response is KIND_ERROR. Without it, empty text is also KIND_ERROR,
     * text containing the marker string is KIND_WRONG_NUMBER with a fixed text, and anything else
     * is KIND_RESULT.
     */
    public SearchResponse(String responseText, boolean errorOccured) {
        if (errorOccured) {
            kind = KIND_ERROR;
            if (responseText == null || responseText.length() == 0) {
                error = "Empty error";
            } else {
                error = responseText;
            }
        } else {
            if (responseText == null || responseText.length() == 0) {
                kind = KIND_ERROR;
                error = "Text is empty";
            } else {
                if (responseText.indexOf("AUTH_MELSAZO_ERROR") > -1) {
                    text = "Wrong number";
                    kind = KIND_WRONG_NUMBER;
                } else {
                    kind = KIND_RESULT;
                    this.text = responseText;
                }
            }
        }
    }
}
