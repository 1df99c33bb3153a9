package com.sohu.news.mp.newssdk;

/**
 * Callback that the host hands in through SohuNewsAssistant.
 */
public interface ILauncherCtl {
}
