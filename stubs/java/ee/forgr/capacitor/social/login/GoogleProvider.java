// Stand-in for the SocialLogin plugin's Google provider (the npm plugin can't be built here):
// only the request-code range that MainActivity.onActivityResult checks.
package ee.forgr.capacitor.social.login;

public final class GoogleProvider {
    /** Google authorization results use request codes from MIN (included) to MAX (excluded). */
    public static final int REQUEST_AUTHORIZE_GOOGLE_MIN = 42000;
    public static final int REQUEST_AUTHORIZE_GOOGLE_MAX = 42100;

    private GoogleProvider() {}
}
