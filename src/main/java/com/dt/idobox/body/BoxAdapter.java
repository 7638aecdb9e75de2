/*
 * Shows a catalogue of apps as rows of up to three cells and turns a tap on a cell into opening,
 * store-jumping, installing or downloading that app. Each row is one ToolBoxListVO whose data list
 * supplies the cells. getView binds the icon, name, rating, badges and button text, and it draws
 * download progress from fields the host sets: the name being downloaded, the status code and the
 * current and maximum counts. A tap goes through downloadOrRun, which logs an AnalysisMgr event.
 * It then launches the installed app, sends the user to the store through ChannelMgr, or calls
 * downAPKByUrl, which installs a cached APK, jumps to a market app or starts DlNotifService. The
 * host sets the list and tab mode first and must redraw the list after changing the download
 * fields, because getView reads them only while drawing.
 */
package com.dt.idobox.body;

import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dt.idobox.analysis.AnalysisMgr;
import com.dt.idobox.bean.NotificationAppConfigVO;
import com.dt.idobox.bean.ToolBoxListVO;
import com.dt.idobox.bean.ToolBoxVO;
import com.dt.idobox.download.DlNotifService;
import com.dt.idobox.global.Constants;
import com.dt.idobox.global.IUtils;
import com.dt.idobox.mgr.ChannelMgr;
import com.dt.idobox.utils.HttpUtils;
import com.dt.idobox.utils.LayoutResIDUtils;
import com.dt.idobox.utils.NetworkUtils;
import com.dt.idobox.utils.PackageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;

/**
 * One adapter instance owns the shared download state and styling for every row. Setters change
 * only what the next getView draws; views already on screen are not touched.
 */
public class BoxAdapter extends BaseAdapter {
	private Context mContext;
	/**true when the item click comes from a banner click*/
	public static boolean sIsFromBnrClick = false;
	/**
	 * setmList replaces this reference and may set it to null. getCount then reports zero rows, so
	 * getView is never asked for a row from a null list.
	 */
	private ArrayList<ToolBoxListVO> mList = new ArrayList<ToolBoxListVO>();
	private LayoutInflater mInflater;
	/**
	 * Here -1 means "unset" and leaves the layout's own background. The value is checked only when
	 * a row view is first inflated, so recycled rows keep the background they were built with.
	 */
	private int itemBg = -1;
	/**
	 * A color of -1 is the same int as opaque white (0xFFFFFFFF), so that color cannot be applied
	 * through this setter. Like itemBg, it is used only at inflate time.
	 */
	private int itemFontColor = -1;
	/**
	 * A value of 0 means "not resolved yet", and getDefaultImgResId looks the resource up by name
	 * on demand.
	 */
	private int defaultImgResId = 0;
	private int errorImgResId = 0;
	/**
	 * Picks the notification or apps variant of every analytics key and is passed on to
	 * DlNotifService as the "isFromNotifcation" extra.
	 */
	private boolean isFromNotifcation = false;
	// 1: apps tab, 2: tools tab
	private int mTabMode = 1;
	/**
	 * This is the library's process-wide singleton. The constructor obtains it only after
	 * IUtils.initImageLoaderConfig has run.
	 */
	private ImageLoader mUilImageLoader;

	private Shader mTabTextShader;
	/**
	 * getView compares each cell's entry name to this value to find the cell that belongs to the
	 * current download.
	 */
	private String mDownName;

	/**
	 * Progress value given to the matching cell's ProgressBar, paired with mDownloadCount as the
	 * maximum. For example, 30 of 120 fills a quarter of the bar.
	 */
	private int mDownloadCurrent;

	private int mDownloadCount;

	/**
	 * getView checks only the codes 1 and 3, and downAPKByUrl sets 1 just before it starts the
	 * download service. Code 3 also switches the matching cell's button to the re-download text.
	 */
	private int downAppStatus;

	private int tabTitleTextPressedColor;

	private int tabTitleTextNormalColor;

	/**
	 * If the lookup by name also returns 0, nothing is cached and the lookup runs again on every
	 * call.
	 */
	public int getDefaultImgResId() {
		if (defaultImgResId == 0) {
			this.defaultImgResId = LayoutResIDUtils.getDrawableResIDByName(mContext, "default_small_app_icon");
		}
		return defaultImgResId;
	}

	public void setDefaultImgResId(int defaultImgResId) {
		this.defaultImgResId = defaultImgResId;
	}

