/*
 * Leaves a screen's ad space empty and hidden wherever a banner would load. The class holds no
 * state, so loadAd may be called any number of times, and resetAdState does nothing.
 */
package fr.norvivan.paradisislam1;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network: there is no ad network here, so no ad is ever shown. The screens
 * call it where a banner would load; it leaves their ad space empty and hidden.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	/**
	 * Where a banner would be loaded into adLayout: the layout is emptied and hidden.
	 */
	public static void loadAd( Context context, LinearLayout adLayout )
	{
		// A null layout is skipped, so screens without ad space can call this too.
		if ( adLayout != null )
		{
			adLayout.removeAllViews();
			adLayout.setVisibility( View.GONE );
		}
	}

	/**
	 * Where the ad state would be reset when a screen comes back: there is none.
	 */
	public static void resetAdState()
	{
	}
}
