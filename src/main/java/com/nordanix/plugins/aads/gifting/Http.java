package com.nordanix.plugins.aads.gifting;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Asynchronous POST of a JSON body. Each Query runs on its own worker thread and calls done there,
 * so the callback may go on with blocking work such as image downloads. done gets the response
 * body, or null when the request failed. A null body is sent as an empty one.
 */
public class Http
{
    public interface CallBack
    {
        void done(String response);
    }

    /**
     * context is the caller's application context; the request itself does not need it.
     */
    public void Query(final String url, final String postBody, final CallBack callBack, Context context)
    {
        Gifting.log.entry(url, postBody);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                callBack.done(post(url, postBody));
            }
        }, "Gifting Http").start();
    }

    private static String post(String url, String postBody)
    {
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(Strings.nullToEmpty(postBody).getBytes(Charsets.UTF_8));
            out.close();
            return IOUtils.toString(conn.getInputStream(), Charsets.UTF_8);
        }
        catch (Exception e)
        {
            Gifting.log.catching(e);
            return null;
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }
}
