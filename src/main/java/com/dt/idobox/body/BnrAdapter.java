package com.dt.idobox.body;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The banner's pages: one image each, from the entries customGridSql serves ("img": the picture,
 * "package": the app it offers, "click_type": 0 counts the tap as a banner download). A tap hands
 * the app to the listener, which finds it in the wall's lists.
 */
public class BnrAdapter extends PagerAdapter {
	private JSONArray mData;
	private Context mContext;
	private OnBannerClickDownloadListener mListener;

	public interface OnBannerClickDownloadListener {
		void onBannerClickDownload(String appPackage, int clickType);
	}

	/**
	 * data must not be null: getCount reads its length.
	 */
	public BnrAdapter(JSONArray data, Context context) {
		mData = data;
		mContext = context;
	}

	public void setOnBannerClickListener(OnBannerClickDownloadListener listener) {
		mListener = listener;
	}

	public int getDataCount() {
		return mData.length();
	}

	public String getPackageNameByPosition(int position) {
		// A position outside the data, or an entry that isn't an object, throws
		// NullPointerException.
		return mData.optJSONObject(position).optString("package");
	}

	@Override
	public int getCount() {
		return getDataCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final JSONObject item = mData.optJSONObject(position);
		ImageView image = new ImageView(mContext);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		// Loads asynchronously; a missing img gives an empty url.
		ImageLoader.getInstance().displayImage(item.optString("img"), image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// A missing click_type reads as 0, which counts as a banner download.
					mListener.onBannerClickDownload(item.optString("package"), item.optInt("click_type"));
				}
			}
		});
		// The view itself is the page's key: destroyItem removes it and isViewFromObject compares
		// it.
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
