/*
 * Shows the member's point balances and a filtered, sorted, paged point history fetched through
 * TlcApi. When the screen proceeds, proceedWithoutLogin obtains a token and requests PointInfo;
 * infoCallback caches it in AppDataManager and showPointInfo copies it into the text views.
 * Pressing the display button clears the list, reloadHistory turns the four spinner choices into
 * API parameters and loadDetailList fetches the first 10 items. resultCallback merges each page
 * into pointHistory and appends only the new rows, and scrolling to the bottom fetches the next
 * page. The list progress bar's visibility doubles as the "request in flight" flag that blocks
 * both new scroll loads and repeated button presses.
 */
package jp.prilafen.tlc.tlcPointApplication.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.prilafen.tlc.tlcPointApplication.R;
import jp.prilafen.tlc.tlcPointApplication.api.TlcApi;
import jp.prilafen.tlc.tlcPointApplication.model.PointHistoryItem;
import jp.prilafen.tlc.tlcPointApplication.model.PointHistoryList;
import jp.prilafen.tlc.tlcPointApplication.model.PointInfo;
import jp.prilafen.tlc.tlcPointApplication.repository.AppDataManager;
import jp.prilafen.tlc.tlcPointApplication.util.AppLog;
import jp.prilafen.tlc.tlcPointApplication.util.StringUtils;

/**
 * ポイント履歴画面作成クラス
 */
public class PointHistoryFragment extends AuthenticatedFragment2
{
    private final static String TAG = PointHistoryFragment.class.getSimpleName();

    private TextView totalPointText;
    private TextView normalPointText;
    private TextView limitedPointText;
    private TextView loseInMonthText;
    private TextView recentLostPointText;
    private TextView recentLostDateText;
    private Spinner fromSpinner;
    private Spinner toSpinner;
    private Spinner statusSpinner;
    private Spinner sortOrderSpinner;
    private Button dispButton;
    private LinearLayout historyListLayout;
    private ProgressBar progressBar;
    private NestedScrollView scrollView;
    /**
     * Position chosen in the status spinner, used to index statusOptions and to pick the sort
     * option set in toSortOrder and updateSortOrderAdapter, where both group 0, then 1–2, then
     * 3–4.
     */
    private int statusIndex = 0;
    /**
     * Two-digit sort code produced by toSortOrder and decoded in reloadHistory.
     */
    private int sortIndex = 0;
    private int currentYear;
    /**
     * Calendar month in 1–12, set in initViews, and the newest month offered by both period
     * spinners.
     */
    private int currentMonth;
    private ArrayList<PointHistoryItem>  historyItems = new ArrayList<>();
    /**
     * Year*100+month values from MonthItem, passed to the API as the period bounds.
     */
    private int fromYearMonthValue = 0;
    private int toYearMonthValue = 0;
    private TlcApi.PointStatus statusType;
    private TlcApi.SortItem sortItem;
    private TlcApi.SortOrder orderType;

    /**
     * Pages received for the current query merged into one list; null means no page is loaded yet,
     * so loadDetailList starts from index 0.
     */
    private PointHistoryList pointHistory;

    // 選択可能な選択肢定義
    private static final TlcApi.PointStatus[] statusOptions = {
            TlcApi.PointStatus.ALL,
            TlcApi.PointStatus.GET,
            TlcApi.PointStatus.PERIOD,
            TlcApi.PointStatus.EXCHANGE,
            TlcApi.PointStatus.LOST
    };
    /**
     * Indexed by the tens digit of the sort code minus 1.
     */
    private static final TlcApi.SortItem[] sortItemOptions = {
            TlcApi.SortItem.DATE,
            TlcApi.SortItem.EXPIRATION,
            TlcApi.SortItem.POINT,
    };
    /**
     * Indexed by the ones digit of the sort code minus 1.
     */
    private static final TlcApi.SortOrder[] orderOptions = {
            TlcApi.SortOrder.ASC,
            TlcApi.SortOrder.DSEC,
    };

