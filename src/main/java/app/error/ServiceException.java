/*
 * Checked exception that wraps a BillingResult built from a code and message; every constructor
 * funnels into the private two-argument one, which takes the exception message from that result
 * and keeps it for getError.
 */
package app.error;

import billing.BillingResult;

class ServiceException extends Exception {

    private final BillingResult error;

    private ServiceException(BillingResult error) {
        // Passing a null cause leaves getCause returning null for exceptions built from a code and
        // message alone.
        this(error, null);
    }

    public ServiceException(int code, String error) {
        this(new BillingResult(code, error));
    }

    private ServiceException(BillingResult error, Exception cause) {
        super(error.getMessage(), cause);
        this.error = error;
    }

    public ServiceException(int code, String error, Exception cause) {
        this(new BillingResult(code, error), cause);
    }

    public BillingResult getError() {
        return error;
    }
}