	private String mustAppTitleName;
	private int feedbackTextColor;

	public void setErrorImgResId(int errorImgResId) {
		this.errorImgResId = errorImgResId;
	}

	public void setFromNotifcation(boolean isFromNotifcation) {
		this.isFromNotifcation = isFromNotifcation;
	}

	public void setTabTextShader(Shader mTabTextShader) {
		this.mTabTextShader = mTabTextShader;
	}

	public void setItemBg(int itemBg) {
		this.itemBg = itemBg;
	}

	public void setMustAppTitleName(String mustAppTitleName) {
		this.mustAppTitleName = mustAppTitleName;
	}

	/**
	 * Built once in the constructor and shared by all cells. It shows the default icon while
	 * loading, caches in memory and on disk, follows EXIF orientation and rounds the corners with
	 * a radius of 20 px.
	 */
	DisplayImageOptions options;

	public void setTabTitleTextNormalColor(int tabTitleTextNormalColor) {
		this.tabTitleTextNormalColor = tabTitleTextNormalColor;
	}

	public void setTabTitleTextPressedColor(int tabTitleTextPressedColor) {
		this.tabTitleTextPressedColor = tabTitleTextPressedColor;
	}

	public void setFeedbackTextColor(int feedbackTextColor) {
		this.feedbackTextColor = feedbackTextColor;
	}

	public void setmCallback(ChangeTabCallBack mCallback) {
		this.mCallback = mCallback;
	}

	public void setmDownName(String mDownName) {
		this.mDownName = mDownName;
	}

	public void setmDownloadCount(int mDownloadCount) {
		this.mDownloadCount = mDownloadCount;
	}

	public void setmDownloadCurrent(int mDownloadCurrent) {
		this.mDownloadCurrent = mDownloadCurrent;
	}

	public void setDownAppStatus(int downAppStatus) {
		this.downAppStatus = downAppStatus;
	}

