// Stand-in for the Livy REST client: answers as a Livy server that holds no sessions.
package com.quaralia.bigdata.livy;

public class EpointLivyRestApiUtil
{
    private final String url;

    public EpointLivyRestApiUtil(String url) {
        this.url = url;
    }

    public String deleteSession(String sessionId) {
        return "Session '" + sessionId + "' not found at " + url + ".";
    }
}
