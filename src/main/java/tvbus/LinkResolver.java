/*
 * Interface for turning a plug-in link into a playable address.
 */
package tvbus;

import android.content.Context;

/**
 * 把插件链接解析成可播放地址。
 */
public interface LinkResolver {
    String resolveUrl(Context context, String url);
}
