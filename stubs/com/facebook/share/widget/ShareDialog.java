// Stand-in for the Facebook Sharing SDK: the real dialog needs a registered Facebook app id and
// client token, none of which this build has, so the quote and link go to the system share sheet.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

/** Shares a link through the system chooser, as plain text: the quote, a blank line, the link. */
public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Goes to the system chooser, not the Facebook share dialog the SDK opens.
     */
    public void show(ShareLinkContent content) {
        String quote = content.getQuote();
        String link = content.getContentUrl() == null ? null : content.getContentUrl().toString();
        String text;
        if (quote == null) {
            text = link;
        } else if (link == null) {
            text = quote;
        } else {
            text = quote + "\n\n" + link;
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
