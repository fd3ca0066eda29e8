/*
 * Wraps an AuthenticationService as an AuthApi.AuthCallback, exposing the service through a public
 * final field.
 */
package app.dortalio.ui;

import app.answer.submit.AuthApi;
import jp.ne.norvivel.chui.dortalio.camera.AuthenticationService;

public class AuthServiceCallback implements AuthApi.AuthCallback {

    public final AuthenticationService service;

    public AuthServiceCallback(AuthenticationService service) {
        this.service = service;
    }

}
