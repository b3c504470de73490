/*
 * Shows the terms of service in a WebView and waits for the user to agree or decline. The agree
 * button stays disabled until a page loads without error. Agreeing clears the show-terms
 * preference and moves on, either to MainActivity with the current intent's extras or through
 * SplashFragment.startNextScreen. Declining or pressing back opens a logout confirmation, whose
 * positive answer resets the tutorial flag and restarts login. An HTTP auth request opens a login
 * dialog whose answer either continues or fails the load.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;

import jp.prilafen.tlc.tlcPointApplication.Activity.LoginActivity;
import jp.prilafen.tlc.tlcPointApplication.Activity.MainActivity;
import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.repository.AppPreferences;
import jp.prilafen.tlc.tlcPointApplication.dialog.AlertDialogFragment;
import jp.prilafen.tlc.tlcPointApplication.dialog.WebLoginDialogFragment;
import jp.prilafen.tlc.tlcPointApplication.util.FragmentNavigator;
import jp.prilafen.tlc.tlcPointApplication.util.WebViewHelper;

public class TermsFragment extends AuthenticatedFragment implements View.OnClickListener {
    private Button agreeButton;
    private WebViewHelper webHelper;

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_term_of_service itself rather than using getLayoutId.
        View rootView = inflater.inflate(R.layout.fragment_term_of_service, container, false);

        WebView webView = rootView.findViewById(R.id.webView);

        rootView.findViewById(R.id.disagreeBtn).setOnClickListener(this);
        agreeButton = rootView.findViewById(R.id.agreeBtn);

        View errorView = rootView.findViewById(R.id.errorLayout);

        agreeButton.setOnClickListener(this);
        // Disabled from the start so the terms cannot be accepted before a page has loaded.
        FragmentNavigator.setViewsEnabled(false, agreeButton);

        webHelper = new WebViewHelper(webView, null, null);
        webHelper.setCallback(new WebViewHelper.NoOpWebViewCallback() {
            @Override
            public void onPageLoaded(WebView view, String url, boolean isError) {
                // Only an error-free load enables agreeing; an error leaves the button disabled.
                if (!isError) {
                    FragmentNavigator.setViewsEnabled(true, agreeButton);
                }
            }

            @Override
            public void onAuthRequest(WebView view, String host, String realm) {
                // The tag must match the one checked in onMessage and onNegative.
                WebLoginDialogFragment.show(TermsFragment.this, "Web_dialog_authentication_tag", host);
            }
        });
        webHelper.setErrorView(errorView);

        return rootView;
    }

    @Override
    public void onMessage(String dialogTag, int buttonType, Object... args) {
        if ("Web_dialog_authentication_tag".equals(dialogTag)) {
            if (args != null) {
                // The first two dialog args, cast to String, are passed in that order to
                // proceedHttpAuth.
                webHelper.proceedHttpAuth((String) args[0], (String) args[1]);
            }
        }
    }

    @Override
    public void onNegative(String dialogTag, Object... args) {
        if ("Web_dialog_authentication_tag".equals(dialogTag)) {
            // Cancelling the login dialog disables agreeing again and shows the error view instead
            // of the terms.
            FragmentNavigator.setViewsEnabled(false, agreeButton);
            webHelper.showErrorView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here, after onCreateView has built webHelper.
        openAgreement();
    }

    @Override
    public void onPositive(String dialogTag, Object... arg) {
        // dialogTag is not checked, so any positive answer reaching this method takes the logout
        // path.
        Activity activity = getActivity();
        if (activity == null) return;

        // Clears the tutorial-shown flag before re-login.
        AppPreferences.getPreferences().edit().putBoolean("PREF_KEY_TUTORIAL_SHOWN", false).apply();
        LoginActivity.startForRelogin(getActivity());
        activity.finish();
    }

    @Override
    public void onClick(View v) {
        if (isClickAcceptable()) {
            Activity activity = getActivity();
            if (activity == null) return;

            if (v.getId() == R.id.disagreeBtn) {
                showLogoutDialog();
            } else if (v.getId() == R.id.agreeBtn) {
                AppPreferences.setShowTermOfService(false);
                Intent intent = activity.getIntent();
                // A launch intent carrying "InformationDetail" has its extras copied into the
                // MainActivity intent, so that screen receives the same data.
                boolean fromInformation = intent.hasExtra("InformationDetail");
                if (fromInformation) {
                    Intent mainIntent = new Intent(activity, MainActivity.class);
                    mainIntent.putExtras(intent);
                    activity.startActivity(mainIntent);
                    activity.finish();
                    return;
                }
                // Without that extra the normal post-splash flow decides the next screen.
                SplashFragment.startNextScreen(activity);
                activity.finish();
            }
        }
    }

    @Override
    public void onBackPressed(int code) {
        // Back, whatever its code, shows the logout dialog.
        showLogoutDialog();
    }

    private void showLogoutDialog() {

        FragmentManager fm = getFragmentManager();
        // No dialog is shown when getFragmentManager() returns null.
        if (fm == null) return;
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getContext());
        builder.setContentText(R.string.msg_027_confirm_logout);
        builder.setCancelText(R.string.cancel);
        builder.setOkText(R.string.logout);
        AlertDialogFragment dialog = builder.build();
        dialog.show(fm, "confirm_logout");
    }

    private void openAgreement() {
        webHelper.loadUrl("https://points.example/agreement");
    }
}
