// Stand-in for the AdMob ads SDK's AdView, which no registry serves here: a plain view that
// keeps the request it is given and fetches no ad.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	private AdRequest request;

	/**
	 * Ad attributes in attrs, such as the ad size, go unread here, unlike the ads SDK's AdView.
	 */
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest)
	{
		request = adRequest;
	}
}
