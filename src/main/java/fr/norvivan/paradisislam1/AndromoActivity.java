/*
 * Holds the shared setup of every screen, for subclasses to build on. onCreate calls the
 * subclass's setContentView() hook, then shows or hides the action bar and its Up arrow from the
 * subclass's answers. Up is handled in onOptionsItemSelected: getParentActivity turns the first
 * entry of getParentClassNamesArray() into a component of this app's package. ParentHelper caches,
 * per screen class, whether that component exists, and only for "material" navigation.
 * onPostCreate reports a toolbar colour of -1, since no palette is computed.
 */
package fr.norvivan.paradisislam1;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's content through its setContentView()
 * hook, so the screen can look its views up right after super.onCreate. The action bar shows the
 * title that setToolbarTitle sets, and Up leads to the first class of getParentClassNamesArray()
 * when isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen's parent can be reached: the first class the screen names as its
	 * parent must be an activity of this app. The answer for each screen class is kept.
	 */
	public static class ParentHelper
	{
		/**
		 * Keyed by the screen's class name, so the package manager is asked at most once per class
		 * for the life of this helper.
		 */
		private final java.util.Map<String, Boolean> answers = new java.util.HashMap<>();

		/**
		 * navigationStyle is the app's navigation style; only "material" navigation has an Up
		 * button in the toolbar.
		 */
		public boolean isParentReachable( Context context, String navigationStyle )
		{
			// Any other navigation style, or a context that is not one of these screens, is
			// answered false without being cached.
			if ( !"material".equals( navigationStyle ) || !( context instanceof AndromoActivity ) )
			{
				return false;
			}

			String key = context.getClass().getName();
			Boolean reachable = answers.get( key );
			if ( reachable == null )
			{
				// The first time a class is asked about, this looks it up through the package
				// manager; the yes or no is stored and reused.
				reachable = getParentActivity( (AndromoActivity)context ) != null;
				answers.put( key, reachable );
			}
			return reachable;
		}
	}

	/**
	 * The first parent class named by the screen when it is an activity of this app, or null.
	 */
	static ComponentName getParentActivity( AndromoActivity activity )
	{
		String[] parents = activity.getParentClassNamesArray();
		// A missing, empty or blank first entry means the screen has no parent.
		if ( parents == null || parents.length == 0 || parents[ 0 ] == null || parents[ 0 ].length() == 0 )
		{
			return null;
		}

		// The class name is resolved inside this app's own package, so a parent in another app is
		// never reached.
		ComponentName parent = new ComponentName( activity.getPackageName(), parents[ 0 ] );
		try
		{
			// getActivityInfo throws NameNotFoundException when no such activity is declared; that
			// is how an unknown class gives null.
			activity.getPackageManager().getActivityInfo( parent, 0 );
			return parent;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			return null;
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// The hook runs before the action bar is read, so an action bar set up by the screen's
		// layout is the one configured below.
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
		{
			if ( isToolbarEnabled() )
			{
				// The Up arrow appears only when the subclass reports its parent as reachable.
				actionBar.setDisplayHomeAsUpEnabled( isParentReachable() );
			}
			else
			{
				// A screen without a toolbar has its action bar hidden entirely.
				actionBar.hide();
			}
		}
	}

	/**
	 * The screen's own onCreate has set up its views by now. The toolbar has no palette here, so
	 * the swatch is -1 and the theme colour is -1 (taken from the toolbar theme).
	 */
	@Override
	protected void onPostCreate( Bundle savedInstanceState )
	{
		super.onPostCreate( savedInstanceState );

		onToolbarSwatchReady( -1, -1 );
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle( int titleResId )
	{
		// The activity title and the action bar title are both set, so they agree even when there
		// is no action bar.
		setTitle( titleResId );

		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
		{
			actionBar.setTitle( titleResId );
		}
	}

	/**
	 * Called with the toolbar's palette swatch colour and the theme colour for the controls; -1
	 * where none is known.
	 */
	protected void onToolbarSwatchReady( int paletteSwatch, int themeColor )
	{
	}

	/**
	 * Called when a delayed ad may be loaded; the ad stand-in (AdHelper) has nothing to delay.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Ends a screen's onCreateOptionsMenu after it has inflated its menu into menu.
	 */
	public boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean inflateDefaultMenu )
	{
		// inflater and inflateDefaultMenu are not used here; the result is the platform's default
		// for menu.
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Up is taken over only for a reachable parent; everything else goes to the default
		// handling below.
		if ( item.getItemId() == android.R.id.home && isParentReachable() )
		{
			ComponentName parent = getParentActivity( this );
			if ( parent != null )
			{
				Intent intent = new Intent();
				intent.setComponent( parent );
				// With CLEAR_TOP and SINGLE_TOP, a parent that is already in the task comes
				// forward and the screens above it close, instead of a second copy starting;
				// finish() then ends this screen.
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
				startActivity( intent );
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected( item );
	}

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The first entry is the class that Up leads to; getParentActivity reads only that one.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
