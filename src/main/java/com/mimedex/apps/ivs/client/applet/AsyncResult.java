package com.mimedex.apps.ivs.client.applet;

/**
 * The state of an asynchronous operation, as the page polls it: whether it has finished, whether it failed,
 * and its result (one value or several).
 */
public class AsyncResult {
    private final boolean finished;
    private final boolean error;
    private final String result;
    private final String[] results;

    public AsyncResult(boolean finished) {
        this(finished, false, (String)null);
    }

    public AsyncResult(boolean finished, boolean error) {
        this(finished, error, (String)null);
    }

    public AsyncResult(boolean finished, boolean error, String result) {
        this.finished = finished;
        this.error = error;
        this.result = result;
        this.results = null;
    }

    public AsyncResult(boolean finished, boolean error, String[] results) {
        this.finished = finished;
        this.error = error;
        this.result = null;
        this.results = results;
    }

    /**
     * @return <code>true</code> once the operation has finished, with or without an error
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * @return <code>true</code> if the operation failed; <code>getErrorMessage()</code> of the applet tells why
     */
    public boolean isError() {
        return error;
    }

    /**
     * @return the single result, <code>null</code> if there is none
     */
    public String getResult() {
        return result;
    }

    /**
     * @return the results of an operation that gives several, <code>null</code> otherwise
     */
    public String[] getResults() {
        return results;
    }
}
