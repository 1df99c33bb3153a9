package com.sohu.android.plugin;

import com.sohu.android.plugin.widget.DialogFactory;

/**
 * Settings that the host hands in. The automatic upgrade check is on unless the host turns it off.
 */
public class STeamerConfiguration {
    private static final STeamerConfiguration instance = new STeamerConfiguration();
    private boolean checkUpgradeAuto = true;
    private DialogFactory dialogFactory;
    private String channelID;

    public static STeamerConfiguration getInstance() {
        return instance;
    }

    public boolean isCheckUpgradeAuto() {
        return checkUpgradeAuto;
    }

    public void setCheckUpgradeAuto(boolean checkUpgradeAuto) {
        this.checkUpgradeAuto = checkUpgradeAuto;
    }

    public DialogFactory getDialogFactory() {
        return dialogFactory;
    }

    public void setDialogFactory(DialogFactory dialogFactory) {
        this.dialogFactory = dialogFactory;
    }

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }
}
