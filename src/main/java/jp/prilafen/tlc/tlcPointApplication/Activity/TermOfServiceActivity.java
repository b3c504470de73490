/*
 * Shows the terms of service by hosting TermsFragment in R.id.container and forwarding the back
 * key to it.
 */
package jp.prilafen.tlc.tlcPointApplication.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.base.AuthenticatedFragment;
import jp.prilafen.tlc.tlcPointApplication.base.TermsFragment;

/**
 * 同意規約を表示
 */
public class TermOfServiceActivity extends BaseActivity {

    /**
     * Copies all extras of the given intent, when there is one, into the start intent so they
     * reach this activity.
     */
    public static void start(Context context, Intent intent) {
        Intent startIntent = new Intent(context, TermOfServiceActivity.class);
        if (intent != null) {
            startIntent.putExtras(intent);
        }
        context.startActivity(startIntent);
    }

    @Override
    public AuthenticatedFragment getContentFragment() {
        return (AuthenticatedFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_of_service);

        // The fragment is added only on first creation; on recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, new TermsFragment());
            transaction.commit();
        }
    }

    @Override
    public void trackScreen(String screenName) {
        super.trackScreen(screenName);
    }

    @Override
    public void onBackPressed() {
        getContentFragment().onBackPressed(-1);
    }
}
