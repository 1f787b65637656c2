/*
 * Carries one server reply to the widget handler: body text or error text, plus the no-serving
 * flag.
 */
package com.selmelor.lite.sdk.common;

public class CSServerResult {
    public String message;
    public String err;
    public boolean noServing;

    public CSServerResult (boolean csNoServing, String csMessage, String csErr) {
        this.noServing = csNoServing;
        this.message = csMessage;
        this.err = csErr;
    }

}
