// Stand-in for the Cocos engine's CocosActivity, which hosts the game's view and engine. Here it is
// a plain Activity, so that AppActivity runs without the engine.
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
