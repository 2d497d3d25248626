/*
 * Maps the application's theme to an index into THEMES and gives the app title for a theme index.
 * Both are static lookups with no state.
 */
package fr.norvivan.paradisislam1;

import android.content.Context;

/**
 * The app's themes and the title that goes with each.
 */
public final class AppConfig
{
	/** The themes the app ships, in index order. */
	private static final int[] THEMES = { R.style.AppTheme };

	private AppConfig()
	{
	}

	/**
	 * Index into the theme arrays of the theme the app runs with; 0 when it is none of them.
	 */
	public static int getThemeIndex( Context context )
	{
		// With THEMES holding a single theme, this returns 0 whether or not the app's theme
		// matches it.
		int theme = context.getApplicationInfo().theme;
		for ( int i = 0; i < THEMES.length; i++ )
		{
			if ( THEMES[ i ] == theme )
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * The app's title under the theme themeIndex. Every theme carries the app's own name.
	 */
	public static String getAppTitle( Context context, int themeIndex )
	{
		// themeIndex is not read; every index gives the app_name string.
		return context.getString( R.string.app_name );
	}
}
