package com.cocos.game;

import com.cocos.lib.CocosHelper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the game was sent: the scripts that the engine stand-in logged, in order. */
final class Engine {
    private Engine() {
    }

    /** The scripts sent so far, once the game thread has run all that was queued before. */
    static List<String> scripts() throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        CocosHelper.runOnGameThread(ran::countDown);
        ran.await(10, TimeUnit.SECONDS);
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CocosJavascriptJavaBridge")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /** The scripts sent for one event, waiting up to ten seconds for one that contains last. */
    static List<String> await(String event, String last) throws InterruptedException {
        String prefix = "cc.director.emit('" + event + "', '";
        for (int tries = 0; tries < 1000; tries++) {
            List<String> sent = new ArrayList<>();
            for (String script : scripts()) {
                if (script.startsWith(prefix)) {
                    sent.add(script.substring(prefix.length(), script.length() - 2));
                }
            }
            if (!sent.isEmpty() && sent.get(sent.size() - 1).contains(last)) {
                return sent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + event + " with " + last + " in " + scripts());
    }
}
