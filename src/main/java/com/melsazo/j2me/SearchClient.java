/*
 * Performs one blocking HTTP GET search and turns its outcome into a SearchResponse. search wraps
 * request, so an exception becomes an error-kind response instead of leaving the method. request
 * builds the query URL with encode, opens the connection, reads the body one byte at a time into a
 * Vector, copies it into an array and maps each byte to a char. Each failing step closes what is
 * already open and returns an error response carrying a fixed message plus the exception text.
 */
package com.melsazo.j2me;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class SearchClient {

    /**
     * Percent-escapes only the ten listed characters and copies all others unchanged, so "a b/c"
     * becomes "a%20b%2Fc" and non-ASCII chars go into the URL as they are.
     */
    private static String encode(String value) {
        StringBuffer b;
        b = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c;
            c = value.charAt(i);
            switch (c) {
            case '/':
                b.append("%2F");
                break;
            case '-':
                b.append("%2D");
                break;
            case ' ':
                b.append("%20");
                break;
            case ':':
                b.append("%3A");
                break;
            case '<':
                b.append("%3C");
                break;
            case '>':
                b.append("%3E");
                break;
            case '&':
                b.append("%26");
                break;
            case '%':
                b.append("%25");
                break;
            case '+':
                b.append("%2B");
                break;
            case '#':
                b.append("%23");
                break;
            default:
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Closes the connection and then the stream, when there is one. In this order the socket is
     * released, and not kept open for another request.
     */
    private static void close(InputStream is, HttpConnection c) {
        try {
            // The connection must be non-null; each caller passes one that opened. If c.close
            // throws, is.close is skipped.
            c.close();
            if (is != null) {is.close();}
        } catch (IOException ioe) {
            // Nothing more is read from them, so the response stays as it is.
        }
    }

    private static SearchResponse request(SearchRequest request) {
        final String host;
        host = "foodscan.example";
        String requestURI;
        String url;
        // The query carries fixed version and language parameters, followed by the encoded search
        // text.
        requestURI ="/req/search_free.php?"+"ver=J2ME_0_1&lang=en"+"&name="+encode(request.text)
        ;
        url=  "http://"+host+ requestURI;

        HttpConnection c;
        {
            try {c = (HttpConnection) Connector.open(url,Connector.READ_WRITE);
            } catch (IOException e) {
                // The exception message is appended only when it is non-empty, so a message
                // "timeout" gives "Impossible to open connection,IOEtimeout".
                return new SearchResponse("Impossible to open connection"+",IOE"+(e.getMessage() == null || e.getMessage().length() == 0?"":e.getMessage()), true);}
            try {
                c.setRequestMethod(HttpConnection.GET);
                c.setRequestProperty("Host",host);
            } catch (IOException ioe) {
                close(null, c);
                return new SearchResponse( "Impossible to set connection type"
                        +",IOE"+(ioe.getMessage() == null || ioe.getMessage().length() == 0?"":ioe.getMessage()), true);
            }
        }



        InputStream is = null;
        // Opening the input stream is what sends the GET, so network failures also surface here.
        try {
            is = c.openInputStream();
        } catch (IOException ioe) {
            close(null, c);
            return new SearchResponse( "Impossible to open read stream"+",IOE"+(ioe.getMessage()==null || ioe.getMessage().length() == 0? "":(":"+ioe.getMessage())), true);
        }

        // The body length is not known in advance, so bytes are collected in a Vector and counted
        // in total.
        Vector v = new Vector();
        byte[] buf = new byte[1];
        int l = 0;
        int total = 0;
        {
            try {
                // read returns -1 at end of stream, which ends the loop; a return of 0 adds
                // nothing and the loop reads again.
                while (l >= 0) {
                    l = is.read(buf,0,1);
                    if (l>0) {v.addElement(new Byte(buf[0])); total += l;}
                }
            } catch (IOException ioe) {
                return new SearchResponse( "Impossible to read from stream"+",IOE"+(ioe.getMessage()==null || ioe.getMessage().length() == 0? "":(":"+ioe.getMessage())), true);
            } finally {
                // The finally closes both the stream and the connection on the normal path and on
                // the read-error return alike.
                close(is, c);
            }
        }

        {
            try {
                // The array is sized exactly to total; an empty body gives a zero-length array and
                // later an empty string, which SearchResponse turns into an error "Text is empty".
                buf = new byte[total];
            } catch (java.lang.OutOfMemoryError ome) {
                return new SearchResponse( "Impossible to allocate enough memory for server answer"
                        +", "+String.valueOf(total)+" bytes required"
                        +",OUM"+(ome.getMessage() == null || ome.getMessage().length() == 0? "":(":"+ome.getMessage())), true);
            } catch (Exception e) {
                return new SearchResponse( "Unknown error while allocating result memory "+String.valueOf(total)+" byte required"+","+e.toString()+(e.getMessage() == null?"":(":"+e.getMessage())), true);
            }
        }



        int vectorSize;
        vectorSize= v.size();
        {
            // vectorSize equals total, since each added element increased total by one.
            for(int i = 0;i < vectorSize;i++) {
                buf[i] = ((Byte)v.elementAt(i)).byteValue();
            }
        }

        {
            // Each byte becomes one char with no charset decoding, so a byte 0x41 becomes 'A' and a
            // byte 0xE9 the char 0xE9.
            char[] text = new char[total];
            for (int i = 0; i < total; i++) {
                text[i] = (char)(buf[i] & 0xFF);
            }
            // The one-argument constructor lets SearchResponse classify the text as a result, a
            // wrong-number answer or an empty-text error.
            return new SearchResponse(String.valueOf(text, 0, total));
        }

    }

    /**
     * result starts as an empty-text response. Because the return sits in finally, even a
     * throwable not caught here is discarded and the current result is returned.
     */
    public static SearchResponse search(SearchRequest request) {
        SearchResponse result = new SearchResponse("");
        try {
            result = request(request);
        } catch (Exception e) {
            result = new SearchResponse("Unexpected error occured("+e.toString()
                                        +(e.getMessage() == null? "":(":"+e.getMessage())), true);
        } finally {
            return result;
        }
    }

}
