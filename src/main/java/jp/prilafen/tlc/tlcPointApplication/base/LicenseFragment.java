package jp.prilafen.tlc.tlcPointApplication.base;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.prilafen.tlc.tlcPointApplication.R;

public class LicenseFragment extends AuthenticatedFragment2 {
  private TextView licenseText;

  /**
   * Lines are joined with "<br>" so that Html.fromHtml keeps the line breaks. Returns "" when getActivity()
   * is null. On any exception it returns the text read so far and records the error in
   * Crashlytics.
   */
  private String readLicenseText() {
    String fulltext = "";
    Activity activity = getActivity();
    if (activity == null) return "";
    InputStream is = null;
    BufferedReader buffreader = null;

    try {
      try {
        is = activity.getAssets().open("licenses.txt");

        buffreader = new BufferedReader(new InputStreamReader(is));
        String line;

        while ((line = buffreader.readLine()) != null) {
          fulltext += line + "<br>";
        }
      } finally {
        if (is != null) is.close();
        if (buffreader != null) buffreader.close();
      }
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
    return fulltext;
  }

  public static LicenseFragment newInstance() {
    return new LicenseFragment();
  }

  /**
   * @param inflater  - inflater
   * @param container - container
   * @param bundle    - savedInstanceState
   * @return - view
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    super.onCreateView(inflater, container, bundle);
    prepareScreen();
    notifyUpdate();

    setToolbarTitle(R.string.fragment_licenses_title);

    licenseText = rootView.findViewById(R.id.licenseText);
    String fullText = readLicenseText();
    // The file is parsed as HTML, so any markup in it is rendered and not shown literally.
    licenseText.setText(Html.fromHtml(fullText));

    notifyDialogDismiss();
    return rootView;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_license;
  }

  @Override
  protected String getTitle() {
    return "著作権情報";
  }

}
