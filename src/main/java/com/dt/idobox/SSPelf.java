/*
 * Builds and drives an embedded app-recommendation screen: a list whose rows hold up to three
 * apps, under a swiping banner header, with two list tabs and an about/feedback panel. A single
 * shared instance from getInstance keeps the Context. initPlatform fills shared constants and
 * starts config requests, getBoxView inflates and wires the views, and load fills both tab lists
 * from serialized caches before background tasks fetch fresh JSON, cache it, re-sort it through
 * resetList and hand it to the adapter. mCurTABMode decides which list a finished request may
 * show, and broadcast receivers pass download progress to the adapter. Call initPlatform before
 * getBoxView, which needs mInflater, and getBoxView before load.
 */
package com.dt.idobox;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dt.idobox.AfinalHttp.AsyncTask;
import com.dt.idobox.analysis.AnalysisMgr;
import com.dt.idobox.bean.ProConfigDiyBoxInfoVO;
import com.dt.idobox.bean.ToolBoxListVO;
import com.dt.idobox.bean.ToolBoxVO;
import com.dt.idobox.body.BnrAdapter;
import com.dt.idobox.body.BoxAdapter;
import com.dt.idobox.body.IBoxManager;
import com.dt.idobox.body.IBoxView;
import com.dt.idobox.body.ISettingActivity;
import com.dt.idobox.global.Constants;
import com.dt.idobox.global.GlobalConfigMgr;
import com.dt.idobox.global.IUtils;
import com.dt.idobox.mgr.ChannelMgr;
import com.dt.idobox.noti.INotifiMgr;
import com.dt.idobox.task.CompareBoxData;
import com.dt.idobox.task.RqAppConfig;
import com.dt.idobox.task.RqBanr;
import com.dt.idobox.task.RqRateConfig;
import com.dt.idobox.task.RqSwitchConfig;
import com.dt.idobox.utils.DeviceUtil;
import com.dt.idobox.utils.FileHelper;
import com.dt.idobox.utils.HttpUtils;
import com.dt.idobox.utils.LayoutResIDUtils;
import com.dt.idobox.utils.LogHelper;
import com.dt.idobox.utils.NetworkUtils;
import com.dt.idobox.utils.PackageUtils;
import com.dt.idobox.utils.SerializableUtils;
import com.dt.idobox.utils.TimeUtil;
import com.dt.idobox.view.AutoScrollViewPager;
import com.google.gson.Gson;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 此对象主要工作： 1、进行一些基础的注册工作，基类view的加载工作 2、进行网络请求工作，并处理结果 3、注册一些与通知有关的广播接收器
 * 
 */
public class SSPelf implements BnrAdapter.OnBannerClickDownloadListener
{
    /**
     * Intent actions passed to jump2BoxActivity(int, String); of the three, this class itself
     * sends only ACTION_TAB_ABOUT, from jump2ToolAboutActivity.
     */
    public static final String ACTION_TAB_FIRST = "action_tab_first";
    public static final String ACTION_TAB_SECOND = "action_tab_second";
    public static final String ACTION_TAB_ABOUT = "action_tab_about";
    /**
     * Jump types handed to IBoxManager.getBoxIntent; jump2ToolAboutActivity uses JUMP_INNER_APP.
     */
    public static final int JUMP_INNER_APP = 0;
    public static final int JUMP_FROM_NOTIFCATION = 1;
    /**
     * Background resource applied to the box layout each time getBoxView builds the view.
     */
    private int mBoxBg;
    private IBoxView mIBoxView;
    private BoxAdapter mBoxAdapter;
    private Context mContext;
    /**
     * Current tab: 1 shows mTab1List, 2 shows mTab2List, 3 shows the about/feedback panel.
     * changeTabBtnState sets it, and load, both request tasks, logicListViewVisible and
     * adapterNotifyForInstall read it to decide what to display.
     */
    public int mCurTABMode = 1;
    private ListView mIListView;
    private LinearLayout mLogoLayout;

    private RelativeLayout mIListLayout;
    private RelativeLayout mBoxLayout;
    private RelativeLayout mTitleLayout;
    private Button mSettingBtn;
    /**
     * Set true when the user taps the update row and cleared after the first update callback, so
     * the shared listener shows a toast only for a check the user started.
     */
    private boolean isCheckUpdata;
    private Button mRetryBtn;

    private ProgressBar mBoxPro;
    /**
     * Each element is one list row holding up to three apps, as built by resetList. Reloads assign
     * a new list instead of clearing this one, so the adapter keeps the old list until setmList is
     * called again.
     */
    private ArrayList<ToolBoxListVO> mTab1List = new ArrayList<ToolBoxListVO>();
    public ArrayList<ToolBoxListVO> mTab2List = new ArrayList<ToolBoxListVO>();
    /**
     * One Gson instance shared by all three request tasks to parse server JSON.
     */
    public Gson mGson = new Gson();
    private TextView more_name_text;
    private ImageView more_app_icon;
    private LinearLayout more_info_ly;

    private RelativeLayout version_ry;
    private RelativeLayout updata_ry;
    private RelativeLayout fb_ry;
    private TextView aboutName;
    private TextView updataName;
    private TextView fbName;
    private TextView aboutInfo;
    private TextView fb_txt;
    private TextView tab_1_txt;
    private TextView tab_2_txt;
    /**
     * Banner pager inside the list header; assigned in getHeadView.
     */
    private AutoScrollViewPager mBnrView;
    private LinearLayout mPagesPointLayout;
    private ImageView feedback_icon_img;
    /**
     * One dot per banner page, sized from the JSON array length in showToolBoxBanner and filled by
     * addPagePoints.
     */
    private ImageView[] mPointImg;
    private LayoutInflater mInflater;
    private ImageView tab_1_icon_img;
    private ImageView tab_2_icon_img;
    private LinearLayout more_layout;
    private LinearLayout tab_1_layout;
    private LinearLayout tab_2_layout;
    private LinearLayout feedback_layout;
    /**
     * Volatile so the double-checked locking in getInstance never returns a half-built object to
     * another thread.
     */
    public static volatile SSPelf instance;
    /**
     * Banner adapter from the latest banner JSON; analysisBannerShow and
     * resetStatisticBannerHelper take the page count and package names from it.
     */
    private BnrAdapter mBnrAdapter;
    /**
     * Banner container in the header, shown by handler message 3 and hidden by message 4.
     */
    private RelativeLayout mBannerLayout;
    /**
     * One flag per banner page, set once that page's show event has been sent;
     * resetStatisticBannerHelper replaces it with an all-false array so pages are counted again.
     */
    private boolean[] statisticHelper;

