// Stand-in for the host app's SDK, which is not served anywhere: the channel that hands a plug-in's
// answer back to the page that called it. The host hands it in with each call.
package core;

public interface JsCallback {
    /**
     * Receives one answer as JSON. keepAlive marks an answer after which more may follow on the
     * same callback.
     */
    void call(String answer, boolean keepAlive);
}
