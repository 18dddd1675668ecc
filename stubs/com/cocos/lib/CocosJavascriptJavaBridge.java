// Stand-in for the Cocos engine's JavaScript bridge. It does not evaluate the script: it logs it
// under its own tag, so that a run shows what the game was sent.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static void evalString(String script) {
        Log.i("CocosJavascriptJavaBridge", script);
    }
}
