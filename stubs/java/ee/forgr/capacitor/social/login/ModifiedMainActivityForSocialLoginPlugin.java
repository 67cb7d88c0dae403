// Stand-in for the SocialLogin plugin's marker interface (the npm plugin can't be built here):
// the host activity declares with it that it hands Google results to the plugin.
package ee.forgr.capacitor.social.login;

public interface ModifiedMainActivityForSocialLoginPlugin {
    void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin();
}
