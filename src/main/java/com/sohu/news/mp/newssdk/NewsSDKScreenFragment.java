/*
 * Fragment proxy that chooses a plugin fragment through bundles built by
 * ProxyFragment.newPluginBundle. Every bundle names the same plugin and a fragment class name, and
 * constants are given for a full-screen and a half-screen fragment. The static instantiate methods
 * build that bundle, optionally wrapping a theme map. They create the fragment through
 * ProxyFragment.instantiate and record the caller's context, which later decides how the loading
 * view is inflated. Once shown, the fragment reaches the plugin only through intents passed to
 * sendIntent, for panel state and channel visibility.
 */
package com.sohu.news.mp.newssdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ProxyFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sohu.newsclient.lite.api.R;

import java.util.HashMap;

public class NewsSDKScreenFragment extends ProxyFragment {
	public static final String SCREEN_FRAGMENT_NAME = "com.sohu.newsclient.lite.app.intimenews.NewsTabFragment";
	public static final String HALFSCREEN_FRAGMENT_NAME = "com.sohu.newsclient.lite.app.intimenews.HalfscreenFragment";

	private Context hostContext;

	public NewsSDKScreenFragment() {
		super();
		// The default arguments select the full-screen plugin fragment. hostContext stays null on
		// this path, so a fragment built only by this constructor inflates its loading view with
		// the inflater it is given.
		setArguments(createScreenFragmentBundle());
	}

	public static Bundle createHalfscreenFragmentBundle() {
		return createPluginBundle(NewsSDKScreenFragment.HALFSCREEN_FRAGMENT_NAME);
	}

	public static Bundle createPluginBundle(String realFragmentName) {
		Bundle bundle = new Bundle();
		return createPluginBundle(realFragmentName, bundle);
	}

	public static Bundle createPluginBundle(String realFragmentName, Bundle bundle) {
		return ProxyFragment.newPluginBundle("com.sohu.newsclient.lite.channel", realFragmentName,
				bundle);
	}

	/**
	 * Wraps the theme map under the key themeMap; the theme overloads of instantiate pass this
	 * bundle as the extra arguments given to newPluginBundle.
	 */
	private static Bundle createPluginBundle(HashMap themeMap) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("themeMap", themeMap);
		return bundle;
	}

	public static Bundle createScreenFragmentBundle() {
		return createPluginBundle(NewsSDKScreenFragment.SCREEN_FRAGMENT_NAME);
	}

	public static NewsSDKScreenFragment instantiate(Context context, String fragmentName) {
		return instantiate(context, fragmentName, null);
	}

	public static NewsSDKScreenFragment instantiate(Context context, String fragmentName,
			Bundle args) {
		// ProxyFragment.instantiate creates the proxy by class name, and the cast relies on that
		// name being this class; the plugin bundle carries fragmentName and args.
		NewsSDKScreenFragment screenFragment = (NewsSDKScreenFragment) ProxyFragment.instantiate(
				context, NewsSDKScreenFragment.class.getName(),
				createPluginBundle(fragmentName, args));
		// This is set after creation, so hostContext is known only for instances made through
		// these factory methods.
		screenFragment.hostContext = context;
		return screenFragment;
	}

	public static NewsSDKScreenFragment instantiateHalfScreenFragment(Context context) {
		return instantiate(context, NewsSDKScreenFragment.HALFSCREEN_FRAGMENT_NAME);
	}

	public static NewsSDKScreenFragment instantiateHalfScreenFragment(Context context,
			HashMap themeMap) {
		return instantiate(context, NewsSDKScreenFragment.HALFSCREEN_FRAGMENT_NAME,
				createPluginBundle(themeMap));
	}

	public static NewsSDKScreenFragment instantiateScreenFragment(Context context) {
		return instantiate(context, NewsSDKScreenFragment.SCREEN_FRAGMENT_NAME);
	}

	public static NewsSDKScreenFragment instantiateScreenFragment(Context context, HashMap themeMap) {
		return instantiate(context, NewsSDKScreenFragment.SCREEN_FRAGMENT_NAME,
				createPluginBundle(themeMap));
	}

	/**
	 * findViewById returns null when the id is absent, and the cast throws if the view with this
	 * id is not a TextView.
	 */
	protected TextView findMessageLableView(View view) {
		return (TextView) view.findViewById(R.id.sohu_message_label);
	}

	protected TextView findProgressTextView(View view) {
		return (TextView) view.findViewById(R.id.sohu_process_info);
	}

	public View onCreateLoadingView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LayoutInflater newInflater;
		// The inflater is cloned onto hostContext only when that is a non-Activity context, such
		// as an application context; with an Activity or null, the given inflater is used as is.
		if (hostContext != null && !(hostContext instanceof Activity)) {
			newInflater = inflater.cloneInContext(hostContext);
		} else {
			newInflater = inflater;
		}
		// attachToRoot is false, so the caller adds the returned view to the container.
		return newInflater.inflate(R.layout.sohu_newssdk_loading_layout, container, false);
	}

	public ProgressBar onCreateProgressView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	public void sendStateIntent(boolean expanded, HashMap themeMap) {
		Intent intent = new Intent();
		intent.setAction("com.sohu.newsclient.lite.CHANGE_STATE");

		// panelState is the string expanded when expanded is true, and collapsed otherwise.
		String value = "collapsed";
		if (expanded) {
			value = "expanded";
		}
		intent.putExtra("panelState", value);
		// A null themeMap adds no theme to the intent or the plugin arguments; otherwise the map
		// is also put into the bundle returned by getPluginArgs.
		if (themeMap != null) {
			intent.putExtra("themeMap", themeMap);
			getPluginArgs().putSerializable("themeMap", themeMap);
		}

		sendIntent(intent);
	}

	public void setChannelsVisible(boolean visible) {
		Intent intent = new Intent();
		intent.setAction("com.sohu.newsclient.lite.CHANNELS_SHOW");
		// Sent as a boolean extra named visible with the CHANNELS_SHOW action.
		intent.putExtra("visible", visible);
		sendIntent(intent);
	}
}
