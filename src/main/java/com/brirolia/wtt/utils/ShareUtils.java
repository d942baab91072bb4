/*
 * Shares an article link to Facebook, the system share sheet, SMS or email, or copies it to the
 * clipboard, with each method building and starting its own intent or handler. Short toasts report
 * the Facebook and clipboard outcomes to the user.
 */
package com.brirolia.wtt.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.app.ShareCompat;
import android.text.Html;
import android.widget.Toast;

import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.ui.detail.DetailActivity;

public class ShareUtils {

    public static void shareFb(final Activity activity, String title, String content, String link, ThreadMessage threadMessage){

        // Each null argument falls back to the thread's title, its short description, or a link
        // built by formatting DetailActivity.PREFIX_LINK with threadId. threadMessage may be null
        // only when all three arguments are given.
        String shareTitle = title == null ? threadMessage.title : title;
        String shareContent = content == null ? threadMessage.shortDes : content;
        String shareLink = ( link == null ) ? String.format(DetailActivity.PREFIX_LINK, threadMessage.threadId) : link;

        FacebookHandler facebookHandler = new FacebookHandler(activity);
        // The callback shows one toast per outcome; success uses the activity itself, while cancel
        // and error use the application context.
        facebookHandler.shareOnlyContent(shareTitle, shareContent, shareLink, new FacebookHandler.IShareDone() {
            @Override
            public void onSuccess(String reslt) {
                Toast.makeText(activity,"Chia sẻ bài viết thành công",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(activity.getApplicationContext(),"Huỷ chia sẻ bài viết",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {

                Toast.makeText(activity.getApplicationContext(),"Lỗi chia sẻ bài viết",Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void shareTextUrl(Context context,String title,String link) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, link);

        // createChooser shows the app picker on every share instead of opening a remembered
        // default.
        context.startActivity(Intent.createChooser(share, "Chia sẻ bài viết"));
    }

    public static void copyTextUrl(Context context, String link){

        MyClipboardManager myClipboardManager = new MyClipboardManager();
        // Html.fromHtml turns markup and entities in the link into plain text before copying. The
        // boolean from copyToClipboard picks the success or failure toast.
        boolean isResult = myClipboardManager.copyToClipboard(context, Html.fromHtml(link).toString());
        if (isResult) {

            ToastUtils.MoMoShortToast(context, "Sao chép liên kết thành công");
        } else {
            ToastUtils.MoMoShortToast(context, "Sao chép liên kết không thành công");
        }

    }

    public static void shareSms(Context context,String link) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context); // Need to change the build to API 19

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);

            if (defaultSmsPackageName != null)// Can be null in case that there is no default, then the user would be able to choose
            // any app that support this intent.
            {
                sendIntent.setPackage(defaultSmsPackageName);
            }
            context.startActivity(sendIntent);

        }
        else // For early versions, do what worked for you before.
        {
            // An sms: URI with the body in the sms_body extra opens a messaging app on releases
            // before KitKat.
            Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            smsIntent.setData(Uri.parse("sms:"));
            smsIntent.putExtra("sms_body",link);
            context.startActivity(smsIntent);
        }

    }

    public static void shareMail(Activity context,String subject,String link) {
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(context);
        // message/rfc822 limits the chooser to apps that handle email messages.
        builder.setType("message/rfc822");
        builder.addEmailTo("");
        builder.setSubject(subject);
        builder.setText(link);
        builder.setChooserTitle("Chọn ứng dụng");
        builder.startChooser();
    }
}
