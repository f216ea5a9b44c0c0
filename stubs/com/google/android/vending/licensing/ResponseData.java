// Stand-in for Google Play licensing's ResponseData: the extras of a licence answer.
package com.google.android.vending.licensing;

public class ResponseData {
    public String extra;
}
