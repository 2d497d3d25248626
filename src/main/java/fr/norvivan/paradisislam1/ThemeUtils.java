/*
 * Resolves theme attributes to colours or resource ids, and derives control colours that contrast
 * with a toolbar colour. getThemeColor's result can feed getControlColor, and both then feed
 * getIndicatorColor.
 */
package fr.norvivan.paradisislam1;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours of the current theme, and the colours of the audio controls that sit on the toolbar
 * colour.
 */
public final class ThemeUtils
{
	/** Light controls on a dark toolbar: white at 0xDF alpha. */
	private static final int LIGHT_CONTROL_COLOR = 0xDFFFFFFF;
	/** Dark controls on a light toolbar: black at 0xDE alpha. */
	private static final int DARK_CONTROL_COLOR = 0xDE000000;

	private ThemeUtils()
	{
	}

	/**
	 * The colour that the theme attribute attr holds, or 0 when the theme has none.
	 */
	public static int getAttributeColor( Context context, int attr )
	{
		TypedValue value = new TypedValue();
		// Passing true follows references, so the value ends as a literal colour in data or as a
		// colour resource id.
		if ( !context.getTheme().resolveAttribute( attr, value, true ) )
		{
			return 0;
		}
		if ( value.resourceId != 0 )
		{
			// A reference to a colour resource is read from the resources; a literal colour is
			// returned from data directly.
			return context.getResources().getColor( value.resourceId );
		}
		return value.data;
	}

	/**
	 * The resource id that the theme attribute attr refers to (a style for toolbar_theme), or 0
	 * when the theme has none.
	 */
	public static int getAttributeResourceId( Context context, int attr )
	{
		TypedValue value = new TypedValue();
		// Passing false leaves a reference unresolved, so data holds the id it points to.
		if ( !context.getTheme().resolveAttribute( attr, value, false ) )
		{
			return 0;
		}
		if ( value.type == TypedValue.TYPE_REFERENCE )
		{
			return value.data;
		}
		return value.resourceId;
	}

	/**
	 * The toolbar colour of the toolbar theme themeResId: its colorPrimary, or the context theme's
	 * colorPrimary when the toolbar theme sets none.
	 */
	public static int getThemeColor( Context context, int themeResId )
	{
		TypedArray values = context.obtainStyledAttributes( themeResId, new int[]{ R.attr.colorPrimary } );
		try
		{
			if ( values.hasValue( 0 ) )
			{
				return values.getColor( 0, 0 );
			}
		}
		finally
		{
			values.recycle();
		}
		return getAttributeColor( context, R.attr.colorPrimary );
	}

	/**
	 * The colour of controls drawn on toolbarColor: light on a dark toolbar, dark on a light one.
	 */
	public static int getControlColor( int toolbarColor )
	{
		// The alpha is forced opaque, so only the RGB decides; below 0.5 luminance counts as dark,
		// e.g. black (0) gets the light colour.
		return ColorUtils.calculateLuminance( toolbarColor | 0xFF000000 ) < 0.5 ? LIGHT_CONTROL_COLOR : DARK_CONTROL_COLOR;
	}

	/**
	 * The dimmed colour of an indicator that is off: controlColor blended halfway into
	 * toolbarColor.
	 */
	public static int getIndicatorColor( int toolbarColor, int controlColor )
	{
		// Equal parts of each, alpha included: the light control on opaque black gives alpha (0xDF
		// + 0xFF) / 2 = 0xEF and RGB 0x7F, i.e. 0xEF7F7F7F.
		return ColorUtils.blendARGB( controlColor, toolbarColor | 0xFF000000, 0.5f );
	}
}
