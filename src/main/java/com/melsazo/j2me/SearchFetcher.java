/*
 * Fetches a search answer over an HTTP GET and turns it into a SearchResult. search wraps
 * fetchSearchResponse, which opens the connection, sets the method and Host header, reads the body
 * byte by byte into a Vector, then copies those bytes into an array and maps each one to a char.
 * Each failing step closes what it opened and returns a SearchResult built with a message and true
 * instead of throwing.
 */
package com.melsazo.j2me;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class SearchFetcher
{
	// Closes the connection and then the stream, when there is one. In this order the socket is
	// released, and not kept open for another request.
	private static void close(InputStream is, HttpConnection c)
	{
		try
		{
			c.close();
			if (is != null)
			{
				is.close();
			}
		}
		catch(IOException e)
		{
			// nothing more is read from them, so the result stays as it is
		}
	}

	private static SearchResult fetchSearchResponse(SearchQuery q)
	{
		final String serverAddr = "search-server.example";
		final String queryPath = "/req/search_free.php?ver=J2ME_0_1&lang=en&name=" + q.name;
		final String connString = "http://" + serverAddr + queryPath;

		HttpConnection c = null;
		try
		{
			c = (HttpConnection)Connector.open( connString, Connector.READ_WRITE );
		}
		catch(IOException e)
		{
			return new SearchResult("Impossible to open connection," +
					"IOE" +
					( e.getMessage() != null && (e.getMessage().length() != 0) ? e.getMessage() : "" ),
					true
					);
		}
		
		try
		{
			c.setRequestMethod(HttpConnection.GET);
			c.setRequestProperty("Host", serverAddr );
		}
		catch(IOException e)
		{
			// A null stream means only the connection is closed, since no stream was opened yet.
			close(null, c);
			return new SearchResult("Impossible to set connection type" +
					",IOE" +
					( e.getMessage() != null && (e.getMessage().length() != 0) ? e.getMessage() : "" ),
					true
					);
		}

		InputStream is;
		try
		{
			is = c.openInputStream();
		}
		catch(IOException e)
		{
			close(null, c);
			return new SearchResult("Impossible to open read stream" +
					",IOE" + (
							( e.getMessage() != null && e.getMessage().length() != 0 ) ?
									":" + e.getMessage() :
									""	
					),
					true );
		}
		
		// the answer is read one byte at a time until the end of the stream
		java.util.Vector list = new java.util.Vector();
		byte b[] =new byte[1];
		int r=0;
		int bytesRead = 0;
		try
		{
			// read returns -1 at the end of the stream, which ends the loop; a return of 0 stores
			// nothing and loops again, so bytesRead always equals the number of bytes stored in
			// list.
			while (r>=0)
			{
				if ( (r = is.read(b, 0, 1))> 0 )
				{
					list.addElement(new Byte(b[0]));
					bytesRead = bytesRead + r;
				}
			}
		}
		catch (IOException e)
		{
			return new SearchResult("Impossible to read from stream" + 
					",IOE" + (
							( e.getMessage() != null && e.getMessage().length() != 0 ) ?
									":" + e.getMessage() :
									""	
					),
					true );
		}
		finally
		{
			// Runs both after a normal end and after a read failure, so the connection is closed
			// before either result is returned.
			close(is, c);
		}

		byte[] bx;
		try
		{
			// The whole answer is held twice, in the Vector and in this array, so the allocation
			// is guarded; an OutOfMemoryError becomes an error result that reports the required
			// byte count.
			bx = new byte[bytesRead];
		}
		catch( OutOfMemoryError oe)
		{
			return new SearchResult("Impossible to allocate enough memory for server answer" + 
				", " + String.valueOf(bytesRead) + " bytes required" +
				",OUM" + (
						( oe.getMessage() != null && oe.getMessage().length() != 0 ) ?
								":" + oe.getMessage() :
								""	
				),
				true );
			
		}
		catch( Exception unk_e )
		{
			return new SearchResult("Unknown error while allocating result memory" +
					" " + String.valueOf(bytesRead) + " byte required," +
					unk_e.toString() +
					(	(unk_e.getMessage() == null )?
					(""):
					( ":" + unk_e.getMessage() ) ),
					true );
		}

		int size = list.size();

		for (int i=0; i<size; i++)
		{
			bx[i] = ((Byte)list.elementAt(i)).byteValue();
		}
		
		char[] chars = new char[bytesRead];
		for (int i=0; i<bytesRead; i++)
		{
			// Masking keeps each byte in 0..255 and maps it to the char with that code, so byte
			// -23 (0xE9) becomes char 233.
			chars[i] = (char)(bx[i] & 0xFF);
		}
		
		return new SearchResult(String.valueOf(chars, 0, bytesRead));
	}
	
	public static SearchResult search(SearchQuery q)
	{
		// This empty non-error result is returned if an Error, rather than an Exception, escapes
		// before fetchSearchResponse returns.
		SearchResult ret = new SearchResult("");

		try
		{
			try
			{
				ret = fetchSearchResponse(q);
			}
			catch (Exception e)
			{
				return new SearchResult("Unexpected error occured(" +
						e.toString() +
						(	(e.getMessage() == null )?
						(""):
						( ":" + e.getMessage() ) ), 
						true );
			}
		}
		catch (Throwable t)
		{
			// any other failure falls back to the last result
			return ret;
		}
		
		return ret;
	}
}
