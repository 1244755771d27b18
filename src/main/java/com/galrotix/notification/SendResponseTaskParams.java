package com.galrotix.notification;

import java.io.Serializable;

/**
 * A response to post: the url and its form-encoded parameters. Serializable, so CacheManager can
 * keep it until it can be sent.
 */
public class SendResponseTaskParams implements Serializable {
    private static final long serialVersionUID = 1L;

    public String dataUrl;
    public String dataUrlParameters;

    public SendResponseTaskParams(String dataUrl, String dataUrlParameters) {
        this.dataUrl = dataUrl;
        this.dataUrlParameters = dataUrlParameters;
    }
}
