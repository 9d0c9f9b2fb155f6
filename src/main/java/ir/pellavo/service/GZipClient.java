/*
 * Wraps another Retrofit client and, when a response declares gzip content encoding, reads the
 * whole body through a gzip decoder into memory. It then returns a new response carrying the
 * decompressed bytes. Responses without that header are returned unchanged.
 */
package ir.pellavo.service;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class GZipClient implements Client{
	private Client wrappedClient;
	
	public GZipClient(Client wrappedClient){
		this.wrappedClient=wrappedClient;
	}
	

	@Override
	public Response execute(Request request) throws IOException {
		Response response=wrappedClient.execute(request);
		boolean gzipped=false;
		for(Header header : response.getHeaders()){
			
			// Name and value are compared case-insensitively, so "Content-Encoding: GZIP" also
			// matches, and the first match ends the search.
			if(header.getName()!=null && header.getName().toLowerCase().equals("content-encoding") && header.getValue()!=null && header.getValue().toLowerCase().equals("gzip")){
				gzipped=true;
				break;
			}
		}
		//ungzip data 
		if(gzipped){
		    InputStream in = null;
		    ByteArrayOutputStream bos = null;
		    try {
		        in = new BufferedInputStream(new GZIPInputStream(response.getBody().in()));
		        bos = new ByteArrayOutputStream();

		        int ch;
		        // Copies one byte at a time until the stream signals its end with -1. The buffered
		        // wrapper keeps this from hitting the gzip stream once per byte.
		        while ((ch = in.read()) != -1) {
		            bos.write(ch);
		        }
		        TypedByteArray typedByteArray = new TypedByteArray(response.getBody().mimeType(), bos.toByteArray());
		        // Only the body changes: URL, status, reason, headers and the body's mime type are
		        // carried over from the original response.
		        response=new Response(response.getUrl(), response.getStatus(), response.getReason(), response.getHeaders(), typedByteArray);
		    } finally {
		        if (in != null) {
		            // Closing the buffered stream also closes the gzip stream and the response
		            // body stream beneath it.
		            in.close();
		        }
		        if (bos != null) {
		            bos.close();
		        }
		    }
        }
		return response;
	}

}