    /**
     * Lazily creates the shared instance. Only the first caller's context is kept; contexts passed
     * on later calls are ignored.
     */
    public static SSPelf getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (SSPelf.class)
            {
                if (instance == null)
                {
                    // The Handler field is created during this constructor, so the thread that
                    // first calls getInstance must have a Looper.
                    instance = new SSPelf(context);
                }
            }
        }
        // The constructor is public as well, so code that calls it directly gets a separate
        // instance outside this singleton.
        return instance;
    }

    /**
     * Stores the context and sets up the server address and version before any request task builds
     * a URL from Constants.SERVER.
     */
    public SSPelf(Context context)
    {
        this.mContext = context;
        //初始化服务器地址和版本信息
        IUtils.initBoxServerUrlVersion(context);
    }

    /**
     * 初始化基础平台
     */
    public void initPlatform()
    {
        // Sets up shared services and copies cached configuration into static Constants.
        // Constants.UMENGCHANNEL set here is what resetList filters rows by, so this must run
        // before any list is loaded.
        IUtils.initImageLoaderConfig(mContext);
        INotifiMgr.mkSurePosition(mContext);
        Constants.CACHEAPKSIZE = GlobalConfigMgr.getCacheAPKDirSize(mContext);
        Constants.CACHEAPKTIME = GlobalConfigMgr.getCacheAPKTime(mContext);
        Constants.UMENGCHANNEL = ChannelMgr.getUmengChannel(mContext);
        // Runs before getBoxView and getHeadView, which size views from Constants.SCREEN_WIDTH and
        // SCREEN_HEIGHT.
        IUtils.initScreenSize(mContext);
        // getBoxView and getHeadView inflate through this, so getBoxView fails if initPlatform has
        // not run first.
        mInflater = LayoutInflater.from(mContext);
        IUtils.startAnalysisTimerAlarm(mContext);
        // Starts the app-config and switch-config tasks on the thread pool and runs the daily
        // rating check. None of them is awaited.
        initRq();
    }

    /**
     * 初始化延迟加载项目
     */
    private void initRq()
    {
        //请求应用配置
        new RqAppConfig(mContext).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
        //请求获取 推送通知是否开关
        new RqSwitchConfig(mContext).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
        //请求获取评分提醒
        rqRankForMarket();
    }

    /**
     * 返回IBoxView
     * 
     * @return
     */
    public IBoxView getBoxView()
    {
        // Builds a brand-new IBoxView on every call and rebinds every view field to it. Anything
        // still holding an earlier view stops receiving updates.
        mIBoxView = new IBoxView(mContext);
        mIListLayout = mIBoxView.getIListLayout();
        mIListView = mIBoxView.getIListView();
        mBoxLayout = mIBoxView.getBoxLayout();
        mBoxLayout.setBackgroundResource(mBoxBg);
        mLogoLayout = mIBoxView.getLogoLayout();

        // Views are looked up by resource name through LayoutResIDUtils rather than through
        // compiled R ids.
        mTitleLayout = (RelativeLayout) mIBoxView.findViewById(LayoutResIDUtils
                .getIdResIDByName(mContext, "title_layout"));
        mSettingBtn = (Button) mIBoxView.findViewById(LayoutResIDUtils
                .getIdResIDByName(mContext, "setting_btn"));
        // Shows or hides the title bar depending on the notification switch; see showTitle.
        showTitle(mTitleLayout);
        mRetryBtn = mIBoxView.getmRetryBtn();
        mBoxPro = mIBoxView.getBoxPro();
        // The banner header goes in before setAdapter, the order ListView has long required for
        // header views. This header is list position 0, which the banner-click code offsets by
        // one.
        mIListView.addHeaderView(getHeadView());
        mBoxAdapter = new BoxAdapter(mContext, mInflater);
        // mCallback is an instance-field initializer, so it already exists by the time this runs.
        // Tab switches made from inside the adapter go through it.
        mBoxAdapter.setmCallback(mCallback);

        mIListView.setAdapter(mBoxAdapter);

        // Retry simply reruns load, which rereads both caches and repeats the network requests.
        mRetryBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                load();
            }
        });
        //设置Setting的可见行
        if(Constants.isGPVersion)
            mSettingBtn.setVisibility(View.GONE);
        // The listener is attached even when the button has been hidden for the GP build.
        mSettingBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mContext.startActivity(new Intent(mContext,
                        ISettingActivity.class));
            }
        });

        more_layout = (LinearLayout) mIBoxView
                .findViewById(LayoutResIDUtils.getIdResIDByName(mContext,
                        "ido_toolbox_info"));
        more_name_text = (TextView) mIBoxView
                .findViewById(LayoutResIDUtils.getIdResIDByName(mContext,
                        "more_name"));
        more_app_icon = (ImageView) mIBoxView
                .findViewById(LayoutResIDUtils.getIdResIDByName(mContext,
                        "more_icon"));
        // Makes the about icon square with a side of one eighth of the screen height. For example,
        // 1920 px high gives 240 × 240.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) more_app_icon
                .getLayoutParams();
        lp.width = lp.height = Constants.SCREEN_HEIGHT / 8;
        more_app_icon.setLayoutParams(lp);
        more_app_icon.postInvalidate();

        more_info_ly = (LinearLayout) mIBoxView
                .findViewById(LayoutResIDUtils.getIdResIDByName(mContext,
                        "more_info"));
        // The about info block is a quarter of the screen height, so 1920 px gives 480 px.
        LinearLayout.LayoutParams lpMore = (LinearLayout.LayoutParams) more_info_ly
                .getLayoutParams();
        lpMore.height = Constants.SCREEN_HEIGHT / 4;
        more_info_ly.setLayoutParams(lpMore);
        more_info_ly.postInvalidate();

        updata_ry = (RelativeLayout) mIBoxView.findViewById(LayoutResIDUtils
                .getIdResIDByName(mContext, "more_info_updata_ry"));
        version_ry = (RelativeLayout) mIBoxView.findViewById(LayoutResIDUtils
                .getIdResIDByName(mContext, "more_info_about_ry"));
        fb_ry = (RelativeLayout) mIBoxView.findViewById(LayoutResIDUtils
                .getIdResIDByName(mContext, "more_info_fb_ry"));
        aboutName = (TextView) mIBoxView.findViewById(LayoutResIDUtils
                .getIdResIDByName(mContext, "more_info_about_name"));
        aboutInfo = (TextView) mIBoxView.findViewById(LayoutResIDUtils
                .getIdResIDByName(mContext, "more_info_about_info_text"));
        updataName = (TextView) mIBoxView.findViewById(LayoutResIDUtils
                .getIdResIDByName(mContext, "more_info_updata_name"));
        fbName = (TextView) mIBoxView
                .findViewById(LayoutResIDUtils.getIdResIDByName(mContext,
                        "more_info_fb_name"));

        // With no network this shows a toast only. Otherwise it forces an update check and
        // installs a listener that reports the result once.
        updata_ry.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (!NetworkUtils.isNetworkAvaialble(mContext))
                {
                    IUtils.inflaterToast(
                            mContext,
                            mContext.getString(LayoutResIDUtils
                                    .getStringResIDByName(mContext,
                                            "ido_network_unusual")));
                }
                else
                {
                    isCheckUpdata = true;
                    UmengUpdateAgent.forceUpdate(mContext);

                    UmengUpdateAgent
                            .setUpdateListener(new UmengUpdateListener()
                            {

                                @Override
                                public void onUpdateReturned(int updateStatus,
                                        UpdateResponse updateInfo)
                                {
                                    // The update listener is shared, so this flag keeps checks the
                                    // user did not start from showing toasts.
                                    if (isCheckUpdata)
                                    {
                                        // Status 1 shows the latest-version message and status 3
                                        // the network-error message. Any other status shows
                                        // nothing, but the flag is still cleared.
                                        switch (updateStatus)
                                        {
                                        case 1:
                                            IUtils.inflaterToast(
                                                    mContext,
                                                    mContext.getString(LayoutResIDUtils
                                                            .getStringResIDByName(
                                                                    mContext,
                                                                    "ido_last_version")));
                                            break;
                                        case 3:
                                            IUtils.inflaterToast(
                                                    mContext,
                                                    mContext.getString(LayoutResIDUtils
                                                            .getStringResIDByName(
                                                                    mContext,
                                                                    "ido_netwrok_error")));
                                            break;
                                        }
                                        isCheckUpdata = false;
                                    }
                                }
                            });
                }
            }
        });

        version_ry.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
            }
        });

        // Opens the feedback activity with a new FeedbackAgent on each tap.
        fb_ry.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                FeedbackAgent agent = new FeedbackAgent(mContext);
                agent.startFeedbackActivity();
            }
        });

        fb_txt = (TextView) mIBoxView
                .findViewById(LayoutResIDUtils.getIdResIDByName(mContext,
                        "fb_txt"));
        feedback_layout = (LinearLayout) mIBoxView.findViewById(LayoutResIDUtils
                .getIdResIDByName(mContext, "feedback_layout"));
        feedback_icon_img = (ImageView) mIBoxView
                .findViewById(LayoutResIDUtils.getIdResIDByName(mContext,
                        "feedback_icon"));
        tab_1_txt = (TextView) mIBoxView
                .findViewById(LayoutResIDUtils.getIdResIDByName(mContext,
                        "app_txt"));
        tab_1_layout = (LinearLayout) mIBoxView
                .findViewById(LayoutResIDUtils.getIdResIDByName(mContext,
                        "app_layout"));
        tab_1_icon_img = (ImageView) mIBoxView
                .findViewById(LayoutResIDUtils.getIdResIDByName(mContext,
                        "app_icon"));
        tab_2_txt = (TextView) mIBoxView
                .findViewById(LayoutResIDUtils.getIdResIDByName(mContext,
                        "must_app_txt"));
        tab_2_layout = (LinearLayout) mIBoxView
                .findViewById(LayoutResIDUtils.getIdResIDByName(mContext,
                        "must_app_layout"));
        tab_2_icon_img = (ImageView) mIBoxView
                .findViewById(LayoutResIDUtils.getIdResIDByName(mContext,
                        "must_app_icon"));

        // The three tab buttons each take a third of the screen width, so 1080 px gives 360 px
        // each.
        tab_1_layout.getLayoutParams().width = Constants.SCREEN_WIDTH / 3;
        tab_2_layout.getLayoutParams().width = Constants.SCREEN_WIDTH / 3;
        feedback_layout.getLayoutParams().width = Constants.SCREEN_WIDTH / 3;

        // 文字标题提取
        if (DeviceUtil.getLocalLanguage().contains("zh"))
        {
            // Chinese titles are used when the locale string contains "zh". These stored titles
            // are refreshed by RequestProConfigDiyBoxInfoTask.
            tab_1_txt.setText(GlobalConfigMgr.getTab1TitleNameCN(mContext));
            tab_2_txt.setText(GlobalConfigMgr.getTab2TitleNameCN(mContext));
        }
        else
        {
            tab_1_txt.setText(GlobalConfigMgr.getTab1TitleNameEN(mContext));
            tab_2_txt.setText(GlobalConfigMgr.getTab2TitleNameEN(mContext));
        }

        // 判断是否要开启“反馈”按钮
        if (!Constants.isShowFbBtn)
        {
            // When the feedback button is off, tab 3 and the about panel cannot be reached from
            // the tab bar.
            feedback_layout.setVisibility(View.GONE);
        }
        else
        {
            feedback_layout.setVisibility(View.VISIBLE);
        }

        // The feedback tab changes only the button state and panel visibility; no list is swapped.
        feedback_layout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                changeTabBtnState(3);
            }
        });

        // 根据是否要显示二阶段开关显示
        if (Constants.isShowTabSecond)
        {
            tab_2_layout.setVisibility(View.VISIBLE);
        }
        else
        {
            tab_2_layout.setVisibility(View.GONE);
        }
        // Button state is set first so that logicListViewVisible, called inside it, sees the new
        // mode. changeTabListData then swaps the adapter list and logs analytics.
        tab_1_layout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                changeTabBtnState(1);
                changeTabListData(1);
            }
        });
        // Tab 2 does the same as tab 1, and its callback also starts a fresh requestDiySearch on
        // every tap.
        tab_2_layout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                changeTabBtnState(2);
                changeTabListData(2);
            }
        });

        return mIBoxView;
    }

    /**
     * 加载数据
     */
    public void load()
    {
        // Does nothing until getBoxView has created the list view.
        if (mIListView != null)
        {
            mIListView.setVisibility(View.VISIBLE);
            // 根据开关和Tab标签的值来看是否显示导航标签
            if (mIBoxView.getIsShowTabLayout())
            {
                // The tab bar is shown only when IBoxView asks for it and
                // ChannelMgr.isBoxCloseByMtk is false; otherwise it stays hidden.
                if (!ChannelMgr.isBoxCloseByMtk(mContext))
                {
                    mIBoxView.getTabLayout().setVisibility(View.VISIBLE);
                }
                else
                {
                    mIBoxView.getTabLayout().setVisibility(View.GONE);
                }
            }
            else
            {
                mIBoxView.getTabLayout().setVisibility(View.GONE);
            }

            // New lists replace the old ones, and the cached data is shown at once so the screen
            // has content while the network tasks run.
            mTab1List = new ArrayList<ToolBoxListVO>();
            mTab2List = new ArrayList<ToolBoxListVO>();
            ToolBoxListVO listvo = null;
            try
            {
                listvo = (ToolBoxListVO) SerializableUtils
                        .readSerializableFile("toolSearch", mContext);
                if (listvo != null)
                {
                    // resetList returns rows of up to three apps, already sorted and filtered by
                    // channel.
                    mTab1List.addAll(resetList(listvo));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            ToolBoxListVO mustListVO = (ToolBoxListVO) SerializableUtils
                    .readSerializableFile("diySearch", mContext);
            if (mustListVO != null)
            {

                mTab2List.addAll(resetList(mustListVO));
            }
            // 请求工具箱列表
            new requestToolSearchTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
            // The second list is requested only when the second tab is enabled.
            if (Constants.isShowTabSecond)
            {
                // 请求工具箱定制
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    // Before HONEYCOMB this falls back to a plain execute().
                    new requestDiySearch().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    new requestDiySearch().execute();
                }
            }
            // The logo shows when neither cache file exists.
            if (listvo == null && mustListVO == null)
            {
                mLogoLayout.setVisibility(View.VISIBLE);
            }
            // If either list has rows, the current tab's list goes to the adapter and the logo is
            // hidden. In mode 3 no list is set, but the logo is still hidden.
            if ((mTab1List != null && mTab1List.size() > 0)
                    || (mTab2List != null && mTab2List.size() > 0))
            {
                switch (mCurTABMode)
                {
                case 1:
                    mBoxAdapter.setmList(mTab1List);
                    mBoxAdapter.changeTabAppsTitle(1);
                    break;
                case 2:
                    mBoxAdapter.setmList(mTab2List);
                    mBoxAdapter.changeTabAppsTitle(2);
                    break;
                }
                mLogoLayout.setVisibility(View.GONE);
            }
            else
            {
                // With both lists empty, the logo and the retry button are shown together.
                mLogoLayout.setVisibility(View.VISIBLE);
                mRetryBtn.setVisibility(View.VISIBLE);

            }

            // 设置itembackgroundDrawable
            mBoxAdapter.setItemBg(mIBoxView.getListItemBg());
            // All item styling comes from IBoxView again on every load, so a rebuilt view's
            // settings take effect here.
            mBoxAdapter.setItemFontColor(mIBoxView.getListItemFontColor());
            mBoxAdapter.setTabTitleTextNormalColor(mIBoxView
                    .getTabTitleTextNormalColor());
            mBoxAdapter.setTabTitleTextPressedColor(mIBoxView
                    .getTabTitleTextPressedColor());
            // 设置反馈按钮的字符串颜色
            mBoxAdapter.setFeedbackTextColor(mIBoxView.getFeedbackTextColor());
            // 设置反馈按钮的监听
            mBoxAdapter.setFbClickListener(mIBoxView
                    .getFeedbackOnClickListener());
            // 设置默认图片和错误图片ID
            mBoxAdapter.setDefaultImgResId(mIBoxView.getDefaultImgResId());
            mBoxAdapter.setErrorImgResId(mIBoxView.getErrorImgResId());
            if (mBoxAdapter != null)
            {

                mBoxAdapter.notifyDataSetChanged();
            }

            // 设置关于相关info
            more_name_text.setText(mIBoxView.getAppName());
            // Fills the about panel with the app name, icon and styling from IBoxView.
            more_name_text.setTextColor(mIBoxView.getAppNameTextColor());
            more_name_text.setTextSize(mIBoxView.getAppNameTextSize());
            more_app_icon.setImageResource(mIBoxView.getLogoImg());

            updata_ry.setBackgroundColor(mIBoxView.getAboutItemBg());
            version_ry.setBackgroundColor(mIBoxView.getAboutItemBg());
            fb_ry.setBackgroundColor(mIBoxView.getAboutItemBg());

            // The about label comes from a string resource; the body text comes from
            // IBoxView.getAboutInfo.
            aboutName.setText(mContext.getString(LayoutResIDUtils
                    .getStringResIDByName(mContext, "ido_versionname")));
            aboutInfo.setText(mIBoxView.getAboutInfo());
            aboutName.setTextColor(mIBoxView.getAboutItemTextColor());
            updataName.setTextColor(mIBoxView.getAboutItemTextColor());
            fbName.setTextColor(mIBoxView.getAboutItemTextColor());
            aboutInfo.setTextColor(mIBoxView.getAboutItemTextColor());

            aboutName.setTextSize(mIBoxView.getInfoTextSize());
            updataName.setTextSize(mIBoxView.getInfoTextSize());
            fbName.setTextSize(mIBoxView.getInfoTextSize());
            aboutInfo.setTextSize(mIBoxView.getInfoTextSize());

            //初始化banner
            initBanrData();
        }
    }

    /**
     * 控制ListView的显示隐藏
     */
    public void logicListViewVisible()
    {
        // Hides the list when the tab shown has no rows and shows it otherwise.
        mIListView.setVisibility(View.VISIBLE);
        // Mode 3 leaves the list visible, because changeTabBtnState hides the whole list layout
        // for the about panel instead.
        switch (mCurTABMode)
        {
        case 1:
            if (mTab1List == null || mTab1List.size() == 0)
            {
                mIListView.setVisibility(View.GONE);
            }
            break;
        case 2:
            if (mTab2List == null || mTab2List.size() == 0)
            {
                mIListView.setVisibility(View.GONE);
            }
            break;
        }
    }

    /**
     * RqBanr is given mHandler; that handler's cases 3 and 4 show or hide the banner.
     */
    public void initBanrData()
    {
        new RqBanr(mContext,mHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 根据配置对title进行处理
     * 
     * @param view
     */
    private void showTitle(View view)
    {
        // The title is visible only while the notification switch is off. If the check throws, the
        // exception is only printed and visibility is left as it was.
        try
        {
            if (!INotifiMgr.getNotifiSwitch())
            {
                view.setVisibility(View.VISIBLE);
            }
            else
            {
                view.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Passed to CompareBoxData through setBoxMsgChangeListener.
     */
    public interface BoxMsgChangeListener
    {
        public void onNewMsg();
    }

    /**
     * 进行点的初始化
     * 
     * @param length
     */
    private void initPointView(int length)
    {
        // Removes the old dots, then adds `length` new ones. mPointImg must already have at least
        // `length` slots.
        clearPagesPoint();
        for (int i = 0; i < length; i++)
        {
            ImageView pointImg = new ImageView(mContext);
            // addPagePoints builds its own dot view and stores it in mPointImg at index i.
            addPagePoints(i, pointImg);
        }
    }

    /**
     * 添加圆点
     * 
     * @param key
     */
    private void addPagePoints(int key, ImageView view)
    {
        try
        {
            ImageView pointView = new ImageView(mContext);
            // Dot 0 starts selected to match the pager's first page.
            if (key == 0)
            {
                pointView.setBackgroundResource(LayoutResIDUtils
                        .getDrawableResIDByName(mContext, "point_selected"));
            }
            else
            {
                pointView.setBackgroundResource(LayoutResIDUtils
                        .getDrawableResIDByName(mContext, "point_normal"));
            }
            mPagesPointLayout.addView(pointView);
            // If key is outside mPointImg, the exception is caught and printed after the dot has
            // already been added to the layout.
            mPointImg[key] = pointView;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 清除点
     */
    private void clearPagesPoint()
    {
        if (mPagesPointLayout != null)
        {
            mPagesPointLayout.removeAllViews();
        }
    }

    /**
     * Runs on the main thread from handler message 3. It does nothing before getBoxView has run.
     */
    private void showToolBoxBanner(String result)
    {
        if (mIBoxView != null)
        {
            try
            {
                // The banner payload must be a JSON array. A parse failure is printed and leaves
                // the previous banner in place.
                JSONArray objArray = new JSONArray(result);
                // Dots match the page count; for example, 4 banner entries give 4 dots.
                mPointImg = new ImageView[objArray.length()];
                initPointView(objArray.length());
                mBnrView.setVisibility(View.VISIBLE);
                
                mBnrAdapter = new BnrAdapter(objArray, mContext);
                // Banner clicks come back to onBannerClickDownload on this object.
                mBnrAdapter.setOnBannerClickListener(this);
                
                mBnrView.setAdapter(mBnrAdapter);
                // 自动滚动设置
                mBnrView.startAutoScroll(5000);
                mBnrView.setCycle(true);
                mBnrView.setScrollDurationFactor(3.0);
                mBnrView.setInterval(3000);
                mBnrView.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
                {
                    @Override
                    public void onPageSelected(int position)
                    {
                        // Every dot is set to selected, then every dot except `position` is reset
                        // to normal. With 4 pages and position 2, only dot 2 ends up selected.
                        for (int i = 0; i < mPointImg.length; i++)
                        {
                            mPointImg[i]
                                    .setBackgroundResource(LayoutResIDUtils
                                            .getDrawableResIDByName(mContext,
                                                    "point_selected"));
                            if (position != i)
                            {
                                mPointImg[i]
                                        .setBackgroundResource(LayoutResIDUtils
                                                .getDrawableResIDByName(
                                                        mContext,
                                                        "point_normal"));
                            }
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                    {
                        // onPageScrolled fires many times during a swipe. analysisBannerShow
                        // ignores pages already recorded, so each page's show event is sent once
                        // per reset.
                        analysisBannerShow(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state)
                    {

                    }
                });
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * 清空一下 批量统计共享数据
     */
    public void resetStatisticBannerHelper(){
        // Does nothing when there is no banner adapter or it has no pages; the old flags then stay
        // in use.
        if(mBnrAdapter!=null&&mBnrAdapter.getDataCount()>0)
            statisticHelper = new boolean[mBnrAdapter.getDataCount()];
    }

    /**
     * Synchronized because the flag array is checked and then set in one step.
     */
    public synchronized void analysisBannerShow(int position)
    {
        // The array is created lazily from the adapter's page count, so position must be less than
        // that count.
        if(statisticHelper == null)
            statisticHelper = new boolean[mBnrAdapter.getDataCount()];
        if(!statisticHelper[position]){
            // The event name is the host package, then "_ibox_scroll_banner_show_", then the
            // package of the banner's app.
            statisticHelper[position] = true;
            //banner 展示
            new AnalysisMgr(mContext.getPackageName() + "_"
                    + "ibox_scroll_banner_show"+"_"+mBnrAdapter.getPackageNameByPosition(position),mContext).start();
        }
    }
    /**
     * 切换状态列表
     * @param tabMode
     */
    private void changeTabListData(int tabMode)
    {
        // Tab 1 leaves the button drawables to changeTabBtnState. Tab 2 sets them again here,
        // matching what changeTabBtnState(2) already applied. Any other mode is ignored.
        switch (tabMode)
        {
        case 1:
            mBoxAdapter.changeTabAppsTitle(1);
            // Swaps the adapter to mTab1List, refreshes through the handler and logs the uv and pv
            // events.
            mCallback.changeAppsList();

            break;
        case 2:
            mBoxAdapter.changeTabAppsTitle(2);
            // Swaps the adapter to mTab2List and also starts a new second-list request.
            mCallback.changeMustInstallList();
            tab_1_layout
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_top_banner_normal"));
            tab_1_icon_img
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_recommend_app_normal"));
            tab_2_layout
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_top_banner_pressed"));
            tab_2_icon_img
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_installed_necessary_pressed"));
            break;

        default:
            break;
        }
    }

    private void changeTabBtnState(int tabMode)
    {
        // The mode is stored before logicListViewVisible runs, because that method reads
        // mCurTABMode. Modes 1 and 2 show the list layout and hide the about panel; mode 3 does
        // the reverse. Other values change nothing.
        switch (tabMode)
        {
        case 1:
            mCurTABMode = 1;
            mIListLayout.setVisibility(View.VISIBLE);
            logicListViewVisible();
            more_layout.setVisibility(View.GONE);

            tab_1_layout
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_top_banner_pressed"));
            tab_1_icon_img
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_recommend_app_pressed"));
            tab_2_layout
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_top_banner_normal"));
            tab_2_icon_img
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_installed_necessary_normal"));
            feedback_layout.setBackgroundResource(LayoutResIDUtils
                    .getDrawableResIDByName(mContext, "ido_top_banner_normal"));
            feedback_icon_img.setBackgroundResource(LayoutResIDUtils
                    .getDrawableResIDByName(mContext, "ido_feedback_normal"));
            break;
        case 2:
            mCurTABMode = 2;
            mIListLayout.setVisibility(View.VISIBLE);
            logicListViewVisible();
            more_layout.setVisibility(View.GONE);

            tab_1_layout
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_top_banner_normal"));
            tab_1_icon_img
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_recommend_app_normal"));
            tab_2_layout
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_top_banner_pressed"));
            tab_2_icon_img
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_installed_necessary_pressed"));
            feedback_layout.setBackgroundResource(LayoutResIDUtils
                    .getDrawableResIDByName(mContext, "ido_top_banner_normal"));
            feedback_icon_img.setBackgroundResource(LayoutResIDUtils
                    .getDrawableResIDByName(mContext, "ido_feedback_normal"));
            break;
        case 3:
            mCurTABMode = 3;
            mIListLayout.setVisibility(View.GONE);
            more_layout.setVisibility(View.VISIBLE);

            feedback_layout.setBackgroundResource(LayoutResIDUtils
                    .getDrawableResIDByName(mContext, "ido_top_banner_pressed"));
            feedback_icon_img.setBackgroundResource(LayoutResIDUtils
                    .getDrawableResIDByName(mContext, "ido_feedback_pressed"));
            tab_1_layout
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_top_banner_normal"));
            tab_1_icon_img
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_recommend_app_normal"));
            tab_2_layout
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_top_banner_normal"));
            tab_2_icon_img
                    .setBackgroundResource(LayoutResIDUtils
                            .getDrawableResIDByName(mContext,
                                    "ido_installed_necessary_normal"));
            break;
        }
    }

    /**
     * A Handler created without a Looper argument binds to the thread that constructs this object,
     * so these cases run on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
        // Overriding dispatchMessage sends every message straight to this switch. Message 1
        // refreshes the adapter, 2 shows the network toast, 3 shows the banner, and 4 hides it.
        public void dispatchMessage(Message msg)
        {
            switch (msg.what)
            {
            case 1:
                if (mBoxAdapter != null)
                    mBoxAdapter.notifyDataSetChanged();
                break;
            case 2:
                Toast.makeText(
                        mContext,
                        mContext.getString(LayoutResIDUtils
                                .getStringResIDByName(mContext,
                                        "ido_network_unusual")),
                        Toast.LENGTH_SHORT).show();
                break;
            case 3:
                if(mBannerLayout!=null)
                    mBannerLayout.setVisibility(View.VISIBLE);
                // Senders of message 3 must put the banner JSON String in msg.obj.
                String result = (String)msg.obj;
                showToolBoxBanner(result);
                if (mBoxAdapter != null)
                {
                    mBoxAdapter.notifyDataSetChanged();
                }
                break;
            case 4:
                if(mBannerLayout!=null)
                    mBannerLayout.setVisibility(View.GONE);
                break;
            }
        };
    };
    
    /**
     * 获得headerView
     * 
     * @return
     */
    private View getHeadView()
    {
        // Inflated without a parent; ListView supplies the header's layout parameters when it is
        // added.
        View view = mInflater.inflate(LayoutResIDUtils.getLayoutResIDByName(
                mContext, "ido_toolbox_banner"), null);
        mBnrView = (AutoScrollViewPager) view.findViewById(LayoutResIDUtils
                .getIdResIDByName(mContext, "banner"));
        mBnrView.getLayoutParams().width = Constants.SCREEN_WIDTH;
        // The banner fills the screen width at a 4.5:1 ratio, so 1080 px wide gives 240 px high.
        mBnrView.getLayoutParams().height = (int) (Constants.SCREEN_WIDTH / 4.5f);
        mBannerLayout = 
                (RelativeLayout) view.findViewById(LayoutResIDUtils.getIdResIDByName(mContext,"banner_layout"));
        
        // Dot container used by initPointView and clearPagesPoint.
        mPagesPointLayout = (LinearLayout) view.findViewById(LayoutResIDUtils
                .getIdResIDByName(mContext, "pages_point_layout"));
        return view;
    }

    /**
     * 处理list数据
     * 
     * @param volist
     * @return arraylist
     */
    private ArrayList<ToolBoxListVO> resetList(ToolBoxListVO volist)
    {
        // Returns null when volist or its data is null. Otherwise it changes volist.data in place:
        // it sets install and update flags, reorders, drops rows by channel, then splits the
        // result into rows of three.
        ArrayList<ToolBoxListVO> list = null;
        if (volist != null && volist.data != null)
        {
            list = new ArrayList<ToolBoxListVO>();
            ToolBoxListVO toolList = new ToolBoxListVO();
            toolList.data = new ArrayList<ToolBoxVO>();
            try
            {
                // 检查是否已经安装
                for (int i = 0; i < volist.data.size(); i++)
                {
                    // Each app's isInstall and isUpdate flags are recomputed against the device on
                    // every call, so reloading the cache picks up installs and updates.
                    if (PackageUtils.isAppInstalled(mContext,
                            volist.data.get(i).packageName))
                    {
                        volist.data.get(i).isInstall = true;
                    }
                    else
                    {
                        volist.data.get(i).isInstall = false;
                    }
                    // 这里需要安装新版本,新版本才显示update
                    if (IUtils.isNewUpdate(mContext,
                            volist.data.get(i).packageName,
                            volist.data.get(i).versionCode))
                    {
                        volist.data.get(i).isUpdate = true;
                    }
                    else
                    {
                        volist.data.get(i).isUpdate = false;
                    }

                }
                // 已安装且可更新的放到最前面，已安装无更新的放到最后面
                ArrayList<ToolBoxVO> updateList = new ArrayList<ToolBoxVO>();
                // Installed apps with an update collect in updateList and installed apps without
                // one in openList. The loop below removes both kinds from volist.data.
                ArrayList<ToolBoxVO> openList = new ArrayList<ToolBoxVO>();
                for (int i = 0; i < volist.data.size(); i++)
                {
                    // This check is always true inside the outer loop; the real work is the inner
                    // loop, which removes installed items from volist.data while scanning it and
                    // steps j back after each removal, so no item is skipped.
                    if (i <= volist.data.size() - 1)
                    {
                        for (int j = 0; j < volist.data.size(); j++)
                        {
                            if (volist.data.get(j).isInstall)
                            {
                                if (volist.data.get(j).isUpdate)
                                {
                                    updateList.add(volist.data.get(j));
                                }
                                else
                                {
                                    openList.add(volist.data.get(j));
                                }
                                volist.data.remove(j--);
                            }
                        }
                    }
                }
                // Final order: installed with update, then not installed in server order, then
                // installed without update. For example, [A installed+update, B, C installed, D]
                // becomes [A, B, D, C].
                if (updateList != null && updateList.size() > 0)
                {
                    volist.data.addAll(0, updateList);

                }
                if (openList != null && openList.size() > 0)
                {
                    volist.data.addAll(openList);
                }

                // When extInfo3 is present with extInfo1_extField1 equal to 0, extInfo1 acts as an
                // allow-list: the app is dropped unless it contains the channel. Otherwise it acts
                // as a deny-list and the app is dropped if it contains the channel. An empty
                // channel or an empty extInfo1 keeps the app. With channel "x" and extInfo1 "x,y",
                // the first case keeps it and the second drops it.
                ArrayList<ToolBoxVO> removeListByChannel = new ArrayList<ToolBoxVO>();
                for (int i = 0; i < volist.data.size(); i++)
                {
                    if (volist.data.get(i).extInfo3 != null
                            && volist.data.get(i).extInfo3.extInfo1_extField1 == 0)
                    {
                        if (!TextUtils.isEmpty(Constants.UMENGCHANNEL)
                                && !TextUtils.isEmpty(volist.data.get(i).extInfo1)
                                && !volist.data.get(i).extInfo1.contains(
                                        Constants.UMENGCHANNEL))
                        {
                            removeListByChannel.add(volist.data.get(i));
                        }

                    }
                    else
                    {
                        if (!TextUtils.isEmpty(Constants.UMENGCHANNEL)
                                && !TextUtils.isEmpty(volist.data.get(i).extInfo1)
                                && volist.data.get(i).extInfo1.contains(
                                        Constants.UMENGCHANNEL))
                        {

                            removeListByChannel.add(volist.data.get(i));
                        }
                    }
                }
                volist.data.removeAll(removeListByChannel);

                // Splits the apps into rows of three. A row closes after indices 2, 5, 8 and so
                // on, and the last index closes any partial row; 7 apps give rows of 3, 3 and 1.
                for (int i = 0; i < volist.data.size(); i++)
                {

                    toolList.data.add(volist.data.get(i));

                    if ((i + 1) % 3 == 0 && i != 0)
                    {
                        list.add(toolList);
                        toolList = new ToolBoxListVO();
                        toolList.data = new ArrayList<ToolBoxVO>();
                    }

                    if (i == volist.data.size() - 1)
                    {
                        list.add(toolList);
                    }
                }
                // With an exact multiple of three, the last index both closes a full row and then
                // adds the fresh empty one. With 6 apps that gives [3, 3, 0], and this step
                // removes the empty trailing row.
                if (list.size() > 0
                        && list.get(list.size() - 1).data != null
                        && list.get(list.size() - 1).data.size() == 0)
                {
                    list.remove(list.size() - 1);
                }
            }
            catch (Exception e)
            {
                // An exception here is only printed, and whatever rows were built so far are
                // returned.
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * 工具箱列表请求
     * 
     */
    class requestToolSearchTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Fetches the first list from SERVER + "service/toolSearch.do?pkg=" plus the host package.
         * An empty body gives null, and a thrown exception also sends handler message 2 for the
         * network toast.
         */
        @Override
        protected String doInBackground(Void... params)
        {
            String s = null;
            try
            {
                s = HttpUtils.commonGet(
                        mContext,
                        Constants.SERVER + "service/toolSearch.do?pkg="
                                + mContext.getPackageName());
                if (!TextUtils.isEmpty(s))
                {
                    return s;
                }
            }
            catch (Exception e)
            {
                mHandler.sendEmptyMessage(2);
            }

            return null;
        }

        /**
         * Runs on the main thread. A null result parses to null in Gson, so only the spinner and
         * list visibility change.
         */
        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                mBoxPro.setVisibility(View.GONE);
                ToolBoxListVO listvo = mGson
                        .fromJson(result, ToolBoxListVO.class);
                if (listvo != null && listvo.data != null)
                {
                    // The parsed object is written to the "toolSearch" cache before resetList
                    // reorders and filters it.
                    SerializableUtils
                            .inputSerializableFile(listvo, "toolSearch",
                                    mContext);
                    mTab1List = new ArrayList<ToolBoxListVO>();
                    mTab1List.addAll(resetList(listvo));

                    // Fresh rows are displayed only while tab 1 is current; otherwise they wait in
                    // mTab1List for the next switch to tab 1.
                    if (mCurTABMode == 1)
                    {
                        mBoxAdapter.setmList(mTab1List);
                        mBoxAdapter.notifyDataSetChanged();
                        mLogoLayout.setVisibility(View.GONE);
                    }
                }
                if (mCurTABMode == 1)
                    logicListViewVisible();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute()
        {
            // The spinner shows only once getBoxView has created it.
            if (mBoxPro != null)
            {
                mBoxPro.setVisibility(View.VISIBLE);
                super.onPreExecute();
            }
        }
    }

    class requestDiySearch extends AsyncTask<Void, Void, String>
    {
        /**
         * Same pattern for the second list at "service/diySearch.do", except that failures are
         * only printed and show no toast.
         */
        @Override
        protected String doInBackground(Void... params)
        {
            String s = null;
            try
            {
                s = HttpUtils.commonGet(mContext, Constants.SERVER
                        + "service/diySearch.do?pkg="
                        + mContext.getPackageName());
                if (!TextUtils.isEmpty(s))
                {
                    return s;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                // Starts the tab-title config request every time this task finishes, whatever the
                // list result was.
                new RequestProConfigDiyBoxInfoTask().execute();
                ToolBoxListVO listvo = mGson
                        .fromJson(result, ToolBoxListVO.class);
                if (listvo != null && listvo.data != null)
                {
                    SerializableUtils.inputSerializableFile(listvo,
                            "diySearch", mContext);
                    mTab2List = new ArrayList<ToolBoxListVO>();
                    mTab2List.addAll(resetList(listvo));

                    // The second list reaches the adapter only while tab 2 is current; the rows
                    // are kept in mTab2List either way.
                    if (mCurTABMode == 2)
                    {
                        mBoxAdapter.setmList(mTab2List);
                        mBoxAdapter.notifyDataSetChanged();
                        mLogoLayout.setVisibility(View.GONE);
                    }
                }
                if (mCurTABMode == 2)
                    logicListViewVisible();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives tab changes from changeTabListData and from the adapter through setmCallback.
     */
    BoxAdapter.ChangeTabCallBack mCallback = new BoxAdapter.ChangeTabCallBack()
    {

        @Override
        public void changeAppsList()
        {
            mBoxAdapter.setmList(mTab1List);
            // The refresh goes through the handler as message 1. Each switch logs a uv event typed
            // AnalysisMgr.TYPE_UV and a plain pv event.
            mHandler.sendEmptyMessage(1);
            // 统计两个事件，分别是uv和pv
            new AnalysisMgr(mContext.getPackageName() + "_" + "ibox_apps_uv",
                    mContext, AnalysisMgr.TYPE_UV).start();
            new AnalysisMgr(mContext.getPackageName() + "_" + "ibox_apps_pv",
                    mContext).start();
        }

        @Override
        public void changeMustInstallList()
        {
            // The analytics and list swap need the adapter, but the second-list request below
            // starts even when it is null.
            if (mBoxAdapter != null)
            {

                mBoxAdapter.setmList(mTab2List);
                mHandler.sendEmptyMessage(1);
                // 统计两个事件，分别是uv和pv
                new AnalysisMgr(mContext.getPackageName() + "_"
                        + "ibox_zenvivel_uv", mContext, AnalysisMgr.TYPE_UV).start();
                new AnalysisMgr(mContext.getPackageName() + "_"
                        + "ibox_zenvivel_pv", mContext).start();

            }
            new requestDiySearch().execute();
        }
    };

    /**
     * 评分提醒获取
     */
    public void rqRankForMarket()
    {
        // Asks for the rating config only if the user has not rated and no rating alert fell on
        // today. The current time is passed to checkSameDay in seconds.
        if (!GlobalConfigMgr.getIsRank(mContext)
                && !TimeUtil
                        .checkSameDay(GlobalConfigMgr.getLastRankAlertTime(mContext),
                                System.currentTimeMillis() / 1000))
        {
            new RqRateConfig(mContext).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    class RequestProConfigDiyBoxInfoTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Fetches "service/proConfig.do?code=DIYBOX_INFO" for the host package. It copies the four
         * tab titles into static Constants, downloads the icon into Constants.ICONDIR under a name
         * derived from its URL, and serializes the response to "proconfigdiyboxinfo". Any
         * exception, including missing nested data, is printed and nothing is updated.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                String result = HttpUtils.commonGet(mContext, Constants.SERVER
                        + "service/proConfig.do?code=DIYBOX_INFO&pkg="
                        + mContext.getPackageName());
                ProConfigDiyBoxInfoVO vo = mGson.fromJson(result,
                        ProConfigDiyBoxInfoVO.class);
                if (vo != null)
                {
                    Constants.TAB_chTitle = vo.data.DIYBOX_INFO.chTitle;
                    Constants.TAB_enTitle = vo.data.DIYBOX_INFO.enTitle;
                    Constants.TAB_subChTitle = vo.data.DIYBOX_INFO.subChTitle;
                    Constants.TAB_subEnTitle = vo.data.DIYBOX_INFO.subEnTitle;
                    if (!TextUtils.isEmpty(vo.data.DIYBOX_INFO.icon))
                    {
                        FileHelper.downFile(vo.data.DIYBOX_INFO.icon,
                                Constants.ICONDIR,
                                IUtils.getIconNameByUrl(vo.data.DIYBOX_INFO.icon));
                    }
                    SerializableUtils.inputSerializableFile(Constants.IBOXDIR,
                            vo, "proconfigdiyboxinfo");

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs even when the fetch failed, in which case the static titles keep whatever values
         * they held before. The chosen titles are saved to GlobalConfigMgr, and getBoxView reads
         * them from there the next time it runs.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            if (mBoxAdapter != null)
            {

                // The same "zh" locale test as getBoxView picks the Chinese or English pair.
                if (DeviceUtil.getLocalLanguage().contains("zh"))
                {
                    tab_1_txt.setText(Constants.TAB_chTitle);
                    tab_2_txt.setText(Constants.TAB_subChTitle);
                    GlobalConfigMgr.setTab1TitleNameCN(mContext,
                            Constants.TAB_chTitle);
                    GlobalConfigMgr.setTab2TitleNameCN(mContext,
                            Constants.TAB_subChTitle);

                }
                else
                {
                    tab_1_txt.setText(Constants.TAB_enTitle);
                    tab_2_txt.setText(Constants.TAB_subEnTitle);
                    GlobalConfigMgr.setTab1TitileNameEN(mContext,
                            Constants.TAB_enTitle);
                    GlobalConfigMgr.setTab2TitleNameEN(mContext,
                            Constants.TAB_subEnTitle);
                }

                mBoxAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 跳转到工具箱
     */
    public void jump2BoxActivity(int jumpType)
    {
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity.
        Intent intent = IBoxManager.getBoxIntent(jumpType, mContext);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void jump2BoxActivity(int jumpType, String jumpAction)
    {
        Intent intent = IBoxManager.getBoxIntent(jumpType, mContext);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The action travels with the box intent; jump2ToolAboutActivity passes ACTION_TAB_ABOUT.
        intent.setAction(jumpAction);
        mContext.startActivity(intent);
    }

    public void jump2ToolAboutActivity()
    {
        jump2BoxActivity(JUMP_INNER_APP, SSPelf.ACTION_TAB_ABOUT);
    }

    /**
     * Download-error broadcast: marks the adapter's download status 3 and refreshes through the
     * handler.
     */
    public BroadcastReceiver errordownReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (mBoxAdapter != null)
            {
                mBoxAdapter.setDownAppStatus(3);
                mHandler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Download-cancel broadcast: marks status 2 and refreshes.
     */
    public BroadcastReceiver stopdownReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (mBoxAdapter != null)
            {
                mBoxAdapter.setDownAppStatus(2);
                mHandler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Progress broadcast: copies the apk name and both sizes into the adapter, sets status 1 and
     * refreshes.
     */
    public BroadcastReceiver downReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String name = intent.getStringExtra("apkName");
            // Missing extras give 0. The long sizes are cast to int, so values above
            // Integer.MAX_VALUE wrap around.
            int fileSize = (int) intent.getLongExtra("fileSize",
                    0);
            int downLoadFileSize = (int) intent
                    .getLongExtra("downLoadFileSize", 0);
            if (mBoxAdapter != null)
            {
                mBoxAdapter.setmDownName(name);
                mBoxAdapter.setmDownloadCount(fileSize);
                mBoxAdapter.setmDownloadCurrent(downLoadFileSize);
                mBoxAdapter.setDownAppStatus(1);
                mHandler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Where an app sits in a tab list: position is the row index and innderPosition the slot, 0 to
     * 2, within that row.
     */
    static class Position
    {
        int position;
        int innderPosition;
        public Position(int position, int innderPosition)
        {
            this.position = position;
            this.innderPosition = innderPosition;
        }
    }

    /**
     * Registers the three download receivers on mContext. Each registration must be paired with
     * unRegisterDownLoadReceiver.
     */
    public void registerDownLoadReceiver()
    {
        mContext.registerReceiver(downReceiver, new IntentFilter(
                "com.notifcation.action.download"));
        mContext.registerReceiver(stopdownReceiver, new IntentFilter(
                "com.notifcation.action.cancel"));
        mContext.registerReceiver(errordownReceiver, new IntentFilter(
                "com.notifcation.action.error"));
    }

    public void unRegisterDownLoadReceiver()
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so call this only after registerDownLoadReceiver.
        mContext.unregisterReceiver(downReceiver);
        mContext.unregisterReceiver(stopdownReceiver);
        mContext.unregisterReceiver(errordownReceiver);
    }

    /**
     * 当不处于“关于”的时候才会刷新响应听
     */
    public void adapterNotifyForInstall()
    {
        // Rebuilds the current tab from its cache so resetList recomputes install and update
        // flags. Mode 3 does nothing.
        if (mCurTABMode != 3)
        {
            if (mBoxAdapter != null)
            {
                // The reloaded list replaces the list of the tab being shown.
                ArrayList<ToolBoxListVO> list = new ArrayList<ToolBoxListVO>();
                if (mCurTABMode == 1)
                    mTab1List = list;
                else
                    mTab2List = list;
                try
                {
                    ToolBoxListVO listvo = null;
                    switch (mCurTABMode)
                    {
                    case 1:
                        listvo = (ToolBoxListVO) SerializableUtils
                                .readSerializableFile("toolSearch", mContext);
                        break;
                    case 2:
                        listvo = (ToolBoxListVO) SerializableUtils
                                .readSerializableFile("diySearch", mContext);
                        break;
                    default:
                        break;
                    }

                    // If the cache file is missing, the tab's field holds the new empty list while
                    // the adapter keeps showing the old one.
                    if (listvo != null)
                    {
                        list.addAll(resetList(listvo));
                        mBoxAdapter.setmList(list);
                        mHandler.sendEmptyMessage(1);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public BoxMsgChangeListener msgChangeListener;

    /**
     * Stores the listener and at once starts CompareBoxData with it on the thread pool.
     */
    public void setBoxMsgChangeListener(BoxMsgChangeListener listener)
    {
        this.msgChangeListener = listener;
        new CompareBoxData(mContext, msgChangeListener).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts true so the first banner click is accepted.
     */
    private boolean isBannerClickHandled = true;
    
    /**
     * Log tag for banner-click messages.
     */
    private String TAG = "ZenviVelBox";

    
    @Override
    public void onBannerClickDownload(String appPackage,int clickType)
    {
        // Stops banner clicks from piling up: a new click is ignored until the scheduled
        // positioned click finishes, or the app is in neither list, and sets this flag back to
        // true.
        if (isBannerClickHandled)
        {
            isBannerClickHandled = false;
            boolean isInToolBox = true;
            Position positionLocation = null;
            // Tab 1 is searched first, so a package present in both lists opens tab 1.
            positionLocation = getPositionByPackageName(mTab1List, appPackage);
            
            if(positionLocation==null)
            {
                isInToolBox = false;
                positionLocation = getPositionByPackageName(mTab2List, appPackage);
            }
            if(positionLocation==null)
            {
                LogHelper.e(TAG,"banner上的应用不存在于当前的推荐列表中或者必备列表中");
                isBannerClickHandled = true;
            }
            else
            {
                // performClick runs the tab listener, which switches the adapter's list before the
                // list is scrolled.
                if(isInToolBox)
                    tab_1_layout.performClick();
                else
                    tab_2_layout.performClick();
                Toast.makeText(mContext,mContext.getString(LayoutResIDUtils.getStringResIDByName(mContext, "ido_wait_for_init")),Toast.LENGTH_SHORT).show();
                // Scrolls toward the row; after 500 ms the runnable checks that it is on screen
                // and retries until it is.
                mIListView.setSelection(positionLocation.position);
                // new Handler() binds to the calling thread's Looper, which here is the main
                // thread.
                new Handler().postDelayed(new DownloadWhenAlreadyPositioned(positionLocation,clickType), 500);
            }

        }
    }
    
    /**
     * Linear scan over rows and their apps that returns the first match, or null. An app in the
     * third slot of the second row gives Position(1, 2).
     */
    public Position getPositionByPackageName(ArrayList<ToolBoxListVO> list,String packageName){
        
        for(int i=0;i<list.size();i++)
        {
            ToolBoxListVO tblv = list.get(i);
            for(int j=0;j<tblv.data.size();j++)
            {
                ToolBoxVO tbv = tblv.data.get(j);
                if(tbv.packageName.equals(packageName))
                {
                    return new Position(i, j);
                }
            }
        }
        return null;
    }
    
    /**
     * banner 点击后滚动到对应列表项，再触发该项的点击
     */
    private class DownloadWhenAlreadyPositioned implements Runnable{
        
        /**
         * Target row and slot; position is the row index without the header.
         */
        private Position mPosition;
        /**
         * 0 marks a click that came from the banner; 1 is handled as a plain click.
         */
        private int clickType  = 0;
        
        public DownloadWhenAlreadyPositioned(Position position,int clickType)
        {
            this.mPosition = position;
            this.clickType = clickType;
        }
        @Override
        public void run()
        {
            // The row counts as on screen when list position position + 1, which includes the
            // header, lies between the first and last visible positions.
            if(mIListView.getFirstVisiblePosition()<=mPosition.position+1 && mPosition.position+1<=mIListView.getLastVisiblePosition())
            {
                // The +1 skips the banner header view that getBoxView adds to the list, so row n
                // is list position n + 1 and child n - first + 1. Example: with first visible 2
                // and target row 4, child index 3 is used.
                View view = mIListView.getChildAt(mPosition.position - mIListView.getFirstVisiblePosition()+1);
                // The Holder is the tag BoxAdapter stored on the row view, holding the three slot
                // layouts.
                BoxAdapter.Holder holder = (BoxAdapter.Holder) view.getTag();
                // For type 0, the static BoxAdapter.sIsFromBnrClick is set before the click so the
                // adapter's handler can see where the click came from.
                switch (clickType)
                {
                case 0:
                    BoxAdapter.sIsFromBnrClick = true;
                    break;
                case 1:
                    
                    break;
                }
                // The slot index picks which of the row's three layouts gets the click.
                switch (mPosition.innderPosition)
                {
                case 0:
                    holder.layout_1.performClick();
                    break;
                case 1:
                    holder.layout_2.performClick();
                    break;
                case 2:
                    holder.layout_3.performClick();
                    break;
                }
                // Clears the guard only after the click has run, so banner clicks stay blocked
                // while a search is in progress.
                isBannerClickHandled = true;
            }
            else
            {
                // If the row is still off screen, this scrolls again and reschedules itself every
                // 500 ms with the same target, and the guard stays false until the row appears.
                mIListView.setSelection(mPosition.position);
                new Handler().postDelayed(new DownloadWhenAlreadyPositioned(mPosition,clickType), 500);
            }
            
        }
    }
    
}
