package com.sohu.android.plugin;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import com.sohu.newsclient.lite.api.R$id;
import com.sohu.newsclient.lite.api.R$layout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void loadingLayoutInflatesByItsPinnedId() {
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R$layout.sohu_newssdk_loading_layout, null);
        assertNotNull(view.findViewById(R$id.sohu_message_label));
        assertNotNull(view.findViewById(R$id.sohu_process_info));
    }
}
