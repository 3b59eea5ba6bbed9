/*
 * Fetches a URL's text on a new thread as soon as it is constructed and hands the result to
 * onDownLoadFinished, which subclasses override. getUrlContent returns "" until a fetch has
 * finished.
 */
package org.torlera;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class UrlDownloader {
    private String mUrlContent = "";

    public UrlDownloader(final String url) {
        Thread thread  = new Thread(new Runnable() {
        public void run() {
            try {
                // At most two fetches: a second is made only if the first text lacks
                // "checkFileComplete", and the hook then gets the last text either way. Lines are
                // joined without newlines, and any exception skips the hook entirely.
                for(int iRun = 0;(!mUrlContent.contains("checkFileComplete")) && (iRun < 2);iRun++) {
                    URL feedUrl = new URL(url);
                    URLConnection urlConn = feedUrl.openConnection();
                    try (InputStream in = urlConn.getInputStream();
                         BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                        String line;
                        StringBuilder sb = new StringBuilder();

                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        mUrlContent = sb.toString();
                    }
                }
                onDownLoadFinished(mUrlContent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });
        thread.start();

    }
    public String getUrlContent() {
        return mUrlContent;
    }

    public void onDownLoadFinished(String sUrlText) {
    }
}
