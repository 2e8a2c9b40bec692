// Stand-in for BlurView's RenderScriptBlur (eightbitlab.com.blurview), which can't be had here: the
// blur algorithm a BlurView is given. The stand-in BlurView dims instead of blurring, so it holds
// nothing.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {

    public RenderScriptBlur(Context context) {
    }
}
