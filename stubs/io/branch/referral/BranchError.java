/*
 * Plain stand-in for the deep-link service's SDK (written from its callers in this tree): the error a
 * session init reports.
 */
package io.branch.referral;

public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
