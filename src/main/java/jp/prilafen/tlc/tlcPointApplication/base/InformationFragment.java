/*
 * Shows the announcement list for the stored member card, plus up to two RSS headline rows above
 * it. The list comes from TlcApi.getNotificationList through informationCallback, which installs a
 * fresh InformationAdapter on success or shows a timeout or generic error dialog on failure. The
 * RSS rows come from a Volley GET whose listener fills item_1 and item_2 and stores their URLs for
 * onClick. proceedWithoutLogin and onRefresh start both loads, while a pull-down on the list
 * reloads only announcements. startTime, taken in onCreateView, is the reference point for the
 * eight-day new badges.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import jp.prilafen.tlc.tlcPointApplication.Activity.WebViewActivity;
import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.api.VolleyManager;
import jp.prilafen.tlc.tlcPointApplication.model.Announcement;
import jp.prilafen.tlc.tlcPointApplication.model.InformationList;
import jp.prilafen.tlc.tlcPointApplication.model.InformationRss;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.dialog.ErrorDialogs;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;
import jp.prilafen.tlc.tlcPointApplication.util.DateUtil;
import jp.prilafen.tlc.tlcPointApplication.util.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせ一覧.
 * <p>
 */
public class InformationFragment extends AuthenticatedFragment2 implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

  private static final String TAG = InformationFragment.class.getSimpleName();

  private ListView listView;
  /**
   * Starts empty so handleError can tell a failure on the first load from one after data was
   * shown; handleSuccess replaces it with the response list rather than copying into it.
   */
  private ArrayList<Announcement> items = new ArrayList<>();
  private InformationAdapter adapter;
  private TextView noDataText;
  private RelativeLayout item1Layout;
  private RelativeLayout item2Layout;
  private ImageView newBadge1;
  private ImageView newBadge2;
  private TextView title1;
  private TextView title2;
  private TextView subTitle1;
  private TextView subTitle2;
  private ImageView moreButton;
  /**
   * Set only when the RSS rows are filled in, and the rows stay GONE until then, so they cannot be
   * clicked before a value exists.
   */
  private String firstItemUrl;
  private String secondItemUrl;
  private SwipeRefreshLayout swipeRefresh;
  /**
   * Wall-clock time in ms taken in onCreateView; isRecent measures each RSS item's age from this
   * moment, not from when the feed arrives.
   */
  private long startTime;

  /**
   * Both results are posted through runOnUi, and each handler returns early once getActivity() is
   * null, so no view work happens after detaching.
   */
  private TlcApi.NotificationListCallback informationCallback = new TlcApi.NotificationListCallback() {
    @Override
    public void onSuccess(InformationList list) {
      runOnUi(() -> handleSuccess(list));
    }

    @Override
    public void onError(int code, String message) {
      runOnUi(() -> handleError(code, message));
    }

    private void handleError(int code, String message) {
      FragmentActivity activity = getActivity();
      if (activity == null) return;
      hideProgress();
      // On a first load nothing was ever shown, so the list is hidden and the no-data text stays
      // off, leaving only the error dialog on screen.
      if (items.size() == 0) {
        listView.setVisibility(View.INVISIBLE);
        noDataText.setVisibility(View.GONE);
      }
      AppLog.logDebug(TAG, "RestApi.getInformationList() onError <%d:%s>", code, message);
      // Code -1 selects the timeout dialog; every other code is logged as an error and gets the
      // generic error dialog.
      if (code == -1) {
        ErrorDialogs.showTimeoutError(activity, () -> {
        });
      } else {
        AppLog.logError(TAG, "RestApi.getInformationList() unexpected error <%d:%s>", code, message);
        ErrorDialogs.showError008(activity, () -> {
        });
      }
    }

    private void handleSuccess(InformationList list) {
      FragmentActivity activity = getActivity();
      if (activity == null) return;
      // Showing the list clears every posted notification and passes false to the setting
      // listener, before the response is even inspected.
      NotificationHelper.cancelAllNotifications(activity);
      AppDataManager.getInstance().notifySettingListener(false);
      // An empty response hides the list and shows the no-data text, but leaves the previous items
      // and adapter in place.
      if (list.messages.size() == 0) {
        listView.setVisibility(View.INVISIBLE);
        noDataText.setVisibility(View.VISIBLE);
        hideProgress();
        return;
      }
      listView.setVisibility(View.VISIBLE);
      noDataText.setVisibility(View.GONE);
      items = list.messages;
      // A new adapter is built for every successful load; the height helper is called after
      // setAdapter so it works on the new rows.
      adapter = new InformationAdapter(activity, R.layout.information_list_item,
          items);
      listView.setAdapter(adapter);
      ListViewHelper.setListViewHeightBasedOnChildren(listView);
      adapter.notifyDataSetChanged();
      hideProgress();

    }
  };

  /**
   * Fetches the RSS feed from the API base URL plus GetRssInformation and fills the two headline
   * rows. getActivity() must be non-null here, or requireNonNull throws before the request is
   * queued.
   */
  private void loadRssInformation() {
    Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
      @SuppressLint("SetTextI18n")
      @Override
      public void onResponse(JSONObject response) {
        if (response == null) return;
        try {
          InformationRss informationRss = InformationRss.fromJson(response);
          // Zero items hides both rows, one fills only the first row, and two or more fill both
          // rows from items 0 and 1 and ignore the rest.
          int itemCount = informationRss.items.size();
          if (itemCount == 0) {
            runOnUi(() -> {
              item1Layout.setVisibility(View.GONE);
              item2Layout.setVisibility(View.GONE);
            });
            return;
          }
          if (itemCount == 1) {
            runOnUi(() -> {
              showSingleItem(informationRss);
            });
          } else {
            runOnUi(() -> {
              showTwoItems(informationRss);
            });
          }

        } catch (JSONException e) {
          // a malformed feed leaves the items hidden
        }
      }

      private void showSingleItem(InformationRss informationRss) {
        item1Layout.setVisibility(View.VISIBLE);
        item2Layout.setVisibility(View.GONE);
        String date = informationRss.items.get(0).date;
        // Parsed before splitting: a date that fails yyyy-MM-dd parsing yields 0, so startTime - 0
        // exceeds the eight-day limit and the badge stays hidden.
        final long dateMilli = parseDateToMillis(date);
        // The title is rebuilt from the three dash-separated fields, each followed by its year,
        // month or day suffix, so yyyy-MM-dd becomes yyyy年MM月dd日 with the digits kept as sent.
        String[] parts = date.split("-");
        String parsedYear = parts[0] + "年";
        String parsedMonth = parts[1] + "月";
        String parsedDay = parts[2] + "日";
        title1.setText(parsedYear + parsedMonth + parsedDay);
        subTitle1.setText(informationRss.items.get(0).title);
        firstItemUrl = informationRss.items.get(0).url;
        if (isRecent(dateMilli, startTime)) newBadge1.setVisibility(View.VISIBLE);
        else newBadge1.setVisibility(View.GONE);
      }


      // Fills the first row from item 0 exactly as showSingleItem does, then fills the second row
      // from item 1 the same way.
      private void showTwoItems(InformationRss informationRss) {
        item1Layout.setVisibility(View.VISIBLE);
        String date = informationRss.items.get(0).date;
        final long date1milli = parseDateToMillis(date);
        String[] parts = date.split("-");
        String parsedYear = parts[0] + "年";
        String parsedMonth = parts[1] + "月";
        String parsedDay = parts[2] + "日";
        title1.setText(parsedYear + parsedMonth + parsedDay);
        subTitle1.setText(informationRss.items.get(0).title);
        firstItemUrl = informationRss.items.get(0).url;
        if (isRecent(date1milli, startTime)) newBadge1.setVisibility(View.VISIBLE);
        else newBadge1.setVisibility(View.GONE);

        item2Layout.setVisibility(View.VISIBLE);
        String date2 = informationRss.items.get(1).date;
        final long date2milli = parseDateToMillis(date2);
        String[] parts2 = date2.split("-");
        String parsedYear2 = parts2[0] + "年";
        String parsedMonth2 = parts2[1] + "月";
        String parsedDay2 = parts2[2] + "日";
        title2.setText(parsedYear2 + parsedMonth2 + parsedDay2);
        subTitle2.setText(informationRss.items.get(1).title);
        secondItemUrl = informationRss.items.get(1).url;
        if (isRecent(date2milli, startTime)) newBadge2.setVisibility(View.VISIBLE);
        else newBadge2.setVisibility(View.GONE);
      }
    };
    // Failures are only logged, so both rows keep their current visibility, which is GONE on a
    // first load.
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.d(TAG, "onErrorResponse: " + error.getMessage());
      }
    };
    JsonObjectRequest jsonRequest =
        new JsonObjectRequest(Request.Method.GET, TlcApi.getBaseUrl() + "GetRssInformation",
            null, listener, errorListener);

    // Access the RequestQueue through your singleton class.
    VolleyManager.getInstance(Objects.requireNonNull(getActivity()).getApplicationContext()).getRequestQueue()
        .add(jsonRequest);
  }

  private void fetchInformation() {
    TlcApi.getNotificationList(AppDataManager.getInstance().getMemberCard(), informationCallback);
  }

  private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
    // Clicks are ignored while the click guard is closed.
    if (isClickAcceptable()) {
      Announcement item = (Announcement) parent.getItemAtPosition(position);
      showInformationDetail(item);
    }
  }

  /**
   * Binds Announcement rows using a ViewHolder stored in each row's tag, so recycled rows skip the
   * findViewById lookups.
   */
  private class InformationAdapter extends ArrayAdapter<Announcement> {

    private LayoutInflater inflater;

    private int layoutResId;

    /**
     * The same list that is passed to super; getView reads it directly by position.
     */
    private ArrayList<Announcement> items;

    public InformationAdapter(Context context, int resourceId,
        ArrayList<Announcement> items) {
      super(context, resourceId, items);
      this.layoutResId = resourceId;
      this.items = items;
      inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      ViewHolder holder;
      if (convertView != null) {
        view = convertView;
        holder = (ViewHolder) view.getTag();
      } else {
        // New rows are inflated without a parent and carry their holder via setTag, which the
        // convertView branch reads back.
        view = inflater.inflate(layoutResId, null);
        holder = new ViewHolder();
        holder.dateView = view.findViewById(R.id.date);
        holder.badgeView = view.findViewById(R.id.badge);
        holder.subjectView = view.findViewById(R.id.subject);
        view.setTag(holder);
      }

      Announcement item = items.get(position);

      String iso8601Date = item.pushDatetime;
      // pushDatetime is a UTC ISO-8601 string that DateUtil turns into a local date for display.
      String date = DateUtil.utcIso8601ToLocalDate(iso8601Date);
      holder.dateView.setText(date);

      // Unread items show the badge. Read ones use INVISIBLE rather than GONE, so the badge's
      // space stays reserved and the rows stay aligned.
      if (!item.isRead) {
        holder.badgeView.setVisibility(View.VISIBLE);
      } else {
        holder.badgeView.setVisibility(View.INVISIBLE);
      }

      holder.subjectView.setText(item.title);

      return view;
    }

    private class ViewHolder {
      TextView dateView;
      TextView badgeView;
      TextView subjectView;
    }
  }

  private void fetchIfAdded() {
    // When isAdded() is false, progress is hidden here. Otherwise the list callback hides it.
    if (!isAdded()) {
      hideProgress();
    } else {
      fetchInformation();
    }
  }

  public static InformationFragment newInstance() {
    return new InformationFragment();
  }

  private void refreshInformation() {
    // Progress is shown first, and every branch ends it: right away when offline, or later
    // through a callback.
    showProgress();
    if (!checkNetwork()) {
      hideProgress();
    } else {
      runWithToken(() -> fetchIfAdded());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    prepareScreen();
    notifyUpdate();
    setToolbarTitle(R.string.fragment_information_title);

    listView = rootView.findViewById(R.id.information_list);
    // A pull-down on the list reloads only announcements; the RSS rows are refreshed through
    // onRefresh or proceedWithoutLogin.
    listView.setOnTouchListener(new SwipeListener() {
      @Override
      public void onPullDown() {
        refreshInformation();
      }
    });
    listView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));
    noDataText = rootView.findViewById(R.id.information_text_no_data);
    noDataText.setVisibility(View.GONE);
    item1Layout = rootView.findViewById(R.id.item_1);
    item2Layout = rootView.findViewById(R.id.item_2);
    item1Layout.setOnClickListener(this);
    item2Layout.setOnClickListener(this);
    title1 = rootView.findViewById(R.id.title_1);
    title2 = rootView.findViewById(R.id.title_2);
    subTitle1 = rootView.findViewById(R.id.sub_title_1);
    subTitle2 = rootView.findViewById(R.id.sub_title_2);
    newBadge1 = rootView.findViewById(R.id.img_new_top);
    newBadge2 = rootView.findViewById(R.id.img_new_bot);
    // Both RSS rows start hidden until loadRssInformation fills them.
    item1Layout.setVisibility(View.GONE);
    item2Layout.setVisibility(View.GONE);
    moreButton = rootView.findViewById(R.id.img_more);
    moreButton.setOnClickListener(this);
    swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
    swipeRefresh.setOnRefreshListener(this);
    startTime = new Date().getTime();
    notifyDialogDismiss();
    return rootView;

  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_information_2;
  }

  @Override
  protected String getTitle() {
    return "お知らせ一覧";
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void proceedWithoutLogin() {
    // Starts the announcement request, with progress shown, and the RSS request side by side.
    refreshInformation();
    loadRssInformation();
  }

  /**
   * SimpleDateFormat parses in the default time zone, so the result is local midnight of that day;
   * a ParseException or a null parse result gives 0.
   */
  public long parseDateToMillis(String date) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    try {
      Date mDate = sdf.parse(date);
      long timeInMilliseconds = 0;
      if (mDate != null) timeInMilliseconds = mDate.getTime();
      System.out.println("Date in milli :: " + timeInMilliseconds);
      return timeInMilliseconds;
    } catch (ParseException e) {
      return 0;
    }
  }

  @Override
  public void onRefresh() {
    // Both requests are asynchronous, so the swipe indicator is cleared right after they start;
    // the progress from refreshInformation is what tracks the announcement load.
    swipeRefresh.setRefreshing(true);
    refreshInformation();
    loadRssInformation();
    swipeRefresh.setRefreshing(false);
  }

  /**
   * Opens the clicked information page.
   *
   * @param view - view
   */
  @SuppressLint("NonConstantResourceId")
  @Override
  public void onClick(View view) {
    // item_1 and item_2 open the URLs saved by the RSS listener, img_more opens a fixed list page,
    // and any other id does nothing.
    switch (view.getId()) {
      case R.id.img_more:
        String url = "https://portal.example/information";
        WebViewActivity.start(getContext(), url,
            "list information", 111, true, true,
            -1);
        break;
      case R.id.item_1:
        WebViewActivity.start(getContext(), firstItemUrl,
            "list information", 111, true, true,
            -1);
        break;
      case R.id.item_2:
        WebViewActivity.start(getContext(), secondItemUrl,
            "list information", 111, true, true,
            -1);
        break;
    }
  }

  private boolean isRecent(long dateMilli, long startTime) {
    // 24*60*60*8_000 = 691,200,000 ms, which is eight days and fits in an int. An item three days
    // before startTime gives dif 259,200,000, below the limit, so it counts as recent. At exactly
    // eight days dif equals the limit, so it does not. A date after startTime gives a negative dif
    // and also counts as recent.
    final long EIGHT_DAYS_MILLIS = 24 * 60 * 60 * 8_000;
    long dif = startTime - dateMilli;

    return dif < EIGHT_DAYS_MILLIS;

  }
}
