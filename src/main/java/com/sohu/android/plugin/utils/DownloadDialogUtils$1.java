package com.sohu.android.plugin.utils;

import android.content.Context;

import com.sohu.android.plugin.widget.DialogFactory;

/**
 * Builds and shows the download confirmation. The user's answer arrives through resultHolder.
 */
final class DownloadDialogUtils$1
        implements
            Runnable
{
    
    final long size;
    final DialogFactory dialogFactory;
    final Context context;
    final DownloadDialogUtils.ResultHolder resultHolder;
    
    @Override
    public final void run()
    {
        StringBuilder builder = (new StringBuilder("加载内容扩展包享受更多咨询服务"));
        // The size text is added only for positive sizes. From 1048576 bytes it is shown in M,
        // below that in K, with two decimals in the default locale, e.g. 1572864 gives "1.50M" and
        // 2048 gives "2.00K".
        if(size > 0)
        {
            String sizeText= "0kb";
            if( size >= 1024 * 1024 )
                sizeText=String.format("%.2fM",(float)size/(float)(1024*1024));
            else if( size > 0 )
                sizeText=String.format("%.2fK",(float)size/(float)(1024));        
            builder.append( "," ).append( "扩展包大小" ).append( sizeText );
        }
        builder.append(".移动网络下加载会产生额外流量,是否继续?");
        // No title is passed.
        dialogFactory.showDialog(context, null,builder.toString(), "继续下载", "取消",
                new DownloadDialogUtils$1$1(this));
    }
    
    DownloadDialogUtils$1(final long size, final DialogFactory dialogFactory, final Context context,
            final DownloadDialogUtils.ResultHolder resultHolder)
    {
        this.size = size;
        this.dialogFactory = dialogFactory;
        this.context = context;
        this.resultHolder = resultHolder;
    }
}
