/*
 * Starts background downloads and form posts keyed by an integer request id. Post fields and file
 * paths are gathered per id in two lazily created static maps. setPostValue and setPostFile must
 * therefore run before startPost for that id, which copies the matching inner maps onto the
 * downloader.
 */
package com.syvara.gu;

import java.util.HashMap;
import java.util.Map;

public class Network {
    static Map<Integer, Map<String, String>> postValues;
    static Map<Integer, Map<String, String>> filePaths;

    static {
        System.loadLibrary("glndkwrapper");
    }

    /**
     * Native entry point taking the downloaded bytes, the request id and a status.
     */
    static native void passDownloadedResult(byte[] bytes, int requestID, int requestStatus);

    public static void startDownload(String url, int requestID) {
        BackgroundDownloader dl = new BackgroundDownloader();
        dl.url = url;
        dl.requestId = requestID;
        dl.start();
    }

    static void setPostValue(String postKey, String postValue, int requestID) {
        if (postValues == null)
            postValues = new HashMap<Integer, Map<String, String>>();
        if (postValues.containsKey(requestID) == false)
            postValues.put(requestID, new HashMap<String, String>());
        // A repeated key for the same id overwrites the earlier value; entries are not removed
        // here after a post.
        postValues.get(requestID).put(postKey, postValue);
    }

    static void setPostFile(String postKey, String postFile, int requestID) {
        if (filePaths == null)
            filePaths = new HashMap<Integer, Map<String, String>>();
        if (filePaths.containsKey(requestID) == false)
            filePaths.put(requestID, new HashMap<String, String>());
        filePaths.get(requestID).put(postKey, postFile);
    }

    static void startPost(String url, int requestID) {
        BackgroundDownloader dl = new BackgroundDownloader();
        dl.url = url;
        dl.requestId = requestID;

        if (postValues != null) {
            // Gets null when nothing was set for this id.
            dl.formParams = postValues.get(requestID);
        }

        if (filePaths != null) {
            dl.fileParams = filePaths.get(requestID);
        }

        dl.start();
    }
}
