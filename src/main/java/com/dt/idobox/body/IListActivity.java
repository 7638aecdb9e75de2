/*
 * Shows a tool box of recommended apps in two tabbed lists, plus an about/feedback panel and a
 * scrolling banner header. onCreate reads the launch extra jumpType (0 by default, or 1), which
 * picks the analytics event names, the about panel's content and the update-check path. It then
 * builds the views and fills the lists first from the serialized caches "toolSearch" and
 * "diySearch", then from async server requests. resetList turns each result into rows of three,
 * stored in mList (tab 1) or mTab2List (tab 2), and mCurTabMode decides which one the shared
 * BoxAdapter shows. Banner clicks scroll to the matching row and click its cell after a delay, and
 * download broadcasts registered in onStart feed progress into the adapter.
 */
package com.dt.idobox.body;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.dt.idobox.global.Constants;
import com.dt.idobox.global.GlobalConfigMgr;
import com.dt.idobox.global.IUtils;
import com.dt.idobox.mgr.ChannelMgr;
import com.dt.idobox.noti.INotification;
import com.dt.idobox.task.RqBaner;
import com.dt.idobox.task.RqSwitchConfig;
import com.dt.idobox.utils.DeviceUtil;
import com.dt.idobox.utils.HttpUtils;
import com.dt.idobox.utils.LayoutResIDUtils;
import com.dt.idobox.utils.LogHelper;
import com.dt.idobox.utils.NetworkUtils;
import com.dt.idobox.utils.PackageUtils;
import com.dt.idobox.utils.SerializableUtils;
import com.dt.idobox.view.AutoScrollViewPager;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity that owns every view, list and task of the tool box; its inner tasks and receivers read
 * and write its fields directly.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class IListActivity extends FragmentActivity implements OnClickListener, BnrAdapter.OnBannerClickDownloadListener {
	private Context mContext;
	private Button mPreviousBtn, mRetryBtn, mSettingBtn;
	private ProgressBar mBoxPro;
	private LinearLayout mLogoLayout, tab_layout;
	private BoxAdapter mBoxAdapter;
	private ListView mIListView;
	private RelativeLayout mIListLayout, mBannerLayout, updata_ry, info_ry, fb_ry;
	/**
	 * Shared by the two list-fetching tasks to parse each server response into a ToolBoxListVO.
	 */
	private Gson mGson = new Gson();
	/**
	 * Rows for tab 2, each holding up to three entries built by resetList; replaced by a new list
	 * after each successful fetch.
	 */
	public ArrayList<ToolBoxListVO> mTab2List = new ArrayList<ToolBoxListVO>();
	/**
	 * Launch mode taken from the "jumpType" extra. Value 1 selects the "notifcation_" event names
	 * and is passed to the adapter as its notification flag; any other value leaves most switches
	 * on it with no effect.
	 */
	private int mJumpType = 0;
	/**
	 * Parsed from the configured URI in initSettingBtn; swapped for an ISettingActivity intent on
	 * the first click if it names no component.
	 */
	Intent mSettingIntent = null;


	/**
	 * Swaps the adapter between the two tab lists and logs a view event for the chosen tab; the
	 * tab click listeners call it, and it is also handed to the adapter.
	 */
	BoxAdapter.ChangeTabCallBack mCallback=new BoxAdapter.ChangeTabCallBack() {

		@Override
		public void changeMustInstallList() {


			if(mBoxAdapter!=null){

				// The list reference is set on the calling thread, and only the redraw is posted
				// to the UI thread.
				mBoxAdapter.setmList(mTab2List);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mBoxAdapter.notifyDataSetChanged();
					}
				});
					// Sends one UV and one PV event per tab switch, named by launch mode; other
					// jumpType values send nothing.
					switch (mJumpType) {
					case 0:
						new AnalysisMgr("ibox_zenvivel_uv",mContext,AnalysisMgr.TYPE_UV).start();
						new AnalysisMgr("ibox_zenvivel_pv",mContext).start();
						break;
					case 1:
						new AnalysisMgr("notifcation_zenvivel_uv",mContext,AnalysisMgr.TYPE_UV).start();
						new AnalysisMgr("notifcation_zenvivel_pv",mContext).start();
						break;

					}
				}

				// Each switch to tab 2 re-fetches its list, and that task in turn starts the
				// tab-title request.
				new requestDiySearch().execute();

			}

		@Override
		public void changeAppsList() {
			// Unlike changeMustInstallList, this has no null check, so it relies on initView
			// having created mBoxAdapter first.
			mBoxAdapter.setmList(mList);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mBoxAdapter.notifyDataSetChanged();
				}
			});
			switch (mJumpType) {
			case 0:
				new AnalysisMgr("ibox_apps_uv",mContext,AnalysisMgr.TYPE_UV).start();
				new AnalysisMgr("ibox_apps_pv",mContext).start();
				break;
			case 1:
				new AnalysisMgr("notifcation_apps_uv",mContext,AnalysisMgr.TYPE_UV).start();
				new AnalysisMgr("notifcation_apps_pv",mContext).start();
				break;
			}
		}
	};
	/**
	 * Because a fetch replaces this reference instead of refilling it, the adapter keeps showing
	 * the old list until setmList is called again.
	 */
	private ArrayList<ToolBoxListVO> mList = new ArrayList<ToolBoxListVO>();//mList 推荐应用的list
	/**
	 * changeTabBtnState also sets 3 for the about/feedback panel; logicListViewVisible then leaves
	 * the list view visible because neither case matches.
	 */
	private int mCurTabMode = 1; // 1 为推荐应用 ，2为必装应用
	private PackageManager mPkgManager;
	private ApplicationInfo mAppInfo;
	/**
	 * Set just before forcing an update check and cleared on the first callback, so only a check
	 * the user started produces a toast.
	 */
	private boolean isCheckUpdata;
	private String appTitleName;
	private LinearLayout tab_1_layout;
	private LinearLayout tab_2_layout;
	private TextView tab_1_txt;
	private TextView tab_2_txt;
	private ImageView tab_1_icon_img;
	private ImageView tab_2_icon_img;
	private TextView toolbox_titile_txt;
	private ImageView more_app_icon;
	private TextView more_name_text;
	private TextView aboutInfo;
	private TextView aboutName;
	private AutoScrollViewPager mBannerView;
	/**
	 * One dot view per banner page, allocated in showToolBoxBanner and filled by addPagePoints.
	 */
	private ImageView[] mPointImg;
	private LinearLayout mPagesPointLayout;
	private BnrAdapter mBannerAdapter;
	/**
	 * One flag per banner page so each page's show event is logged once; it is sized lazily from
	 * the banner adapter's count.
	 */
	private boolean[] statisticHelper;
	private LinearLayout more_layout;
	private TextView fb_txt;
	private LinearLayout feedback_layout;
	private ImageView feedback_icon_img;


	/**
	 * Order matters here: the Constants switches are set before initView reads isShowTabSecond,
	 * and UMENGCHANNEL is set before initToolsBoxValues, whose resetList filters entries by
	 * channel.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResIDUtils.getLayoutResIDByName(this,
				"ido_toolbox_layout"));

		mContext = this;
		mPkgManager = mContext.getPackageManager();
		mAppInfo = getApplicationInfo();
		IUtils.initDIR(this);
		// Runs before initView, which sizes the tab cells and the banner from
		// Constants.SCREEN_WIDTH.
		IUtils.initScreenSize(this);
		IUtils.initBoxServerUrlVersion(this);
		if (null != getIntent()) {
			// A missing extra leaves the default 0.
			mJumpType = getIntent().getIntExtra("jumpType", 0);
		}
		
		Constants.UMENGCHANNEL = ChannelMgr.getUmengChannel(mContext);
		Constants.isSettingSwitchInNotifcationToolBox = GlobalConfigMgr.getSettingSwitchForNTBox(mContext);
		Constants.isShowTabSecond = GlobalConfigMgr.getTab2Switch(this);
		// Must come before initToolsBoxValues, which uses mIListView, mBoxAdapter, mLogoLayout and
		// mRetryBtn.
		initView();
		new RqSwitchConfig(this).execute();
		initToolsBoxValues();

		IBoxManager.statisticFromNotifiForBoxActivity(getIntent(), this);

		switch (mJumpType) {
		case 0: 
			new AnalysisMgr("apps_ibox_uv",this,AnalysisMgr.TYPE_UV).start();
			new AnalysisMgr("apps_ibox_pv",this).start();
			break;
		case 1:
			MobclickAgent.onEvent(this, "n_toolbox");
			new AnalysisMgr("notifcation_ibox_uv",this,AnalysisMgr.TYPE_UV).start();
			new AnalysisMgr("notifcation_ibox_pv",this).start();
			break;
		}

		INotification.showINotification(mContext);
		initBannerData();
		// A launch with this action opens straight on the about panel, after the lists and the
		// banner request have already been started.
		if("action_tab_about".equals(getIntent().getAction()))
			changeTabBtnState(3);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		return super.onCreateView(name, context, attrs);
	}
	
	/**
	 * Looks up every view by resource name through LayoutResIDUtils rather than through generated
	 * R ids, then wires the tab, about and setting controls.
	 */
	private void initView() {
		mBoxPro = findViewById(LayoutResIDUtils.getIdResIDByName(
				this, "toolbox_progress"));
		mLogoLayout = findViewById(LayoutResIDUtils
				.getIdResIDByName(this, "zenvivel_logo_layout"));
		mRetryBtn = findViewById(LayoutResIDUtils.getIdResIDByName(
				this, "retry_btn"));
		mIListLayout = findViewById(LayoutResIDUtils
				.getIdResIDByName(this, "toolbox_layout_list"));
		mIListView = findViewById(LayoutResIDUtils
				.getIdResIDByName(this, "listview"));
		mSettingBtn = findViewById(LayoutResIDUtils.getIdResIDByName(
				this, "setting_btn"));
		tab_layout = findViewById(LayoutResIDUtils.getIdResIDByName(this, "tab_layout"));

		// The banner header is added before setAdapter, which older Android ListView versions
		// require. It also shifts every row down by one list position, an offset that
		// DownloadWhenAlreadyPositioned accounts for.
		mIListView.addHeaderView(getHeadView());
		mBoxAdapter = new BoxAdapter(this, getLayoutInflater());
		mBoxAdapter.setFromNotifcation(mJumpType == 1); // 从通知栏栏来
		mBoxAdapter.setmCallback(mCallback); 
		mBoxAdapter.setFeedbackTextColor(Color.parseColor("#D2D2D2"));
		mBoxAdapter.setTabTitleTextNormalColor(Color.parseColor("#D6D6D6")); 
		mBoxAdapter.setTabTitleTextPressedColor(Color.parseColor("#ffffff"));
		mBoxAdapter.setItemBg(LayoutResIDUtils.getDrawableResIDByName(mContext,"ido_corners"));
		
		mBoxAdapter.setFbClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		initSettingBtn();
		mIListView.setAdapter(mBoxAdapter);
		mPreviousBtn = findViewById(LayoutResIDUtils.getIdResIDByName(
				this, "previousBtn"));
		mPreviousBtn.setOnClickListener(this);
		mRetryBtn.setOnClickListener(this);
		
		more_layout = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "ido_toolbox_info"));
		more_name_text = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "more_name"));
		more_app_icon = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "more_icon"));
		updata_ry = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "more_info_updata_ry"));
		info_ry = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "more_info_about_ry"));
		fb_ry = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "more_info_fb_ry"));
		aboutName = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "more_info_about_name"));
		aboutInfo = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "more_info_about_info_text"));
		toolbox_titile_txt = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "toolbox_title"));

		
	
		// Mode 0 fills the about panel from the host app's label, version name and icon; mode 1
		// uses the tool box's own string and drawable resources.
		switch (mJumpType) {
		case 0: 
			more_name_text.setText(mPkgManager.getApplicationLabel(mAppInfo));
			aboutInfo.setText(PackageUtils.getVersionName(mContext,getPackageName()));
			more_app_icon.setBackgroundResource(mAppInfo.icon);

			aboutName.setText(LayoutResIDUtils.getStringResIDByName(mContext, "ido_versionname"));
			break; 
		case 1:
			more_name_text.setText(LayoutResIDUtils.getStringResIDByName(mContext, "ido_name"));
			aboutInfo.setText("12");
			more_app_icon.setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "ido_luncher_icon"));
			aboutName.setText(LayoutResIDUtils.getStringResIDByName(mContext, "ido_about_name"));
			break;
		}
		
		updata_ry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs the network test and then the update path chosen by jumpType.
				checkUpdate();
			}
		});
		info_ry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		fb_ry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the Umeng feedback screen in a new activity.
				FeedbackAgent agent = new FeedbackAgent(mContext);
				agent.startFeedbackActivity();
			}
		});
		
		fb_txt = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "fb_txt"));
		
		feedback_layout = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "feedback_layout"));
		feedback_icon_img = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "feedback_icon"));

		
		tab_1_txt = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "app_txt"));
		tab_1_layout = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "app_layout"));
		tab_1_icon_img = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "app_icon"));
		tab_2_txt = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "must_app_txt"));
		tab_2_layout = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "must_app_layout"));
		tab_2_icon_img = findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "must_app_icon"));
		
		// Each of the three tab cells takes a third of the screen width, e.g. 1080 px gives 360 px
		// each. This stays the same when tab 2 or the feedback cell is hidden.
		tab_1_layout.getLayoutParams().width = Constants.SCREEN_WIDTH/3;
		tab_2_layout.getLayoutParams().width = Constants.SCREEN_WIDTH/3;
		feedback_layout.getLayoutParams().width = Constants.SCREEN_WIDTH/3; 
		
		// Any locale whose language string contains "zh" gets the saved Chinese titles; all others
		// get the English ones. RequestProConfigDiyBoxInfoTask later overwrites both.
		if(DeviceUtil.getLocalLanguage().contains("zh")){
			tab_1_txt.setText(GlobalConfigMgr.getTab1TitleNameCN(mContext));
			tab_2_txt.setText(GlobalConfigMgr.getTab2TitleNameCN(mContext));
		}else {
			tab_1_txt.setText(GlobalConfigMgr.getTab1TitleNameEN(mContext));
			tab_2_txt.setText(GlobalConfigMgr.getTab2TitleNameEN(mContext));
		}
		
		if(!Constants.isShowFbBtn){
			feedback_layout.setVisibility(View.GONE); 
		}else{
			feedback_layout.setVisibility(View.VISIBLE); 
		}
		
		feedback_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeTabBtnState(3); 
			}
		});
		
		if(Constants.isShowTabSecond){
			tab_2_layout.setVisibility(View.VISIBLE);
		}else {
			tab_2_layout.setVisibility(View.GONE);
		}
		
		tab_1_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The order is: restyle the tab buttons, retitle the adapter, then swap in mList
				// and log the event.
				changeTabBtnState(1); 
				mBoxAdapter.changeTabAppsTitle(1);
				mCallback.changeAppsList();
			}
		});
		tab_2_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeTabBtnState(2);
				mBoxAdapter.changeTabAppsTitle(2);
				mCallback.changeMustInstallList();
				
				tab_1_layout.setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "ido_top_banner_normal"));
				tab_1_icon_img.setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "ido_recommend_app_normal"));
				tab_2_layout.setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "ido_top_banner_pressed"));
				tab_2_icon_img.setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "ido_installed_necessary_pressed"));
			}
		});
		
		// Needs tab_layout, mIListLayout, more_layout and toolbox_titile_txt, which are all looked
		// up above.
		initStatusSDKCloseForMarket();
	}
	
	
	/**
	 * When ChannelMgr reports the box closed for this channel, only the about panel is shown and
	 * the title changes to the about string; otherwise the tabs and list are shown.
	 */
	private void initStatusSDKCloseForMarket(){
				if(ChannelMgr.isBoxCloseByMtk(mContext)){
					tab_layout.setVisibility(View.GONE);
					mIListLayout.setVisibility(View.GONE);
					more_layout.setVisibility(View.VISIBLE);
					toolbox_titile_txt.setText(LayoutResIDUtils.getStringResIDByName(mContext, "ido_about"));
				}else{
					tab_layout.setVisibility(View.VISIBLE);
					mIListLayout.setVisibility(View.VISIBLE);
					more_layout.setVisibility(View.GONE);
					toolbox_titile_txt.setText(LayoutResIDUtils.getStringResIDByName(mContext, "ido_bottom_toolbox"));
		 }
	}
	
