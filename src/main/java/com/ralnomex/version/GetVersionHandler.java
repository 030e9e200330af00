/*
 * Abstract Android Handler that stores a show flag and URL via setResult, while subclasses define
 * how each message is handled.
 */
package com.ralnomex.version;

import android.os.Handler;
import android.os.Message;

public abstract class GetVersionHandler extends Handler {
    public boolean m_show;
    public String m_url;

    public void setResult(boolean show, String url) {
        m_show = show;
        // Null and empty URLs both become null, so readers need only a null check.
        if (url == null || url.isEmpty())
            m_url = null;
        else
            m_url = url;
    }

    @Override
    public abstract void handleMessage(Message message);
}