    // 選択肢とIndexの対応
    // 十の位: ソート項目(1:日付 2:有効期限 3:ポイント)、一の位: 並び順(1:昇順 2:降順)
    private static final int[] sortIndexesSimple = {
            12,
            11,
    };
    /**
     * Position i in each table matches item i of the sort spinner options that
     * updateSortOrderAdapter loads for the same status group.
     */
    private static final int[] sortIndexesStatus = {
            12,
            11,
            22,
            32,
            31
    };
    private static final int[] sortIndexesRange = {
            12,
            11,
            32,
            31
    };

    // スクロールリスナー
    private NestedScrollView.OnScrollChangeListener scrollListener =
            new NestedScrollView.OnScrollChangeListener()
    {
        // Loads the next page once the content's bottom edge reaches the viewport's bottom edge,
        // and never while a load is still pending.
        @Override
        public void onScrollChange(
                NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
        {
            // データ読み込み中の場合は処理をスキップ
            if (isListProgressShowing())
                return;

            View view = v.getChildAt(0);
            if (view == null)
                return;

            // 一番下端を越えたか？
            final int diff = (view.getHeight() - (v.getHeight() + scrollY));
            if (diff <= 0)
                loadDetailList();
        }
    };

    // 年月選択項目
    private class MonthItem
    {
        /**
         * Packs year and month as year*100+month, so month 12 of year Y is stored as Y*100+12 and
         * getMonth() gives back 12.
         */
        private int value = 0;  // 年月
        private String label = "";

        MonthItem(int year, int month)
        {
            set(year, month);
        }

        public int getValue()
        {
            return value;
        }

        public int getMonth()
        {
            return value % 100;
        }

        public int getYear()
        {
            return value / 100;
        }

        public void set(int year, int month)
        {
            value = year * 100 + month;
            // The spinner shows this label through toString().
            label = String.format(Locale.JAPAN, "%d年%d月", getYear(), getMonth());
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    /**
     * インスタンス生成
     */
    public static PointHistoryFragment newInstance()
    {
        return new PointHistoryFragment();
    }

    /**
     * ポイント表示情報　表示
     */
    private void showPointInfo()
    {
        // Reads whatever PointInfo is cached, so it must run after handleInfo has stored the new
        // value.
        AppDataManager dataMgr = AppDataManager.getInstance();
        PointInfo info = dataMgr.getPointInfo();

        totalPointText.setText(StringUtils.formatWithCommas(info.usablePoint));
        normalPointText.setText(StringUtils.formatWithCommas(info.normalPoint));
        limitedPointText.setText(StringUtils.formatWithCommas(info.limitedPoint));
        loseInMonthText.setText(StringUtils.formatWithCommas(info.monthExpirePoint));
        recentLostPointText.setText( StringUtils.formatWithCommas(info.expirePoint));

        long date = info.expireDate;
        if (date != 0)
        {
            // expireDate is a packed yyyymmdd number: /10000 gives the year, (/100)%100 the
            // month and %100 the day. Zero means there is no lost date, and the field is then left
            // empty.
            long year = date / 10000;
            long month = (date / 100) % 100;
            long day = date % 100;
            recentLostDateText.setText( String.format("%04d/%02d/%02d", year, month, day));
        }
        else
            recentLostDateText.setText( "");
    }

    /**
     * コールバック（ポイント情報取得時）
     */
    private TlcApi.PointInfoCallback infoCallback = new TlcApi.PointInfoCallback()
    {
        // Both outcomes hide the progress indicator, so it never stays up after the info request
        // ends.
        private void handleError(int code, String msg)
        {
            hideProgress();
            showApiError(code, msg);
        }

        private void handleInfo(PointInfo info)
        {
            AppDataManager.getInstance().setPointInfo(info);
            hideProgress();
            showPointInfo();
        }

        @Override
        public void onError(int code, String msg)
        {
            AppLog.logDebug(TAG,"RestApi.getPointInfo() onError <%d:%s>", code, msg);
            runOnUi(() -> handleError(code, msg));
        }

        @Override
        public void onSuccess(PointInfo info)
        {
            // View updates are posted through runOnUi because they touch widgets.
            runOnUi(() -> handleInfo(info));
        }
    };

    /**
     * 年月選択UI作成
     */
    private ArrayAdapter createMonthAdapter(Context context, int addMonths)
    {
        // 選択肢追加
        ArrayAdapter adapter = new ArrayAdapter<MonthItem>(context, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // Builds addMonths entries, from the current month going back one month at a time.
        // Example: current month 2 with addMonths 3 gives month 2, month 1, then month 12 of the
        // previous year. Position 0 is therefore always the current month.
        int year = currentYear;
        int month= currentMonth;
        for(int i = 0; i < addMonths; ++i)
        {
            adapter.add(new MonthItem(year, month));
            if (--month <= 0)
            {
                month = 12;
                --year;
            }
        }
        return adapter;
    }

    /**
     * プログレス表示中判定
     */
    private boolean isListProgressShowing()
    {
        // Before initViews has found the progress bar, no load counts as pending.
        if (progressBar == null)
            return false;
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * プログレス表示
     */
    private void showListProgress()
    {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * プログレス非表示
     */
    private void hideListProgress()
    {
        // INVISIBLE keeps the bar's space in the layout, so the list does not shift when it
        // toggles.
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * 詳細ポイント履歴取得要求
     */
    private void loadDetailList()
    {
        // Paging rule: start at the number of items already held and ask for 10 more. Once the
        // held count reaches count nothing is requested; for example, 25 total with 25 held
        // returns here.
        int startIndex = 0;
        int nextCount = 10;

        // 次の取得件数を算出
        if (pointHistory != null)
        {
            startIndex = pointHistory.details.size();

            // エラー回避
            if (pointHistory.count <= startIndex)
                return;
        }

        // 通信できるか確認
        if (!checkNetwork())
            return;

        // Showing the bar marks the request as pending, which blocks further scroll loads and
        // button presses until a callback hides it; the offline return above leaves it hidden so a
        // later scroll can retry.
        showListProgress();

        TlcApi.getPointExchangeHistory(startIndex, nextCount,
                statusType, sortItem, orderType,
                fromYearMonthValue, toYearMonthValue, resultCallback);
    }

    /**
     * コールバック（ポイント詳細取得時）
     */
    private TlcApi.PointExchangeCallback resultCallback = new TlcApi.PointExchangeCallback()
    {
        // Hiding the bar on error lets the next scroll or button press retry the same page.
        private void handleError(int code, String msg)
        {
            hideListProgress();
            showApiError(code, msg);
        }

        // Draws only the page just received, since earlier pages are already in historyListLayout,
        // and stops without drawing if the fragment has no activity.
        private void renderList(PointHistoryList list)
        {
            final Context context = getActivity();
            if (context == null)
                return;

            for(PointHistoryItem item : list.details)
            {
                PointDetailView view = new PointDetailView(getActivity());
                view.bind(item);
                historyListLayout.addView(view);
            }
            hideListProgress();
        }

        @Override
        public void onError(int code, String msg)
        {
            AppLog.logError(TAG,"RestApi.getPointDetailList() onError <%d:%s>", code, msg);
            runOnUi(() -> handleError(code, msg));
        }

        @Override
        public void onSuccess(PointHistoryList list)
        {
            // The merge happens before the UI post so that the next loadDetailList already sees
            // the larger details size as its start index.
            if (pointHistory != null)
                pointHistory.addAll(list);
            else
                pointHistory = list;
            historyItems = pointHistory.details;
            runOnUi(() -> renderList(list));
        }

    };

    /**
     * ビュー初期化
     */
    private void initViews()
    {
        final Calendar calendar = Calendar.getInstance();

        currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to get a 1–12 month.
        currentMonth = calendar.get(Calendar.MONTH) + 1;

        scrollView = rootView.findViewById(R.id.scrollview);

        // ポイント情報表示関係
        totalPointText = rootView.findViewById(R.id.total_point);
        normalPointText = rootView.findViewById(R.id.normal_point);
        limitedPointText = rootView.findViewById(R.id.limited_point);
        loseInMonthText = rootView.findViewById(R.id.lose_point_in_a_month);
        recentLostPointText = rootView.findViewById(R.id.recent_lost_point);
        recentLostDateText = rootView.findViewById(R.id.recent_lost_point_date);

        // Spinner表示や履歴の一覧表示でコンテキスが必要
        if(getActivity() == null)
            return;

        // 期間下限選択用Spinner
        fromSpinner = rootView.findViewById(R.id.select_from);
        // 42 months back from the current one are offered as the lower bound, with the month two
        // back preselected.
        ArrayAdapter adapter = createMonthAdapter(getActivity(), 42);
        fromSpinner.setAdapter(adapter);
        fromSpinner.setSelection(2);
        fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                final Context context = getActivity();
                if (context == null)
                    return;

                // 以降の選択肢は更新されてもされなくてもOk
                int toIndex = toSpinner.getSelectedItemPosition();
                ArrayAdapter adapter = createMonthAdapter(getActivity(), i + 1);
                toSpinner.setAdapter(adapter);
                if (toIndex < toSpinner.getCount())
                    toSpinner.setSelection(toIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        // 期間上限選択用Spinner
        toSpinner = rootView.findViewById(R.id.select_to);
        // Three entries match the i+1 entries the lower-bound listener builds for its initial
        // position 2.
        adapter = createMonthAdapter(getActivity(), 3);
        toSpinner.setAdapter(adapter);
        toSpinner.setSelection(0);
        toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        // ステータス選択用Spinner
        statusSpinner = rootView.findViewById(R.id.select_status);
        adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.fragment_point_history_select_status, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        statusSpinner.setAdapter(adapter);
        statusSpinner.setSelection(0);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The sort spinner is rebuilt right after, so its options and the toSortOrder
                // table stay in the same group.
                statusIndex = i;
                updateSortOrderAdapter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        // ソート選択用Spinner
        sortOrderSpinner = rootView.findViewById(R.id.sort_order);
        // The sort spinner gets its adapter only from updateSortOrderAdapter, so it has no options
        // until the status spinner reports a selection.
        sortOrderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                sortIndex = toSortOrder(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        dispButton = rootView.findViewById(R.id.disp_button);
        dispButton.setOnClickListener(view -> onDispButtonClick(view));

        historyListLayout = rootView.findViewById(R.id.history_list);

        progressBar = rootView.findViewById(R.id.progress_bar);
        // Starts hidden so that isListProgressShowing reports no pending load.
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * 表示選択肢よりソートに用いる値を取得
     */
    private int toSortOrder(int i)
    {
        // Example: statusIndex 1 and position 2 give 22, meaning expiration date in descending
        // order. A statusIndex outside 0–4 leaves the result at 0.
        int result = 0;
        switch (statusIndex)
        {
            case 0:
                result = sortIndexesSimple[i];
                break;
            case 1:
            case 2:
                result = sortIndexesStatus[i];
                break;
            case 3:
            case 4:
                result = sortIndexesRange[i];
                break;
        }
        return result;
    }

    /**
     * 表示ボタン選択時
     */
    private void onDispButtonClick(View view)
    {
        // 二重押し抑止
        if (isListProgressShowing())
            return;

        // 連打の抑止中は処理しない
        if (!isClickAcceptable())
            return;

        // Dropping pointHistory resets paging, so the new query starts again from index 0 with an
        // empty list.
        historyListLayout.removeAllViews();
        pointHistory = null;
        reloadHistory();
        // The scroll listener is only attached here, so scrolling before the first display press
        // loads nothing.
        scrollView.setOnScrollChangeListener(scrollListener);
    }

    /**
     * 履歴リロード
     */
    private void reloadHistory()
    {
        // The API parameters are taken from the spinners only here, so later pages fetched by
        // scrolling reuse this query even if the spinners change.
        statusType = statusOptions[statusIndex];
        int sortOrder = sortIndex;
        // The tens digit minus 1 indexes sortItemOptions and the ones digit minus 1 indexes
        // orderOptions. For example, 32 gives POINT and DSEC, and 11 gives DATE and ASC.
        int sortItemIndex = sortOrder / 10 - 1;
        int orderIndex = sortOrder % 10 - 1;
        sortItem = sortItemOptions[sortItemIndex];
        orderType = orderOptions[orderIndex];

        // Spinner items are the MonthItem objects from createMonthAdapter, so the cast yields the
        // packed year-month value.
        fromYearMonthValue = ((MonthItem)fromSpinner.getSelectedItem()).getValue();
        toYearMonthValue = ((MonthItem)toSpinner.getSelectedItem()).getValue();

        loadDetailList();
    }

    /**
     * 生成ビュー
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // The views are looked up in rootView by initViews after prepareView and the toolbar
        // setup, and finishView runs last.
        prepareView();

        setupToolbar();
        setTitleRes(R.string.fragment_point_history_title);

        // ビュー初期化
        initViews();

        finishView();

        return rootView;
    }

    /**
     * レイアウトID取得
     */
    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_point_history;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void proceedWithoutLogin()
    {
        // When offline, only the progress indicator is dismissed and no point info is
        // requested.
        if(!checkNetwork()){
            hideProgress();
            return;
        }
        runWithToken(()->loadPointInfoIfAdded());
    }

    // ポイントデータ
    private void loadPointInfoIfAdded()
    {
        // Info is requested only while the fragment is still added to its activity; otherwise the
        // progress indicator is hidden here instead of in infoCallback.
        if (isAdded()) {
            requestPointInfo();
        } else {
            hideProgress();
        }
    }

    // ポイントデータ取得
    private void requestPointInfo()
    {
        TlcApi.getPointInfo(infoCallback);
    }

    /**
     * タイトル取得
     */
    @Override
    protected String getTitle()
    {
        return "ポイント履歴";
    }

    /**
     * 表示選択肢作成
     */
    private void updateSortOrderAdapter()
    {
        // Uses the same status groups as toSortOrder, so the option list and the code table always
        // come in pairs.
        int resId = 0;

        switch (statusIndex)
        {
            case 0:
                resId = R.array.fragment_point_history_sort_order_type_0;
                break;
            case 1:
            case 2:
                resId = R.array.fragment_point_history_sort_order_type_1;
                break;
            case 3:
            case 4:
                resId = R.array.fragment_point_history_sort_order_type_2;
                break;
        }

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), resId, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        sortOrderSpinner.setAdapter(adapter);
        // Resetting to the first option also makes the sort listener recompute sortIndex for the
        // new group.
        sortOrderSpinner.setSelection(0);
    }

    /**
     * 詳細表示用View
     */
    private class PointDetailView extends LinearLayout
    {
        private TextView dateText;
        private TextView typeText;
        private TextView noteText;
        private TextView memoText;
        private TextView pointText;
        private int plusColor;
        private int minusColor;

        public PointDetailView(Context context)
        {
            super(context);

            // 初期化
            plusColor = context.getResources().getColor(R.color.PointDetailPointPlus);
            minusColor= context.getResources().getColor(R.color.PointDetailPointMinus);

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.point_history_detail_list_item, this);
            dateText = view.findViewById(R.id.date);
            typeText = view.findViewById(R.id.type);
            noteText = view.findViewById(R.id.note);
            memoText = view.findViewById(R.id.memo);
            pointText = view.findViewById(R.id.point);
        }

        /**
         * A zero or positive point uses the plus color and gets a "+" prefix, so 50 shows "+50";
         * -30 shows "-30" in the minus color, and the type text takes the same color. pointMemo
         * must not be null because isEmpty is called on it.
         */
        public void bind(PointHistoryItem item)
        {
            dateText.setText(item.processDate);
            typeText.setText(item.pointType);

            // プラスマイナスでの色変えを実装
            if (item.point >= 0)
            {
                typeText.setTextColor(plusColor);
                pointText.setText("+" + Integer.toString(item.point));
                pointText.setTextColor(plusColor);
            }
            else
            {
                typeText.setTextColor(minusColor);
                pointText.setText(Integer.toString(item.point));
                pointText.setTextColor(minusColor);
            }

            noteText.setText(item.note);
            String memo ="";
            if (!item.pointMemo.isEmpty())
                memo += item.pointMemo;

            // メモがある場合のみ表示
            if (!memo.isEmpty())
            {
                memoText.setText(memo);
            }
            else
            {
                // INVISIBLE hides an empty memo but keeps its space, so every row keeps the same
                // height.
                memoText.setVisibility(View.INVISIBLE);
            }
        }
    }
}
