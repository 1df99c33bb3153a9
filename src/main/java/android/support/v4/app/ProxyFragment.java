package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sohu.android.plugin.internal.PluginHandlerThread;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

/**
 * Shows a plugin's fragment. Its arguments name the plugin, the fragment class and that fragment's
 * own arguments. A loading view shows the init states until the plugin's view replaces it. The
 * plugin's fragment gets this fragment's activity and lifecycle calls.
 */
public class ProxyFragment extends Fragment {
    private Fragment pluginFragment;

    public static Bundle newPluginBundle(String plugin, String fragmentClass, Bundle args) {
        Bundle bundle = new Bundle();
        bundle.putString("pluginName", plugin);
        bundle.putString("pluginFragment", fragmentClass);
        bundle.putBundle("pluginArgs", args == null ? new Bundle() : args);
        return bundle;
    }

    public Bundle getPluginArgs() {
        return getArguments().getBundle("pluginArgs");
    }

    public Fragment getPluginFragment() {
        return pluginFragment;
    }

    /**
     * Sends the intent to the plugin as a broadcast to this host, which the host's
     * ProxyBroadcastReceiver hands to the plugin's receiver.
     */
    public void sendIntent(Intent intent) {
        Context context = getActivity();
        intent.setPackage(context.getPackageName());
        intent.putExtra("pluginName", getArguments().getString("pluginName"));
        context.sendBroadcast(intent);
    }

    public View onCreateLoadingView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new TextView(inflater.getContext());
    }

    public ProgressBar onCreateProgressView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    protected TextView findMessageLableView(View view) {
        return view instanceof TextView ? (TextView) view : null;
    }

    protected TextView findProgressTextView(View view) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(inflater.getContext());
        final View loading = onCreateLoadingView(inflater, root, savedInstanceState);
        root.addView(loading);
        ProgressBar progress = onCreateProgressView(inflater, root, savedInstanceState);
        if (progress != null) {
            root.addView(progress);
        }
        final TextView message = findMessageLableView(loading);
        final TextView progressText = findProgressTextView(loading);
        if (message != null) {
            message.setText("加载中…");
        }
        SHPluginMananger.sharedInstance(inflater.getContext()).initOrUpgradePluginFromServer(getArguments().getString("pluginName"),
                new SHPluginMananger.InitFromServerListener() {
                    @Override
                    public void onPluginInited(SHPluginLoader loader, boolean success) {
                        if (!success) {
                            if (message != null) message.setText("加载失败");
                            return;
                        }
                        try {
                            Fragment fragment = (Fragment) loader.newComponent(getArguments().getString("pluginFragment"));
                            fragment.setArguments(getPluginArgs());
                            fragment.mActivity = mActivity;
                            fragment.mFragmentManager = mFragmentManager;
                            fragment.mAdded = true;
                            fragment.onAttach(mActivity);
                            fragment.onCreate(savedInstanceState);
                            View view = fragment.onCreateView(LayoutInflater.from(loader.getPluginBaseContext()), root, savedInstanceState);
                            root.removeAllViews();
                            root.addView(view);
                            fragment.onActivityCreated(savedInstanceState);
                            pluginFragment = fragment;
                            if (mState >= STARTED) fragment.onStart();
                            if (mState >= RESUMED) fragment.onResume();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (message != null) message.setText("加载失败");
                        }
                    }

                    @Override
                    public void onStateChanged(final int newState) {
                        // States may come from the HTTP client's thread: views change on the main one.
                        PluginHandlerThread.mainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressText != null) progressText.setText("状态 " + newState);
                            }
                        });
                    }
                });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (pluginFragment != null) pluginFragment.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pluginFragment != null) pluginFragment.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pluginFragment != null) pluginFragment.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (pluginFragment != null) pluginFragment.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pluginFragment != null) pluginFragment.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pluginFragment != null) pluginFragment.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (pluginFragment != null) pluginFragment.onDetach();
    }
}
