package com.syvara.gu;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Background thread that performs an HTTP request and passes the response to Network
 */
class BackgroundDownloader extends Thread
{
	// parameters for the post
	public int requestId;
	public String url;
	public Map<String, String> formParams;
	public Map<String, String> fileParams;
	// temporary storage for the download result
	byte[] responseData;

	// sends the request (url-encoded post or multipart upload) and passes the response body on

	public void run()
	{
		int responseCode;
		try
		{
			// boundary for the multipart posts
			final String boundary = "xxfvibfsklndvh" + Long.toHexString(System.currentTimeMillis());
			final String newLine = "\r\n";

			final URL httpUrl = new URL(url);

			final HttpURLConnection cn = (HttpURLConnection)httpUrl.openConnection();
			cn.setUseCaches(false);

			final boolean postOnly = (formParams != null && formParams.size()>0);
			final boolean upload = (fileParams != null && fileParams.size()>0);
			if (postOnly || upload) {
				cn.setDoOutput(true);
				cn.setRequestMethod("POST");
			}

			cn.setRequestProperty("Connection", "Keep-Alive");
			cn.setRequestProperty("Cache-Control", "no-cache");

			// we want to upload a file
			if (upload || postOnly) {			
				// just use the short version if only posting
				if (!upload) {
					cn.setRequestProperty("Content-Type",
				        "application/x-www-form-urlencoded;charset=UTF-8"); 
					// figure out the parameters
					String enc = "";
					// Keys and values are each URL-encoded in UTF-8 and joined as key=value pairs
					// separated by "&", e.g. "a=1&b=x+y".
					for (String key : formParams.keySet()) {
						if (enc.length() > 0) enc += "&";
						enc += URLEncoder.encode(key, "UTF-8") + "=" + 
							URLEncoder.encode(formParams.get(key), "UTF-8");
					}
					OutputStream os = cn.getOutputStream();
					os.write(enc.getBytes("UTF-8"));
				} else {
					// if there is a file
					cn.setRequestProperty("Content-Type",
				        "multipart/form-data;boundary=" + boundary);
					DataOutputStream d = new DataOutputStream(cn.getOutputStream());

					// add data fields; a post of files alone has none
					if (postOnly) for (String key : formParams.keySet())
					{
						d.writeBytes("--" + boundary + newLine);
						d.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + newLine);
						d.writeBytes("Content-Type: text/plain; charset=UTF-8" + newLine);
						d.writeBytes(newLine);
						d.write(formParams.get(key).getBytes("UTF-8"));
						d.writeBytes(newLine);
					}
					// force sending
					d.flush();

					// add the file
					for (String key : fileParams.keySet())
					{
						File f = new File(fileParams.get(key));
						if (f != null)
						{
							d.writeBytes("--" + boundary + newLine);
							d.writeBytes("Content-Disposition: form-data; name=\"" +
								key + "\";filename=\"" + key + "\"" + newLine);
							d.writeBytes("Content-Type: application/octet-stream" + newLine);
							d.writeBytes("Content-Transfer-Encoding: binary" + newLine);
							d.writeBytes(newLine);
							try (FileInputStream fis = new FileInputStream(f))
							{
							  byte[] buffer = new byte[4096];
							  while(true)
							  {
								int s = fis.read(buffer);
								// read returns -1 at end of file, which ends the copy.
								if(s <= 0)	break;
								d.write(buffer, 0, s);
							  }
							  d.flush();
							  d.writeBytes(newLine);
							}
						}
					}
					// The closing delimiter has a trailing "--" and marks the end of the multipart
					// body.
					d.writeBytes("--" + boundary + "--" + newLine);
				}
			}

			// getInputStream throws for HTTP error statuses (400 and up), so those requests end in
			// the catch block and are reported as 399.
			InputStream in = cn.getInputStream();

			// check rc and if there is an error then set that error
			responseCode = cn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
			  // pass an empty buffer along with the response code
	          responseData = new byte[0];
			  in.close();
			  Network.passDownloadedResult(responseData, requestId, responseCode);
			  return;
			}
			// read the whole response body
			ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
			byte[] buf = new byte[1024]; int len;
			// Reads until -1, so the whole body is held in memory before it is passed on.
			while ((len = in.read(buf)) != -1)
				responseStream.write(buf, 0, len);
			in.close();

			responseData = responseStream.toByteArray();

			// pass in the result
			Network.passDownloadedResult(responseData, requestId, HttpURLConnection.HTTP_OK);
			// wake up anything waiting on the surface view thread
			if (GUSurfaceView.theThread != null) {
			  // notifyAll must be called while holding the monitor of theThread, otherwise it
			  // throws IllegalMonitorStateException.
			  synchronized(GUSurfaceView.theThread) {
				GUSurfaceView.theThread.notifyAll();
			  }
			}
		}catch(Exception e)
		{
			  // pass an empty buffer with an error code
	          responseData = new byte[0];
			  // Any failure, from URL parsing to reading the body, is passed on as code 399 with
			  // an empty buffer.
			  Network.passDownloadedResult(responseData, requestId, 399);
            Log.d("glsupport", "bgdownload exception : " + e.getLocalizedMessage());
		}
	}
};
