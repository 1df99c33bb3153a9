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

import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;

/**
 * Shows a plugin's fragment. Its arguments name the plugin, the fragment class and that fragment's
 * own arguments. A loading view shows the init states until the plugin's view replaces it.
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
            message.setText("loading");
        }
        SHPluginMananger.sharedInstance(inflater.getContext()).initOrUpgradePluginFromServer(getArguments().getString("pluginName"),
                new SHPluginMananger.InitFromServerListener() {
                    @Override
                    public void onPluginInited(SHPluginLoader loader, boolean success) {
                        if (!success) {
                            if (message != null) message.setText("failed");
                            return;
                        }
                        try {
                            pluginFragment = (Fragment) loader.newComponent(getArguments().getString("pluginFragment"));
                            pluginFragment.setArguments(getPluginArgs());
                            View view = pluginFragment.onCreateView(LayoutInflater.from(loader.getPluginBaseContext()), root, savedInstanceState);
                            root.removeAllViews();
                            root.addView(view);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (message != null) message.setText("failed");
                        }
                    }

                    @Override
                    public void onStateChanged(int newState) {
                        if (progressText != null) progressText.setText("state " + newState);
                        if (message != null && (newState == 3 || newState == 5 || newState == 7)) message.setText("failed");
                    }
                });
        return root;
    }
}
