/*
 * Carries the outcome of an in-app purchase as a success flag plus either a data payload or a
 * message, fixed at construction and read through getters; the setters are private, so an instance
 * does not change once it is built.
 */
package jp.co.talvetra.api;

/**
 *  in-app purchase result
 */
public final class PurchaseResult {

    private boolean success;
    private String data;
    private String message;

    /**
     * Success path: message is left null, so callers should read getData only after getSuccess
     * returns true.
     */
    public PurchaseResult(String data) {

        this.success = true;
        this.data = data;
    }

    public PurchaseResult(boolean success, String message) {
        this.success = false;
        this.message = message;
    }

    /**
     * Sets the message.
     * @param message
     */
    private void setMessage(String message) {
        this.message = message;
    }

    /**
     * Sets the success flag.
     * @param success
     */
    private void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Sets the data.
     * @param data
     */
    private void setData(String data) {
        this.data = data;
    }

    /**
     * Returns whether the purchase succeeded.
     * @return true on success
     */
    public boolean getSuccess() {
        return success;
    }

    /**
     * Returns message
     * @return message
     */
    public String getMessage() {
        return message;
    }


    /**
     * Returns data
     * @return data
     */
    public String getData() {
        return data;
    }
}