/**
 * With no network, shows the network-error toast. Mode 0 asks Umeng for an update, while mode 1
 * always shows the "latest version" toast without checking.
 */
public void checkUpdate(){
		
		if (!NetworkUtils.isNetworkAvaialble(mContext)) { 
			inflaterToast(mContext, mContext.getString(LayoutResIDUtils.getStringResIDByName(mContext, "ido_netwrok_error")));
		} else {  
			switch (mJumpType) {
			case 0: 
				checkUpdateByUmeng();
				break;
			case 1:
                inflaterToast(mContext, mContext.getString(LayoutResIDUtils.getStringResIDByName(mContext,"ido_last_version")));
				break;
			}
		}
	}

	/**
	 * The listener is set right after forceUpdate; its result comes back later through
	 * onUpdateReturned.
	 */
	public void checkUpdateByUmeng() {
			isCheckUpdata = true;
			UmengUpdateAgent.forceUpdate(mContext);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus, 
						UpdateResponse updateInfo) {
					if (isCheckUpdata) {
						// Only statuses 1 and 3 produce a toast, "latest version" and network
						// error respectively; any other status just clears the flag.
						switch (updateStatus) {
						case 1:
                            inflaterToast(mContext, mContext.getString(LayoutResIDUtils.getStringResIDByName(mContext, "ido_last_version")));
							break;
						case 3:
                            inflaterToast(mContext, mContext.getString(LayoutResIDUtils.getStringResIDByName(mContext, "ido_netwrok_error")));
							break;
						}
						isCheckUpdata = false;
					}
				}
			});
	}

	/**
	 * Hides the button for the GP build, when notifications are off, or when the channel closes
	 * the box. Otherwise the saved switch decides its visibility, and the click listener is
	 * attached whether or not the button is shown.
	 */
	private void initSettingBtn() {
		try {
			if (Constants.isGPVersion || !Constants.isHaveNotification) {
				mSettingBtn.setVisibility(View.GONE);
			} else {
				if(ChannelMgr.isBoxCloseByMtk(mContext)){
					mSettingBtn.setVisibility(View.GONE);
				} else {
					
						if (GlobalConfigMgr.getSettingSwitchForNTBox(mContext)) {
						mSettingBtn.setVisibility(View.VISIBLE);
					} else {
						mSettingBtn.setVisibility(View.GONE);
					}
					
					// Intent.parseUri throws on a malformed URI; the catch below then leaves the
					// button without a click listener.
					mSettingIntent = Intent.parseUri(GlobalConfigMgr.getSettingIntentUri(mContext), 0);
					mSettingBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(mSettingIntent.getComponent()==null)
							{
								mSettingIntent=new Intent(mContext,ISettingActivity.class);
							}
									startActivity(mSettingIntent);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the list view, then hides it again when the current tab's list is null or empty.
	 */
	public void logicListViewVisible() {
		mIListView.setVisibility(View.VISIBLE);
		switch (mCurTabMode) {
		case 1: 
			if (null == mList || mList.size() == 0) {
				mIListView.setVisibility(View.GONE);
			}
			break;
		case 2:
			 if (null == mTab2List || mTab2List.size() == 0) {
					mIListView.setVisibility(View.GONE);
			} 
			break;
		}
	}

	/**
	 * Marks each entry as installed or updatable, then moves installed entries with an update to
	 * the front and other installed entries to the end. It drops entries by channel rule, then
	 * groups the rest into rows of three. It reorders and shrinks volist.data in place, returns
	 * null when volist or its data is null, and on an exception returns whatever rows were built
	 * so far.
	 */
	private ArrayList<ToolBoxListVO> resetList(ToolBoxListVO volist) {
		if (volist == null || volist.data == null) {
			return null;
		}
		ArrayList<ToolBoxListVO> list = new ArrayList<ToolBoxListVO>();
		ToolBoxListVO toolList = new ToolBoxListVO();
		toolList.data = new ArrayList<ToolBoxVO>();
		try {
			for (int i = 0; i < volist.data.size(); i++) {
				if (PackageUtils.isAppInstalled(mContext,
						volist.data.get(i).packageName)) {
					volist.data.get(i).isInstall = true;
				} else {
					volist.data.get(i).isInstall = false;
				}
				if (IUtils.isNewUpdate(mContext,
						volist.data.get(i).packageName,
						volist.data.get(i).versionCode)) {
					volist.data.get(i).isUpdate = true;
				} else {
					volist.data.get(i).isUpdate = false;
				}
			}
			ArrayList<ToolBoxVO> updateList = new ArrayList<ToolBoxVO>();
			ArrayList<ToolBoxVO> openList = new ArrayList<ToolBoxVO>();
			 //将已安装列表集中，方便重新排序开始
			for (int i = 0; i < volist.data.size(); i++) {
				if (i <= volist.data.size() - 1) {
					for (int j = 0; j < volist.data.size(); j++) {
						if (volist.data.get(j).isInstall) {
							// 如果安装的新版本
							if (volist.data.get(j).isUpdate) {
								updateList.add(volist.data.get(j));
							} else {
								openList.add(volist.data.get(j));
							}
							// The entry just copied into updateList or openList is taken out of
							// the remaining list; j steps back so the next entry is not skipped.
							volist.data.remove(j--);
						}
					}
				}
			}
			// 将数据排好序
			if (null != updateList && updateList.size() > 0) {
				volist.data.addAll(0, updateList);
			}
			if (null != openList && openList.size() > 0) {
				volist.data.addAll(openList);
			}

			// 按渠道过滤列表
			  ArrayList<ToolBoxVO> removeListByChannel = new ArrayList<ToolBoxVO>();
			  for (int i = 0; i < volist.data.size(); i++) {
				  // When extInfo3 exists with extInfo1_extField1 equal to 0, extInfo1 acts as an
				  // allow list: an entry is removed if it does not contain the channel. Otherwise
				  // it acts as a block list: an entry is removed if it does contain the channel.
				  // Both rules apply only when the channel and extInfo1 are non-empty and use a
				  // substring match. For example, with channel "abc" and extInfo1 "abc,def", the
				  // entry is kept under the first rule and removed under the second.
				  if(volist.data.get(i).extInfo3 != null && volist.data.get(i).extInfo3.extInfo1_extField1 == 0 ){
					  
					  if(!TextUtils.isEmpty(Constants.UMENGCHANNEL) 
							  && !TextUtils.isEmpty(volist.data.get(i).extInfo1)
							  && !volist.data.get(i).extInfo1.contains(Constants.UMENGCHANNEL) ){
						  removeListByChannel.add(volist.data.get(i));
					  }
				  }else{
					  if(!TextUtils.isEmpty(Constants.UMENGCHANNEL) 
							  && !TextUtils.isEmpty(volist.data.get(i).extInfo1)
							  && volist.data.get(i).extInfo1.contains(Constants.UMENGCHANNEL)){
						  removeListByChannel.add(volist.data.get(i));
					  }
				  }
			  }
			  volist.data.removeAll(removeListByChannel);
			
			// 每行显示3个
			for (int i = 0; i < volist.data.size(); i++) {
				// A row closes at indexes 2, 5, 8…, and the last index adds the current row. Seven
				// entries give rows [0-2], [3-5] and [6]; an empty list gives no rows.
				toolList.data.add(volist.data.get(i));
				if (((i + 1) % 3) == 0 && i != 0) {
					list.add(toolList);
					toolList = new ToolBoxListVO();
					toolList.data = new ArrayList<ToolBoxVO>();
				}
				if (i == (volist.data.size() - 1)) {
					list.add(toolList);
				}
			}

			// With a multiple of three, e.g. six entries, index 5 both closes a row and then adds
			// the new empty row as the last one, so that trailing empty row is removed here.
			if (list != null
					&& list.size() > 0
					&& list.get(list.size() - 1).data != null
					&& list.get(list.size() - 1).data.size() == 0) {
				list.remove(list.size() - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Inflates the banner header and sizes the banner at full width and a height of width / 4.5,
	 * e.g. 1080 px wide gives 240 px high.
	 */
	private View getHeadView() {
		View view= getLayoutInflater().inflate(LayoutResIDUtils
				.getLayoutResIDByName(mContext, "ido_toolbox_banner"),null);
		mBannerView= view.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "banner"));
		mBannerView.getLayoutParams().width = Constants.SCREEN_WIDTH;
		mBannerView.getLayoutParams().height = (int) (Constants.SCREEN_WIDTH/4.5f) ;
		mBannerLayout = view.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "banner_layout"));
		mPagesPointLayout = view.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "pages_point_layout"));
		return view;	
	}

	/**
	 * Only restyles the tabs and sets visibility; the adapter's list is swapped by the callers.
	 * Modes 1 and 2 show the list area and apply the empty-list rule, while mode 3 shows the about
	 * panel instead.
	 */
	private void changeTabBtnState(int tabMode)
	{
		switch (tabMode) {
		case 1:
			mCurTabMode = 1;
			mIListLayout.setVisibility(View.VISIBLE);
			logicListViewVisible();
			more_layout.setVisibility(View.GONE);
			tab_1_layout.setBackgroundResource(LayoutResIDUtils
            .getDrawableResIDByName(mContext, "ido_top_banner_pressed"));
			tab_1_icon_img.setBackgroundResource(LayoutResIDUtils
            .getDrawableResIDByName(mContext, "ido_recommend_app_pressed"));
			tab_2_layout.setBackgroundResource(LayoutResIDUtils
            .getDrawableResIDByName(mContext, "ido_top_banner_normal"));
			tab_2_icon_img.setBackgroundResource(LayoutResIDUtils
            .getDrawableResIDByName(mContext, "ido_installed_necessary_normal"));
			feedback_layout.setBackgroundResource(LayoutResIDUtils
            .getDrawableResIDByName(mContext, "ido_top_banner_normal"));
			feedback_icon_img.setBackgroundResource(LayoutResIDUtils
            .getDrawableResIDByName(mContext, "ido_feedback_normal"));
			break;
		case 2:
			mCurTabMode = 2;
			mIListLayout.setVisibility(View.VISIBLE);
			logicListViewVisible();
			more_layout.setVisibility(View.GONE);
			
			tab_1_layout.setBackgroundResource(LayoutResIDUtils
	            .getDrawableResIDByName(mContext, "ido_top_banner_normal"));
				tab_1_icon_img.setBackgroundResource(LayoutResIDUtils
	            .getDrawableResIDByName(mContext, "ido_recommend_app_normal"));
				tab_2_layout.setBackgroundResource(LayoutResIDUtils
	            .getDrawableResIDByName(mContext, "ido_top_banner_pressed"));
				tab_2_icon_img.setBackgroundResource(LayoutResIDUtils
	            .getDrawableResIDByName(mContext, "ido_installed_necessary_pressed"));
				feedback_layout.setBackgroundResource(LayoutResIDUtils
	            .getDrawableResIDByName(mContext, "ido_top_banner_normal"));
				feedback_icon_img.setBackgroundResource(LayoutResIDUtils
	            .getDrawableResIDByName(mContext, "ido_feedback_normal"));
			break;
		case 3:
			mCurTabMode = 3;
			mIListLayout.setVisibility(View.GONE);
			more_layout.setVisibility(View.VISIBLE);
			
			feedback_layout.setBackgroundResource(LayoutResIDUtils
	            .getDrawableResIDByName(mContext, "ido_top_banner_pressed"));
			feedback_icon_img.setBackgroundResource(LayoutResIDUtils
	            .getDrawableResIDByName(mContext, "ido_feedback_pressed"));
			tab_1_layout.setBackgroundResource(LayoutResIDUtils
	            .getDrawableResIDByName(mContext, "ido_top_banner_normal"));
			tab_1_icon_img.setBackgroundResource(LayoutResIDUtils
	            .getDrawableResIDByName(mContext, "ido_recommend_app_normal"));
			tab_2_layout.setBackgroundResource(LayoutResIDUtils
	            .getDrawableResIDByName(mContext, "ido_top_banner_normal"));
			tab_2_icon_img.setBackgroundResource(LayoutResIDUtils
	            .getDrawableResIDByName(mContext, "ido_installed_necessary_normal"));
			
			break;
			
		}
	} 
	
	
	/**
	 * Replaces the flags with a fresh all-false array sized to the current banner count, so each
	 * page's show event can be logged again. It does nothing when there is no adapter or no pages.
	 */
	public void resetStatisticBannerHelper()
	{
		if(mBannerAdapter!=null&&mBannerAdapter.getDataCount()>0)
		{
			statisticHelper=new boolean[mBannerAdapter.getDataCount()];
		}
	}
	/**
	 * Called from onPageScrolled, which fires many times per swipe; the per-page flag keeps this
	 * to one event per page, named "<host package>_ibox_scroll_banner_show_<banner package>". An
	 * out-of-range position throws and is caught here.
	 */
	public synchronized void analysisBannerShow(int position)
	{
		try{
			if(statisticHelper==null)
			{
				statisticHelper=new boolean[mBannerAdapter.getDataCount()];
			}
			if
			(
					!statisticHelper[position]
			)
			{
				statisticHelper[position]=true;
			
				
				new AnalysisMgr(mContext.getPackageName()+"_"+"ibox_scroll_banner_show"+"_"+
					mBannerAdapter.getPackageNameByPosition(position)
						    , mContext)
		      .start();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Parses the banner JSON array, builds one dot per item, and attaches a BnrAdapter that
	 * reports clicks back to onBannerClickDownload. Invalid JSON is caught and leaves the banner
	 * as it was.
	 */
	@SuppressLint("ResourceAsColor")
	private void showToolBoxBanner(String result) {
		try {
			
			
			JSONArray objArray = new JSONArray(result);
			// Must be allocated before initPointView, because addPagePoints stores each dot into
			// this array.
			mPointImg = new ImageView[objArray.length()];
			initPointView(objArray.length());
			mBannerView.setVisibility(View.VISIBLE);
			mBannerAdapter=new BnrAdapter(objArray, mContext);
			mBannerAdapter.setOnBannerClickListener(this);
			mBannerView.setAdapter(mBannerAdapter);
			mBannerView.startAutoScroll(5000);
			 //设置循环播放  
	        mBannerView.setCycle(true);  
	        mBannerView.setScrollDurationFactor(3);
	        mBannerView.setInterval(3000);
	        mBannerView.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

				@Override
				public void onPageScrollStateChanged(int state) {
					
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					analysisBannerShow(position);
					
				}

				@Override
				public void onPageSelected(int position) {
					//唯一显示点 -_-
					 for (int i = 0; i < mPointImg.length; i++) {
						 // Every dot is first set to selected and then reset to normal unless it
						 // is the current page, so exactly one dot ends up selected.
						 mPointImg[i].setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "point_selected"));
						 if (position != i) {
							 mPointImg[i].setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "point_normal"));
						 }
					 }
					
				}
	        	
	        });

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	private void initPointView(int length) {
		
        // Removes the old dots first, so reloading the banner does not stack a second set.
        clearPagesPoint();
        for (int i = 0; i < length; i++) {
            ImageView pointImg = new ImageView(mContext);
            addPagePoints(i, pointImg);
        }
    }
	private void clearPagesPoint() {
        if (mPagesPointLayout != null) {
            mPagesPointLayout.removeAllViews();
        }
    }
	
	/**
	 * The view passed in is never used; a new ImageView is created instead. The first dot gets
	 * "point_selected" and the others "point_normal".
	 */
	private void addPagePoints(int key, ImageView view) {
        ImageView pointView = new ImageView(mContext);
        if (key == 0) {
            pointView.setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "point_selected"));
	    } else {
	        pointView.setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "point_normal"));
	    }

        mPagesPointLayout.addView(pointView);
        mPointImg[key] = pointView;
    }
	
	/**
	 * Opens the host app's page through a market: URI; when no app can handle it, the exception is
	 * caught and a toast is shown.
	 */
	public void appRank(Context context) {
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    
	    try {
	        context.startActivity(goToMarket);
	    } catch (Exception e) {
	        Toast.makeText(context, "Couldn't launch the market !", Toast.LENGTH_SHORT).show();
	    }
	}

	/**
	 * Rebuilds both lists from the serialized caches, starts the server refreshes, and hands the
	 * current tab's cached rows to the adapter right away. When both caches are empty, it shows
	 * the logo and the retry button, whose click calls this method again.
	 */
	private void initToolsBoxValues() {
		mIListView.setVisibility(View.VISIBLE);
		mList = new ArrayList<ToolBoxListVO>();
		mTab2List = new ArrayList<ToolBoxListVO>();
		ToolBoxListVO listvo = (ToolBoxListVO) SerializableUtils
				.readSerializableFile("toolSearch", this);
		if (listvo != null) {
			// resetList returns null when the cached object has no data, and addAll then throws.
			mList.addAll(resetList(listvo));
		}

		ToolBoxListVO mustListVO = (ToolBoxListVO) SerializableUtils
				.readSerializableFile("diySearch", this);
		if (mustListVO != null) {
			mTab2List.addAll(resetList(mustListVO));
		}

		// Tab 2 is only fetched when its switch is on; tab 1 is always fetched.
		new requestToolSearchTask().execute();
		if(Constants.isShowTabSecond){
			new requestDiySearch().execute();
		}
		if ((mList != null && mList.size() > 0)
				|| (mTab2List != null && mTab2List.size() > 0)) 
		{
			switch (mCurTabMode) {
			case 1:
				mBoxAdapter.setmList(mList);	
				mBoxAdapter.changeTabAppsTitle(1);
				break;
			case 2:
				mBoxAdapter.setmList(mTab2List);
				mBoxAdapter.changeTabAppsTitle(2);
				break;
			}
			mLogoLayout.setVisibility(View.GONE);
		} else 
		{
			mLogoLayout.setVisibility(View.VISIBLE);
			mRetryBtn.setVisibility(View.VISIBLE);
		}
		if (mBoxAdapter != null) {
			mBoxAdapter.notifyDataSetChanged();
		}

		GlobalConfigMgr.changeToolBox(this, false);
	}

	/**
	 * Back closes the activity; retry reloads the caches and repeats both requests.
	 */
	@Override
	public void onClick(View v) {
		if (v == mPreviousBtn) {
			backActivity();
		} else if (v == mRetryBtn) {
			initToolsBoxValues();
		}
	}

	private void backActivity() {
		finish();
	}

	/**
	 * Re-checks the installed flags of tab 1 rows when the user returns, e.g. after installing an
	 * app elsewhere. Tab 2 rows and the update flags are not refreshed here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (mBoxAdapter != null && mList != null) {
				checkIsInstall();
				mBoxAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the tab 1 list from the server. The progress bar is shown before the request and
	 * hidden when the result arrives.
	 */
	class requestToolSearchTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			mBoxPro.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String s = null;
			try {
				s = HttpUtils.commonGet(
						IListActivity.this,
						Constants.SERVER
								+ "service/toolSearch.do?pkg="
								+ mContext.getPackageName());
				if (!TextUtils.isEmpty(s)) {
					return s;
				}
			} catch (Exception e) {
				// A network exception posts message 2, so the error toast runs on the UI thread;
				// an empty response just returns null without a toast.
				mHandler.sendEmptyMessage(2);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				mBoxPro.setVisibility(View.GONE);
				// Gson returns null for a null string, so a failed request skips the block below.
				ToolBoxListVO listvo = mGson.fromJson(result,
						ToolBoxListVO.class);
				if (listvo != null && listvo.data != null) {
					// The raw server order is cached before resetList reorders and filters the
					// list, so every cached load is sorted again.
					SerializableUtils.inputSerializableFile(listvo,
							"toolSearch", IListActivity.this);
					mList = new ArrayList<ToolBoxListVO>();
					mList.addAll(resetList(listvo));
					// When tab 2 is showing, the new rows wait in mList until tab 1 is clicked and
					// changeAppsList passes them to the adapter.
					if (mCurTabMode == 1) {
						mBoxAdapter.setmList(mList);
						mBoxAdapter.notifyDataSetChanged();
						GlobalConfigMgr.clickToolBox(IListActivity.this);
						mLogoLayout.setVisibility(View.GONE);
					}
				}
				// Hides the list when the current tab's list is empty, whether or not the request
				// succeeded, and shows it otherwise; a switch of tab does the same.
				if (mCurTabMode == 1) {
					logicListViewVisible();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the tab 2 list; its completion also starts the tab-title request.
	 */
	class requestDiySearch extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String s = null;
			try {
				s = HttpUtils.commonGet(
						IListActivity.this,
						Constants.SERVER
								+ "service/diySearch.do?pkg="
								+ mContext.getPackageName());
				if (!TextUtils.isEmpty(s)) {
					return s;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Started first, so the titles are refreshed even when this list request failed.
				new RequestProConfigDiyBoxInfoTask().execute();
				ToolBoxListVO listvo = mGson.fromJson(result,
						ToolBoxListVO.class);
				if (listvo != null && listvo.data != null) {
					SerializableUtils.inputSerializableFile(listvo,
							"diySearch", IListActivity.this);
					mTab2List = new ArrayList<ToolBoxListVO>();
					mTab2List.addAll(resetList(listvo));
					// When tab 1 is showing, the new rows wait in mTab2List until the tab 2 click
					// hands them over.
					if ((mCurTabMode == 2)) {
						mBoxAdapter.setmList(mTab2List);
						mBoxAdapter.notifyDataSetChanged();
						mLogoLayout.setVisibility(View.GONE);
					} 
				}
				if (mCurTabMode == 2) {
					logicListViewVisible();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the tab titles from the server config into the static Constants fields, then shows
	 * them and saves them for the current language.
	 */
	class RequestProConfigDiyBoxInfoTask extends AsyncTask<Void, Void, Void> {
		private Gson mGson = new Gson();

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String result = HttpUtils
						.commonGet(
								IListActivity.this,
								Constants.SERVER
										+ "service/proConfig.do?code=DIYBOX_INFO&pkg="
										+ mContext.getPackageName());
				ProConfigDiyBoxInfoVO vo = mGson.fromJson(result,
						ProConfigDiyBoxInfoVO.class);
				// A response without data or DIYBOX_INFO throws a NullPointerException here, which
				// is caught, so the Constants fields keep their earlier values.
				if (null != vo) {
					Constants.TAB_chTitle = vo.data.DIYBOX_INFO.chTitle;
					Constants.TAB_enTitle = vo.data.DIYBOX_INFO.enTitle;
					Constants.TAB_subChTitle = vo.data.DIYBOX_INFO.subChTitle;
					Constants.TAB_subEnTitle = vo.data.DIYBOX_INFO.subEnTitle;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs even when the fetch failed, showing and saving whatever the Constants title
			// fields hold at that point.
			if (mBoxAdapter != null) {
				if(DeviceUtil.getLocalLanguage().contains("zh")){
					tab_1_txt.setText(Constants.TAB_chTitle);
					tab_2_txt.setText(Constants.TAB_subChTitle);
					
					GlobalConfigMgr.setTab1TitleNameCN(mContext, Constants.TAB_chTitle);
					GlobalConfigMgr.setTab2TitleNameCN(mContext, Constants.TAB_subChTitle); 
				}else{
					tab_1_txt.setText(Constants.TAB_enTitle);
					tab_2_txt.setText(Constants.TAB_subEnTitle);
					
					GlobalConfigMgr.setTab1TitileNameEN(mContext, Constants.TAB_enTitle);
					GlobalConfigMgr.setTab2TitleNameEN(mContext, Constants.TAB_subEnTitle);
				}
				mBoxAdapter.notifyDataSetChanged();
			}
		}
	}

	private void inflaterToast(Context cxt, String str) {
		Toast.makeText(cxt, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Starts the banner request on the shared thread pool on API 11 and above; below that, no
	 * banner request is made.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void initBannerData() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new RqBaner(mContext, mHandler).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} 
}
	/**
	 * Created on the main thread during construction, so messages posted from background tasks are
	 * handled on the UI thread. Message 1 redraws the list, 2 shows the network error, 3 carries
	 * the banner JSON in obj, and 4 hides the banner.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (mBoxAdapter != null) {
					mBoxAdapter.notifyDataSetChanged();
				}
				break;
			case 2:
				Toast.makeText(
						mContext,
						LayoutResIDUtils.getStringResIDByName(mContext,
								"ido_netwrok_error"), Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				if(mBannerLayout!=null)
				{
				mBannerLayout.setVisibility(View.VISIBLE);
				}
				String result=(String) msg.obj;

				showToolBoxBanner(result);
				if (mBoxAdapter != null) {
					mBoxAdapter.notifyDataSetChanged();
				}
				break;
			case 4:
				if(mBannerLayout!=null)
				{
				mBannerLayout.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	/**
	 * Updates only the installed flag for each tab 1 entry; entries keep their order and update
	 * flags until the next resetList.
	 */
	private void checkIsInstall() {
		try {
			for (int i = 0; i < mList.size(); i++) {
				for (int j = 0; j < mList.get(i).data.size(); j++) {

					if (PackageUtils.isAppInstalled(this,
							mList.get(i).data.get(j).packageName)) {
						mList.get(i).data.get(j).isInstall = true;
					} else {
						mList.get(i).data.get(j).isInstall = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives download progress. The long extras are narrowed to int, so sizes above
	 * Integer.MAX_VALUE wrap, and missing extras read as 0. Status 1 marks the download as running
	 * and the redraw goes through mHandler.
	 */
	public BroadcastReceiver downReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String name = intent.getStringExtra("apkName");
			int fileSize = (int) intent.getLongExtra("fileSize", 0);
			int downLoadFileSize = (int) intent.getLongExtra(
					"downLoadFileSize", 0);
			if (mBoxAdapter != null) {
				mBoxAdapter.setmDownName(name);
				mBoxAdapter.setmDownloadCount(fileSize);
				mBoxAdapter.setmDownloadCurrent(downLoadFileSize);
				mBoxAdapter.setDownAppStatus(1);
				mHandler.sendEmptyMessage(1);
			}
		}
	};
	/**
	 * A cancel sets download status 2 and redraws the list.
	 */
	public BroadcastReceiver stopdownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mBoxAdapter != null) {
				mBoxAdapter.setDownAppStatus(2);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mBoxAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	};

	/**
	 * A download error sets status 3 and redraws the list through mHandler.
	 */
	public BroadcastReceiver errordownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mBoxAdapter != null) {
				mBoxAdapter.setDownAppStatus(3);
				mHandler.sendEmptyMessage(1);
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Each action string maps to one download state: progress, cancel or error.
		registerReceiver(downReceiver, new IntentFilter(
				"com.notifcation.action.download"));
		registerReceiver(stopdownReceiver, new IntentFilter(
				"com.notifcation.action.cancel"));
		registerReceiver(errordownReceiver, new IntentFilter(
				"com.notifcation.action.error"));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from an unregister call skips the remaining calls and the APK cleanup,
		// because they all share one try block.
		try {
			unregisterReceiver(downReceiver);
			unregisterReceiver(stopdownReceiver);
			unregisterReceiver(errordownReceiver);
			new clearCacheApkFiles().start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes cached downloaded APKs off the main thread when the activity is destroyed.
	 */
	private class clearCacheApkFiles extends Thread{

		@Override
		public void run() {
			IUtils.clearCacheDownloadAPK();
		}
	}

	private String TAG = "ZenviVelBox";
	
	private boolean isBnrClickHandled = true;

	@Override
	public void onBannerClickDownload(String appPackage, int clickType) {
		
		// isBnrClickHandled turns a burst of banner clicks into one. It is reset when the
		// package is not found or after the delayed click runs or fails.
		if (isBnrClickHandled) {
			isBnrClickHandled = false;
			boolean isInToolBox = true;
			// Tab 1 is searched first, so a package present in both lists opens tab 1.
			Position position = getPositionByPackageName(mList, appPackage);
			
			if (position == null){
				isInToolBox = false;
				position = getPositionByPackageName(mTab2List, appPackage);
			}
			// When the package is in neither list, an error is logged and the flag is cleared so
			// the next banner click is handled.
			if(position == null){
				LogHelper.e(TAG, "banner\u4e0a\u7684\u5e94\u7528\u4e0d\u5b58\u5728\u4e8e\u5f53\u524d\u7684\u63a8\u8350\u5217\u8868\u4e2d\u6216\u8005\u5fc5\u5907\u5217\u8868\u4e2d");
				isBnrClickHandled = true;
			} else {
				if(isInToolBox){
					// The click runs the tab's listener, which restyles the tabs and swaps the
					// adapter to the list holding the package before the scroll below.
					tab_1_layout.performClick();
				} else {
					tab_2_layout.performClick();
				}
				Toast.makeText(
						mContext,
						LayoutResIDUtils.getStringResIDByName(mContext,
								"ido_wait_for_exec"), Toast.LENGTH_SHORT)
						.show();
				mIListView.setSelection(position.position);
				// Waits 500 ms for the list to lay out at the new selection before trying to click
				// the cell.
				new Handler().postDelayed(new DownloadWhenAlreadyPositioned(position, clickType), 500);
			}
			
		}
		
	}
	
	/**
	 * 
	 * @param list
	 * @param packageName
	 * @return 当前的ToolBoxList中的位置
	 */
	public Position getPositionByPackageName(ArrayList<ToolBoxListVO> list, String packageName){

		// Scans rows in order and returns the first match as (row, column); returns null when no
		// entry matches.
		for (int i = 0; i < list.size(); i ++) {
			ToolBoxListVO tblv = list.get(i);
			for (int j = 0; j < tblv.data.size(); j++) {
				ToolBoxVO tbv = tblv.data.get(j);
				if(tbv.packageName.equals(packageName)){
					return new Position(i, j);
				}
			}
		}
		
		return null;
	
		
	}
	
	/**
	 * A row index in the searched list, not counting the banner header, and a column from 0 to 2
	 * inside that row.
	 */
	static class Position{
		public Position(int position, int innderPosition) {
			this.position = position;
			this.innderPosition = innderPosition;
		}
		int position;  
		int innderPosition;
	}
	
	/**
	 * Clicks the target cell once its row is on screen, scrolling and retrying every 500 ms until
	 * then.
	 */
	private class DownloadWhenAlreadyPositioned implements Runnable{
		
		private Position mPosition; // 这个position是mList中的位置
		private int clickType;

		public DownloadWhenAlreadyPositioned(Position position, int clickType){
			this.mPosition = position;
			this.clickType = clickType;
		}
		
		@Override
		public void run() {
			try {

				// Acts only when the target row is on screen after the earlier setSelection; row n
				// is list position n + 1, after the banner header. Otherwise it scrolls again and
				// retries in 500 ms until the row shows.
				if (mIListView.getFirstVisiblePosition() <= mPosition.position + 1
						&& mPosition.position + 1 <= mIListView.getLastVisiblePosition()) {
					// 已经定位好
					View view = mIListView.getChildAt(mPosition.position - mIListView.getFirstVisiblePosition() + 1);
					// The holder comes from the row view found just above. For example, row 4 with
					// first visible position 3 gives child index 4 - 3 + 1 = 2.
					BoxAdapter.Holder holder = (BoxAdapter.Holder)view.getTag(); 
					switch (clickType) {
					case 0:
						// Click type 0 sets the adapter's static banner-click flag before the cell
						// click; other types leave it unchanged.
						BoxAdapter.sIsFromBnrClick = true;
						break;
					default:
						break;
					}
					// The column picks one of the row's three cell layouts; any other value clicks
					// nothing.
					switch(mPosition.innderPosition){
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
					// Clears the busy flag once a cell has been clicked; a failure clears it below.
					isBnrClickHandled = true;
				} else {
					// 还需要继续定位
					mIListView.setSelection(mPosition.position);
					// Scrolls again and re-posts itself with the same target and click type.
					new Handler().postDelayed(new DownloadWhenAlreadyPositioned(mPosition, clickType), 500);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				isBnrClickHandled = true;
			}
			
		}
		
	}

}
