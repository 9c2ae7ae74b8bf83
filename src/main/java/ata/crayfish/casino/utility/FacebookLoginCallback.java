/*
 * Receives the outcome of a Facebook login: the result on success or the exception on error.
 */
package ata.crayfish.casino.utility;

import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public interface FacebookLoginCallback {
    public void facebookLoginResult(LoginResult result);
    public void facebookLoginError(FacebookException e);
}
