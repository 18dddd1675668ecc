/*
 * Checks the share helpers in ToolsUtil against apps installed through Apps: which intent each one
 * starts and the onShareResult JSON the game then receives. Each test starts a fresh AppActivity
 * first, and lastShareResult returns the newest result once at least one has been sent.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private ShadowActivity shadow;

    @Before
    public void start() {
        shadow = shadowOf(Robolectric.buildActivity(AppActivity.class).setup().get());
    }

    private static String lastShareResult() throws Exception {
        // An empty last is contained in any event, so this waits only until some onShareResult has
        // been sent.
        List<String> sent = Engine.await("onShareResult", "");
        return sent.get(sent.size() - 1);
    }

    @Test
    public void whatsappOpensWithTheText() throws Exception {
        Apps.add("com.whatsapp", Intent.ACTION_VIEW, "https", null);
        ToolsUtil.shareMessageToWhatsapp("hi & bye");
        Intent opened = shadow.getNextStartedActivity();
        assertEquals("com.whatsapp", opened.getPackage());
        // The text is form-encoded into the query, so the space becomes + and & becomes %26.
        assertEquals("https://api.whatsapp.com/send?text=hi+%26+bye", opened.getDataString());
        assertTrue(lastShareResult().contains("\"type\":\"wa\",\"stage\":\"\",\"opened\":1,\"targets\":1,\"package\":\"com.whatsapp\",\"installed\":1"));
    }

    @Test
    public void telegramTriesItsDeepLinkFirst() throws Exception {
        // Telegram gets both a send target and a tg link handler, and the deeplink is expected to
        // be used.
        Apps.add("org.telegram.messenger.web", Intent.ACTION_SEND, null, "text/plain");
        Apps.add("org.telegram.messenger.web", Intent.ACTION_VIEW, "tg", null);
        ToolsUtil.shareMessageToTelegram("hi there");
        Intent opened = shadow.getNextStartedActivity();
        assertEquals("org.telegram.messenger.web", opened.getPackage());
        // Here the space is percent-encoded as %20.
        assertEquals("tg://msg_url?text=hi%20there", opened.getDataString());
        assertTrue(lastShareResult().contains("\"stage\":\"deeplink\",\"opened\":1"));
    }

    @Test
    public void telegramWithoutAShareTargetIsOpened() throws Exception {
        // Only a launcher entry is installed, so the app is expected to be opened with stage
        // open_app.
        Apps.add("org.telegram.messenger.beta", Intent.ACTION_MAIN, null, null);
        ToolsUtil.shareMessageToTelegramDirect("hi");
        assertEquals("org.telegram.messenger.beta", shadow.getNextStartedActivity().getComponent().getPackageName());
        assertTrue(lastShareResult().contains("\"stage\":\"open_app\",\"opened\":1"));
    }

    @Test
    public void missingAppsAreReportedAndToasted() throws Exception {
        ToolsUtil.shareMessageToWhatsapp("hi");
        // With nothing installed, both helpers report opened 0 and start no activity, and Telegram
        // also shows a toast.
        assertTrue(lastShareResult().contains("\"opened\":0,\"targets\":0,\"package\":\"com.whatsapp\",\"installed\":0,\"error\":\"WhatsApp not installed\""));
        ToolsUtil.shareMessageToTelegram("hi");
        assertTrue(lastShareResult().contains("\"type\":\"tg\",\"stage\":\"error\",\"opened\":0"));
        assertEquals("It seems that Telegram application is not installed on your phone.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadow.getNextStartedActivity());
    }

    @Test
    public void systemShareSheetReportsShownThenPicked() throws Exception {
        Apps.add("com.example.mail", Intent.ACTION_SEND, null, "text/plain");
        Apps.add("com.example.chat", Intent.ACTION_SEND, null, "text/plain");
        // A blank title is expected to fall back to "Share" on the chooser.
        ToolsUtil.shareSysText("hello", " ");
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("hello", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // The result is sent twice: shown when the chooser starts, with both send targets counted,
        // and picked once it returns OK.
        assertTrue(lastShareResult().contains("\"stage\":\"shown\",\"opened\":1,\"targets\":2"));
        shadow.receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(lastShareResult().contains("\"stage\":\"picked\",\"opened\":1,\"targets\":2"));
    }
}
