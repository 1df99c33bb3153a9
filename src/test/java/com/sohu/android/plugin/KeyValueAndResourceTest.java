/*
 * Checks two helpers. The first test looks up a resource id by name, then shows a toast made from
 * a plugin context and expects the plugin's own string. The second round-trips a value through the
 * secret key-value store and shows ChecksumCodec rejecting a value whose last check digit was
 * changed.
 */
package com.sohu.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.sohu.android.plugin.keyvalue.ChecksumCodec;
import com.sohu.android.plugin.keyvalue.KVManager;
import com.sohu.android.plugin.keyvalue.SecretStore;
import com.sohu.android.plugin.utils.CPResourceUtil;
import com.sohu.android.plugin.widget.PluginToast;
import com.sohu.newsclient.lite.api.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyValueAndResourceTest extends PluginTestSupport {
    @Test
    public void resourceIdsByNameAndToastsOnTheHostContext() throws Exception {
        assertEquals(R.id.sohu_message_label, CPResourceUtil.getIdRes(app, "sohu_message_label"));
        // The plugin's base context resolves plugin_title in the plugin's own package, and
        // PluginToast shows that text.
        Context pluginContext = initPlugin("com.sohu.test.plugin").getPluginBaseContext();
        PluginToast.makeText(pluginContext, pluginContext.getResources().getIdentifier("plugin_title", "string", "com.sohu.test.plugin"), Toast.LENGTH_SHORT).show();
        assertEquals("Test plugin", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedValuesComeBackAndABadCheckDigitGivesNull() {
        // External storage is marked mounted before SecretStore saves anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SecretStore store = new SecretStore();
        store.putValue("plugin.STeamerId", "id-42");
        store.saveProperties();
        // The value written by saveProperties is read back by its key through KVManager.
        assertEquals("id-42", KVManager.getValueFromThisApp(app, "plugin.STeamerId"));
        String coded = ChecksumCodec.addChecksum("value");
        assertEquals("value", ChecksumCodec.decodeChecked(coded));
        // The last character is treated as a decimal digit and raised by one modulo 10, so 7
        // becomes 8 and 9 becomes 0. The altered string must decode to null.
        char digit = coded.charAt(coded.length() - 1);
        assertNull(ChecksumCodec.decodeChecked(coded.substring(0, coded.length() - 1) + (char) ('0' + (digit - '0' + 1) % 10)));
    }
}
