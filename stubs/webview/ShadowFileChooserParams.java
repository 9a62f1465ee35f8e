// Stand-in for the system WebView's part of WebChromeClient.FileChooserParams.parseResult, which
// Robolectric lacks: the picked file's URI for RESULT_OK with data, null otherwise.
package webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] { data.getData() };
    }
}
