// Stand-in for the Play Games sign-in helper (sign-in services are not rebuilt here): sign-in
// succeeds when the user asks for it, and on start while auto sign-in is on; stop, reset and
// release sign out.
package core.games.play.util.signin;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public class SignInHelper {

    public interface SignInListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final GoogleApiClient client = new GoogleApiClient();
    private SignInListener listener;
    private boolean autoSignIn = true;

    public SignInHelper(Activity activity, int clientMode) {
    }

    public void setDebug(boolean debug) {
    }

    public void setListener(SignInListener listener) {
        this.listener = listener;
    }

    public void setAutoSignIn(boolean autoSignIn) {
        this.autoSignIn = autoSignIn;
    }

    public boolean isAutoSignIn() {
        return autoSignIn;
    }

    public boolean isSignedIn() {
        return client.isConnected();
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    public void start(Activity activity) {
        if (autoSignIn && !client.isConnected()) {
            signIn();
        }
    }

    public void beginUserSignIn() {
        autoSignIn = true;
        signIn();
    }

    private void signIn() {
        client.connect();
        if (listener != null) listener.onSignInSucceeded();
    }

    public void onActivityResult(int request, int response) {
    }

    public void stop() {
        client.disconnect();
    }

    public void reset() {
        client.disconnect();
    }

    public void release() {
        client.disconnect();
        listener = null;
    }
}