	/**
	 * The loader configuration is initialised before ImageLoader.getInstance, because displayImage
	 * fails on an ImageLoader that has no configuration.
	 */
	public BoxAdapter(Context ctx, LayoutInflater mInflater) {
		super();
		this.mContext = ctx;
		this.mInflater = mInflater;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(
						LayoutResIDUtils.getDrawableResIDByName(mContext, "default_small_app_icon"))
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(20))
				.build();
		IUtils.initImageLoaderConfig(mContext);
		mUilImageLoader = ImageLoader.getInstance();
	}

	/**
	 * The list is stored by reference, so later changes the caller makes to it show up at the next
	 * redraw.
	 */
	public void setmList(ArrayList<ToolBoxListVO> list) {
		this.mList = list;
	}

	public void setItemFontColor(int itemFontColor) {
		this.itemFontColor = itemFontColor;
	}

	public void setFbClickListener(View.OnClickListener fbClickListener) {
		this.fbClickListener = fbClickListener;
	}

	public void setFbTouchListener(View.OnTouchListener fbTouchListener) {
		this.fbTouchListener = fbTouchListener;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		// There are no item objects or ids. Click handling reads mList directly by position
		// instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder pattern: a view is inflated and its child views are looked up once, then
		// reused through the view's tag. Every cell field below must therefore be set again on
		// each call, or a recycled row shows another row's state.
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(LayoutResIDUtils.getLayoutResIDByName(mContext, "ido_app_list_item"), null);
			holder.layout_1 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "layout_1"));
			holder.nameTxt_1 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "name_1"));
			holder.imageView_1 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "imageview_1"));
			holder.rate_1 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "rating_1"));
			holder.install_1_btn = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "install_1_btn"));
			holder.newLogo_1 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "new_logo_txt_1"));
			holder.progress_1 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "progress_1"));
			holder.download_success_1 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "download_success_txt_1"));
			holder.hot_1 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "hot_1"));

			holder.layout_2 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "layout_2"));
			holder.nameTxt_2 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "name_2"));
			holder.imageView_2 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "imageview_2"));
			holder.rate_2 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "rating_2"));
			holder.install_2_btn = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "install_2_btn"));
			holder.newLogo_2 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "new_logo_txt_2"));
			holder.progress_2 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "progress_2"));
			holder.download_success_2 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "download_success_txt_2"));
			holder.hot_2 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "hot_2"));

			holder.layout_3 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "layout_3"));
			holder.nameTxt_3 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "name_3"));
			holder.imageView_3 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "imageview_3"));
			holder.rate_3 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "rating_3"));
			holder.install_3_btn = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "install_3_btn"));
			holder.newLogo_3 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "new_logo_txt_3"));
			holder.progress_3 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "progress_3"));
			holder.download_success_3 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "download_success_txt_3"));
			holder.hot_3 = convertView.findViewById(LayoutResIDUtils.getIdResIDByName(mContext, "hot_3"));

			// Styling happens only in the inflate branch, because recycled views already carry it.
			if (itemBg != -1) {
				holder.layout_1.setBackgroundResource(itemBg);
				holder.layout_2.setBackgroundResource(itemBg);
				holder.layout_3.setBackgroundResource(itemBg);
			}
			if (itemFontColor != -1) {
				holder.nameTxt_1.setTextColor(itemFontColor);
				holder.nameTxt_2.setTextColor(itemFontColor);
				holder.nameTxt_3.setTextColor(itemFontColor);
			}
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Each cell gets a third of the screen width minus 32 px, using integer division. For
		// example, SCREEN_WIDTH 1080 gives (1080 - 32) / 3 = 349 px. The width is set on every
		// bind in case Constants.SCREEN_WIDTH changed.
		holder.layout_1.getLayoutParams().width = (Constants.SCREEN_WIDTH - 32) / 3;
		holder.layout_2.getLayoutParams().width = (Constants.SCREEN_WIDTH - 32) / 3;
		holder.layout_3.getLayoutParams().width = (Constants.SCREEN_WIDTH - 32) / 3;
		// A row with null data keeps its height but hides all three cells with INVISIBLE rather
		// than GONE.
		if (mList.get(position).data == null) {
			holder.layout_1.setVisibility(View.INVISIBLE);
			holder.layout_2.setVisibility(View.INVISIBLE);
			holder.layout_3.setVisibility(View.INVISIBLE);
		} else {
			holder.layout_1.setVisibility(View.VISIBLE);
			// Cell 1 is filled without a size check, so this branch needs data to hold at least
			// one entry.
			mUilImageLoader.displayImage(mList.get(position).data.get(0).icon, holder.imageView_1, options);
			// The hot badge shows only when extInfo3 exists and its downloadRecommend is exactly
			// 1. Any other value, or a null extInfo3, hides it.
			if (mList.get(position).data.get(0).extInfo3 != null && mList.get(position).data.get(0).extInfo3.downloadRecommend == 1) {
				holder.hot_1.setVisibility(View.VISIBLE);
			} else {
				holder.hot_1.setVisibility(View.GONE);
			}
			holder.nameTxt_1.setText(mList.get(position).data.get(0).name);
			// The stored rate is halved for the RatingBar. For example, a rate of 7 shows 3.5
			// stars.
			holder.rate_1.setRating(mList.get(position).data.get(0).rate / 2.0f);
			holder.newLogo_1.setVisibility(mList.get(position).data.get(0).isUpdate ? View.VISIBLE : View.GONE);
			// show download progress or success state for the item being downloaded
			try {
				if (mList != null && mList.get(position) != null && mList.get(position).data != null
						&& mList.get(position).data.size() > 0) {
					// Only the cell whose name equals mDownName, and only while the status is 1 or
					// 3, trades its rating for the progress or success view. Every other cell has
					// the rating restored.
					if (mList.get(position).data.get(0).name.equals(mDownName)
							&& (downAppStatus == 1 || downAppStatus == 3)) {
						holder.rate_1.setVisibility(View.GONE);
						// The second test is simply downAppStatus == 3. Traced: with status 3 the
						// bar shows even if the service is idle, and with status 1 and no running
						// download the success label shows instead.
						if (DlNotifService.isDownLoading || !(downAppStatus != 3)) {
							holder.progress_1.setVisibility(View.VISIBLE);
							holder.progress_1.setMax(mDownloadCount);
							holder.progress_1.setProgress(mDownloadCurrent);
							holder.download_success_1.setVisibility(View.GONE);
						} else {
							holder.download_success_1.setVisibility(View.VISIBLE);
							holder.progress_1.setVisibility(View.GONE);
						}
					} else {
						holder.rate_1.setVisibility(View.VISIBLE);
						holder.progress_1.setVisibility(View.GONE);
						holder.download_success_1.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Same logic for cell 2, guarded by size > 1 so a one-entry row skips it.
			try {
				if (mList != null && mList.get(position) != null && mList.get(position).data != null
						&& mList.get(position).data.size() > 1) {
					if (mList.get(position).data.get(1).name.equals(mDownName)
							&& (downAppStatus == 1 || downAppStatus == 3)) {
						holder.rate_2.setVisibility(View.GONE);
						if (DlNotifService.isDownLoading || !(downAppStatus != 3)) {
							holder.progress_2.setVisibility(View.VISIBLE);
							holder.progress_2.setMax(mDownloadCount);
							holder.progress_2.setProgress(mDownloadCurrent);
							holder.download_success_2.setVisibility(View.GONE);
						} else {
							holder.download_success_2.setVisibility(View.VISIBLE);
							holder.progress_2.setVisibility(View.GONE);
						}
					} else {
						holder.rate_2.setVisibility(View.VISIBLE);
						holder.progress_2.setVisibility(View.GONE);
						holder.download_success_2.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Same logic for cell 3, guarded by size > 2.
			try {
				if (mList != null && mList.get(position) != null && mList.get(position).data != null
						&& mList.get(position).data.size() > 2) {
					if (mList.get(position).data.get(2).name.equals(mDownName)
							&& (downAppStatus == 1 || downAppStatus == 3)) {
						holder.rate_3.setVisibility(View.GONE);
						if (DlNotifService.isDownLoading || !(downAppStatus != 3)) {
							holder.progress_3.setVisibility(View.VISIBLE);
							holder.progress_3.setMax(mDownloadCount);
							holder.progress_3.setProgress(mDownloadCurrent);
							holder.download_success_3.setVisibility(View.GONE);
						} else {
							holder.download_success_3.setVisibility(View.VISIBLE);
							holder.progress_3.setVisibility(View.GONE);
						}
					} else {
						holder.rate_3.setVisibility(View.VISIBLE);
						holder.progress_3.setVisibility(View.GONE);
						holder.download_success_3.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A final copy so the click listeners can reach this row's progress views.
			final Holder itemHolder = holder;
			// The listener keeps only the position and reads mList when the tap happens. If the
			// list was replaced in the meantime, the tap acts on whatever entry now sits at that
			// index.
			holder.layout_1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					downloadOrRun(mList.get(position).data.get(0).isInstall, mList.get(position).data.get(0).packageName,
							mList.get(position).data.get(0).name, mList.get(position).data.get(0).downloadUrl, mList.get(
									position).data.get(0).versionCode, mList.get(position).data.get(0).updateDate, mList
									.get(position).data.get(0).icon,
							mList.get(position).data.get(0).extInfo3 != null ? mList.get(position).data.get(0).extInfo3
									.marketPackage : null);
					// An instant progress bar is shown only for an app that is not installed, when
					// isGPVersion is false, the success label is not on screen and no market name
					// is configured. showProgress then applies its own network and busy checks.
					if (!mList.get(position).data.get(0).isInstall && Constants.isGPVersion == false
							&& !itemHolder.download_success_1.isShown()
							&& !checkJump2Market(mList.get(position).data.get(0).extInfo3)) {
						showProgress(itemHolder.progress_1, itemHolder.rate_1);
					}
				}
			});
			holder.layout_2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					downloadOrRun(mList.get(position).data.get(1).isInstall, mList.get(position).data.get(1).packageName,
							mList.get(position).data.get(1).name, mList.get(position).data.get(1).downloadUrl, mList.get(
									position).data.get(1).versionCode, mList.get(position).data.get(1).updateDate, mList
									.get(position).data.get(1).icon,
							mList.get(position).data.get(1).extInfo3 != null ? mList.get(position).data.get(1).extInfo3
									.marketPackage : null);
					if (!mList.get(position).data.get(1).isInstall && Constants.isGPVersion == false
							&& !itemHolder.download_success_2.isShown()
							&& !checkJump2Market(mList.get(position).data.get(1).extInfo3)) {
						showProgress(itemHolder.progress_2, itemHolder.rate_2);
					}
				}
			});

			holder.layout_3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					downloadOrRun(mList.get(position).data.get(2).isInstall, mList.get(position).data.get(2).packageName,
							mList.get(position).data.get(2).name, mList.get(position).data.get(2).downloadUrl, mList.get(
									position).data.get(2).versionCode, mList.get(position).data.get(2).updateDate, mList
									.get(position).data.get(2).icon,
							mList.get(position).data.get(2).extInfo3 != null ? mList.get(position).data.get(2).extInfo3
									.marketPackage : null);
					if (!mList.get(position).data.get(2).isInstall && Constants.isGPVersion == false
							&& !itemHolder.download_success_3.isShown()
							&& !checkJump2Market(mList.get(position).data.get(2).extInfo3)) {
						showProgress(itemHolder.progress_3, itemHolder.rate_3);
					}
				}
			});

			// With three entries, cells 2 and 3 are filled here; cell 1 was filled above.
			if (mList.get(position).data.size() == 3) {
				holder.layout_2.setVisibility(View.VISIBLE);
				holder.layout_3.setVisibility(View.VISIBLE);

				mUilImageLoader.displayImage(mList.get(position).data.get(1).icon, holder.imageView_2, options);
				if (mList.get(position).data.get(1).extInfo3 != null
						&& mList.get(position).data.get(1).extInfo3.downloadRecommend == 1) {
					holder.hot_2.setVisibility(View.VISIBLE);
				} else {
					holder.hot_2.setVisibility(View.GONE);
				}
				holder.nameTxt_2.setText(mList.get(position).data.get(1).name);
				holder.rate_2.setRating(mList.get(position).data.get(1).rate / 2.0f);
				holder.newLogo_2.setVisibility(mList.get(position).data.get(1).isUpdate ? View.VISIBLE : View.GONE);

				mUilImageLoader.displayImage(mList.get(position).data.get(2).icon, holder.imageView_3, options);
				if (mList.get(position).data.get(2).extInfo3 != null
						&& mList.get(position).data.get(2).extInfo3.downloadRecommend == 1) {
					holder.hot_3.setVisibility(View.VISIBLE);
				} else {
					holder.hot_3.setVisibility(View.GONE);
				}
				holder.nameTxt_3.setText(mList.get(position).data.get(2).name);
				holder.rate_3.setRating(mList.get(position).data.get(2).rate / 2.0f);
				holder.newLogo_3.setVisibility(mList.get(position).data.get(2).isUpdate ? View.VISIBLE : View.GONE);
			} else if (mList.get(position).data.size() == 2) {
				holder.layout_1.setVisibility(View.VISIBLE);
				holder.layout_2.setVisibility(View.VISIBLE);
				holder.layout_3.setVisibility(View.INVISIBLE);

				mUilImageLoader.displayImage(mList.get(position).data.get(0).icon, holder.imageView_1, options);
				if (mList.get(position).data.get(0).extInfo3 != null
						&& mList.get(position).data.get(0).extInfo3.downloadRecommend == 1) {
					holder.hot_1.setVisibility(View.VISIBLE);
				} else {
					holder.hot_1.setVisibility(View.GONE);
				}
				holder.nameTxt_1.setText(mList.get(position).data.get(0).name);
				holder.rate_2.setRating(mList.get(position).data.get(1).rate / 2.0f);

				mUilImageLoader.displayImage(mList.get(position).data.get(1).icon, holder.imageView_2, options);
				if (mList.get(position).data.get(1).extInfo3 != null
						&& mList.get(position).data.get(1).extInfo3.downloadRecommend == 1) {
					holder.hot_2.setVisibility(View.VISIBLE);
				} else {
					holder.hot_2.setVisibility(View.GONE);
				}
				holder.nameTxt_2.setText(mList.get(position).data.get(1).name);
				holder.rate_2.setRating(mList.get(position).data.get(1).rate / 2.0f);
				holder.newLogo_2.setVisibility(mList.get(position).data.get(1).isUpdate ? View.VISIBLE : View.GONE);

			} else {
				holder.layout_2.setVisibility(View.INVISIBLE);
				holder.layout_3.setVisibility(View.INVISIBLE);
			}

			// Installed apps get the "installed" background and read update or open, depending on
			// isUpdate. Others get the install background and read re-download only for the
			// current download when the status is 3. In a row with fewer than three entries,
			// get(1) or get(2) throws and the catch ends this block; those cells are already
			// invisible.
			try {
				if (mList.get(position).data.get(0) != null && mList.get(position).data.get(0).isInstall) {
					holder.install_1_btn.setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "ido_btn_installed"));
					holder.install_1_btn.setText(mList.get(position).data.get(0).isUpdate ? mContext.getString(LayoutResIDUtils
							.getStringResIDByName(mContext, "ido_update")) : mContext.getString(LayoutResIDUtils.getStringResIDByName(
							mContext, "ido_open")));
				} else {
					holder.install_1_btn.setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "ido_btn_install"));
					if (mList.get(position).data.get(0).name.equals(mDownName) && downAppStatus == 3) {
						holder.install_1_btn.setText(mContext.getString(LayoutResIDUtils.getStringResIDByName(mContext,
								"ido_re_download")));
					} else {
						// This uses the setText(int) overload, so the value is taken as a string
						// resource id.
						holder.install_1_btn.setText(LayoutResIDUtils.getStringResIDByName(mContext, "ido_install"));
					}
				}

				if (mList.get(position).data.get(1) != null && mList.get(position).data.get(1).isInstall) {
					holder.install_2_btn.setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "ido_btn_installed"));
					holder.install_2_btn.setText(mList.get(position).data.get(1).isUpdate ? mContext.getString(LayoutResIDUtils
							.getStringResIDByName(mContext, "ido_update")) : mContext.getString(LayoutResIDUtils.getStringResIDByName(
							mContext, "ido_open")));
				} else {
					holder.install_2_btn.setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "ido_btn_install"));
					if (mList.get(position).data.get(1).name.equals(mDownName) && downAppStatus == 3) {
						holder.install_2_btn.setText(mContext.getString(LayoutResIDUtils.getStringResIDByName(mContext,
								"ido_re_download")));
					} else {
						holder.install_2_btn.setText(LayoutResIDUtils.getStringResIDByName(mContext, "ido_install"));
					}
				}

				if (mList.get(position).data.get(2) != null && mList.get(position).data.get(2).isInstall) {
					holder.install_3_btn.setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "ido_btn_installed"));
					holder.install_3_btn.setText(mList.get(position).data.get(2).isUpdate ? mContext.getString(LayoutResIDUtils
							.getStringResIDByName(mContext, "ido_update")) : mContext.getString(LayoutResIDUtils.getStringResIDByName(
							mContext, "ido_open")));
				} else {
					holder.install_3_btn.setBackgroundResource(LayoutResIDUtils.getDrawableResIDByName(mContext, "ido_btn_install"));
					if (mList.get(position).data.get(2).name.equals(mDownName) && downAppStatus == 3) {
						holder.install_3_btn.setText(mContext.getString(LayoutResIDUtils.getStringResIDByName(mContext,
								"ido_re_download")));
					} else {
						holder.install_3_btn.setText(LayoutResIDUtils.getStringResIDByName(mContext, "ido_install"));
					}
				}
			} catch (Exception e) {

			}
		}
		return convertView;
	}

	/**
	 * The store-jump path counts as taken when extInfo3 has a market package with a non-empty
	 * marketName. In that case no instant progress bar is drawn.
	 */
	private boolean checkJump2Market(ToolBoxVO.extInfo3 extInfo3) {
		return extInfo3 != null && extInfo3.marketPackage != null
				&& !TextUtils.isEmpty(extInfo3.marketPackage.marketName);
	}

	/**
	 * Decides what a tap does. Installed and current apps are launched. Otherwise the store is
	 * opened or the APK is fetched, depending on Constants.isGPVersion.
	 */
	private void downloadOrRun(final boolean isInstall, final String packageName, final String apkName,
			final String downloadUrl, final String versionCode, final String updateDate, final String icon,
			NotificationAppConfigVO.marketPackage marketPackage) {
		// Taps that IBoxManager.isFastDoubleClick reports as too quick are dropped before any
		// logging.
		if (IBoxManager.isFastDoubleClick()) {
			return;
		}
		// The static flag is read and cleared together, so it marks only this one tap. Banner taps
		// skip the item-view event here and the download event in downAPKByUrl.
		final boolean isFromBnrClick = sIsFromBnrClick;
		sIsFromBnrClick = false;
		if (!isFromBnrClick) {
			// Keys take the form "<app package>_<host package>_<suffix>", for example
			// "pkgA_hostPkg_ibox_apps_item_pv" on tab 1 when not from a notification. Any other
			// tab mode logs nothing.
			switch (mTabMode) {
			case 1:
				new AnalysisMgr((packageName + "_" + mContext.getPackageName() + "_" + (isFromNotifcation ? "notifcation_apps_item_pv"
						: "ibox_apps_item_pv")), mContext).start();
				break;
			case 2:
				new AnalysisMgr((packageName + "_" + mContext.getPackageName() + "_" + (isFromNotifcation ? "notifcation_zenvivel_item_pv"
						: "ibox_zenvivel_item_pv")), mContext).start();
				break;
			default:
				break;
			}
		}
		// The app is launched only when it is installed and IUtils.isNewUpdate reports false for
		// this versionCode. The host's own package is never launched from its own list.
		if (isInstall && !IUtils.isNewUpdate(mContext, packageName, versionCode)) {
			if (!packageName.equals(mContext.getPackageName())) {
				PackageUtils.startupApp(mContext, packageName);
				if (isFromNotifcation) {
					new AnalysisMgr((packageName + "_" + mContext.getPackageName() + "_toolbox_from_notifcation_listitem_open"),
							mContext).start();
				} else {
					new AnalysisMgr((packageName + "_" + mContext.getPackageName() + "_toolbox_from_apps_listitem_open"), mContext)
							.start();
				}
			}
		} else {
			// When isGPVersion is set, the download URL is only requested in the background after
			// the store jump. Nothing is downloaded to the device by this path.
			if (Constants.isGPVersion) {
				ChannelMgr.jump2GooglePlay(mContext, packageName);
				new addDownCountTask(downloadUrl).execute();
			} else {
				downAPKByUrl(downloadUrl, apkName, updateDate, icon, packageName, versionCode, marketPackage, isFromNotifcation,
						isFromBnrClick);
			}
		}
	}

	private View.OnClickListener fbClickListener;
	private View.OnTouchListener fbTouchListener;
	private ChangeTabCallBack mCallback;

	/**
	 * Shows an empty 0/100 bar in place of the rating right after a tap, but only when no download
	 * is running. If the network is down, a toast appears and the views stay as they are.
	 */
	private void showProgress(ProgressBar progress, View rateView) {
		if (!DlNotifService.isDownLoading) {
			if (!NetworkUtils.isNetworkAvaialble(mContext)) {
				Toast.makeText(mContext, mContext.getString(LayoutResIDUtils.getStringResIDByName(mContext, "ido_network_unusual")), Toast.LENGTH_SHORT).show();
			} else {
				progress.setVisibility(View.VISIBLE);
				progress.setMax(100);
				progress.setProgress(0);
				rateView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One set of views per cell (suffixes 1 to 3), filled once per inflate and stored as the row
	 * view's tag.
	 */
	public static class Holder {
		public LinearLayout layout_1;
		/**
		 * 图片头下载推荐图标
		 */
		private ImageView hot_1;
		/**
		 * 标题
		 */
		private TextView nameTxt_1;
		/**
		 * App图标
		 */
		private ImageView imageView_1;
		/**
		 * 评分
		 */
		private RatingBar rate_1;
		/**
		 * 根据安装与否显示安装或打开button
		 */
		private Button install_1_btn;
		/**
		 * 灰色新App或升级图标
		 */
		private TextView newLogo_1;
		/**
		 * 当前下载的进度条
		 */
		private ProgressBar progress_1;
		/**
		 * 下载成功
		 */
		private TextView download_success_1;

		public LinearLayout layout_2;
		/**
		 * 图片头下载推荐图标
		 */
		private ImageView hot_2;
		/**
		 * 标题
		 */
		private TextView nameTxt_2;
		/**
		 * App图标
		 */
		private ImageView imageView_2;
		/**
		 * 评分
		 */
		private RatingBar rate_2;
		/**
		 * 根据安装与否显示安装或打开button
		 */
		private Button install_2_btn;
		/**
		 * 灰色新App或升级图标
		 */
		private TextView newLogo_2;
		/**
		 * 当前下载的进度条
		 */
		private ProgressBar progress_2;
		/**
		 * 下载成功
		 */
		private TextView download_success_2;

		public LinearLayout layout_3;
		/**
		 * 图片头下载推荐图标
		 */
		private ImageView hot_3;
		/**
		 * 标题
		 */
		private TextView nameTxt_3;
		/**
		 * App图标
		 */
		private ImageView imageView_3;
		/**
		 * 评分
		 */
		private RatingBar rate_3;
		/**
		 * 根据安装与否显示安装或打开button
		 */
		private Button install_3_btn;
		/**
		 * 灰色新App或升级图标
		 */
		private TextView newLogo_3;
		/**
		 * 当前下载的进度条
		 */
		private ProgressBar progress_3;
		/**
		 * 下载成功
		 */
		private TextView download_success_3;
	}

	public interface ChangeTabCallBack {
		public void changeAppsList();

		public void changeMustInstallList();
	}

	/**
	 * Only 1 (apps) and 2 (tools) are accepted. Any other value keeps the current mode, which
	 * selects the analytics keys and the isMustApp extra.
	 */
	public void changeTabAppsTitle(int mode) {
		switch (mode) {
		case 1:
			mTabMode = 1;
			break;
		case 2:
			mTabMode = 2;
			break;
		default:
			break;
		}
	}

	/**
	 * The cache path is DOWNDIR plus a name IUtils.getMD5APKName builds from the package and
	 * versionCode, so each version has its own file. The branches run in order: install the
	 * existing file, refuse while busy, jump to a market app, then start a download.
	 */
	private void downAPKByUrl(String url, String apkName, String updateDate, String icon, String pkg, String versionCode,
			NotificationAppConfigVO.marketPackage marketObj, final boolean isFormNotifcation, boolean isFromBannerClick) {
		String path = Constants.DOWNDIR + IUtils.getMD5APKName(pkg, versionCode);
		File file = new File(path);
		// An existing file is installed only when no download is running. During a download, the
		// busy toast in the next branch is shown instead.
		if (file.exists() && !DlNotifService.isDownLoading) {
			installAPK(path, mContext);
			if (isFormNotifcation) {
				new AnalysisMgr(pkg + "_" + mContext.getPackageName() + "_" + "toolbox_from_notifcation_listitem_install",
						mContext).start();
			} else {
				new AnalysisMgr(pkg + "_" + mContext.getPackageName() + "_" + "toolbox_from_apps_listitem_install", mContext)
						.start();
			}
		} else if (DlNotifService.isDownLoading) {
			Toast.makeText(mContext, LayoutResIDUtils.getStringResIDByName(mContext, "ido_alert_have_one_loading"), Toast.LENGTH_LONG).show();
		} else {
			// The market jump needs a non-empty market package name, that app installed, and
			// ChannelMgr.jumpMarket returning true. If any of these fails, the code falls through
			// to downloading.
			if (marketObj != null && !TextUtils.isEmpty(marketObj.packageName)
					&& PackageUtils.isAppInstalled(mContext, marketObj.packageName)
					&& ChannelMgr.jumpMarket(marketObj.packageName, marketObj.searchViewName, pkg, mContext)) {
				if (isFormNotifcation) {
					new AnalysisMgr(pkg + "_" + mContext.getPackageName() + "_" + "toolbox_from_notifcation_listitem_market",
							mContext).start();
				} else {
					new AnalysisMgr(pkg + "_" + mContext.getPackageName() + "_" + "toolbox_from_apps_listitem_market", mContext)
							.start();
				}
			} else {
				try {
					if (!isFromBannerClick) {
						if (isFromNotifcation) {
							new AnalysisMgr(pkg + "_" + mContext.getPackageName() + "_"
									+ "toolbox_from_notifcation_listitem_download", mContext).start();
						} else {
							new AnalysisMgr(pkg + "_" + mContext.getPackageName() + "_" + "toolbox_from_apps_listitem_download",
									mContext).start();
						}
					}
					// DlNotifService receives everything it needs to fetch into the same path that
					// is checked above. isMustApp is added only on tab 2.
					Intent i = new Intent(mContext, DlNotifService.class);
					i.putExtra("url", url);
					i.putExtra("path", path);
					i.putExtra("apkName", apkName);
					i.putExtra("pkg", pkg);
					i.putExtra("versionCode", versionCode);
					i.putExtra("isFromNotifcation", isFromNotifcation);
					i.putExtra("isFromBannerClick", isFromBannerClick);
					if (mTabMode == 2) {
						i.putExtra("isMustApp", true);
					}
					// Set before the service starts, so the next redraw treats the cell named by
					// mDownName as in progress.
					downAppStatus = 1;
					mContext.startService(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void installAPK(String path, Context context) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Fire-and-forget GET of the download URL off the main thread. Failures are only printed, and,
	 * as with any AsyncTask, each instance can be executed once.
	 */
	class addDownCountTask extends AsyncTask<Void, Void, Void> {
		String downloadUrl = "";

		public addDownCountTask(String downloadUrl_) {
			this.downloadUrl = downloadUrl_;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				HttpUtils.commonGet(mContext, downloadUrl);
			} catch (Exception e) {

				e.printStackTrace();
			}

			return null;
		}
	}
}
