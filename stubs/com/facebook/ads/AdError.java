// Stand-in for Facebook Audience Network's AdError: the reason an offline ad did not load.
package com.facebook.ads;

public class AdError {
    /**
     * Has no error code or message, unlike the SDK's AdError.
     */
    public static final AdError NO_FILL = new AdError();
}
