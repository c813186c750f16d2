/*
 * Strips the nine-character link prefix, Base64-decodes the rest and asks TVBusManager for a play
 * address, returning an empty result on any exception.
 */
package tvbus;

import android.content.Context;
import android.util.Base64;

public class Base64Resolver implements LinkResolver {
    @Override
    public String resolveUrl(Context context, String url) {
        String result = "";
        try {
            url = url.substring(9);
            url = new String(Base64.decode(url, Base64.DEFAULT));
            result = TVBusManager.getInstance().resolveLink(url);
        } catch (Throwable ignore) {

        }
        return result;
    }
}
