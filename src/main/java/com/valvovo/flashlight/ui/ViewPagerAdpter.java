/*
 * Pages a fixed list of ImageViews in a ViewPager. Each page's key object is the ImageView itself:
 * it is added to the container when the page is created and removed when it is destroyed, which is
 * why isViewFromObject compares by identity.
 */
package com.valvovo.flashlight.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

class ViewPagerAdpter extends PagerAdapter {

    List<ImageView> imgList;

    public ViewPagerAdpter(List<ImageView> imgList) {
        this.imgList = imgList;
    }

    @Override
    public int getCount() {
      return imgList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
      return view==o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(imgList.get(position));
        return imgList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
