// Stand-in for the Facebook SDK's sign-in error: the sign-in screen answered with an error.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
