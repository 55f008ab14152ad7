/*
 * Sends SMS messages either by opening the device's SMS app or directly through SmsManager, and
 * picks a recipient from the comma-separated AppHelper.smsReceiver list. getRecipient matches the
 * client's phone prefix against that list and openSmsComposer uses it, while send takes an
 * explicit recipient. send registers one-shot broadcast receivers that report the sent and
 * delivered outcomes with toasts and record success in the public flags.
 */
package melrovio.yemoney.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.Toast;

public class SmsSender {

    /**
     * Set to true only by send's receivers on a RESULT_OK broadcast and never reset here, so a
     * true value may come from an earlier message.
     */
    public Boolean smsSent=false;
    public Boolean smsDelivered=false;

    public String getRecipient(Context context) {
        String[] receivers=AppHelper.smsReceiver.split(",");
        // A single configured number is used regardless of the client's phone.
        if(receivers.length==1)
            return receivers[0];
        else {
            String clientTel=AppHelper.getClientInfo(context).get("client_tel").trim();

            // Prefix matching runs only for a non-empty nine-character number containing a 7; e.g.
            // client "711234567" gives prefix "71" and returns the first receiver starting with
            // "71".
            if(!clientTel.equals("") && (clientTel.contains("7") && clientTel.length()==9)) {
                String telPrefix = clientTel.substring(0, 2);
                if (telPrefix.equals("77"))
                    for (String receiver : receivers)
                        if (receiver.substring(0, 2).equals("77"))
                            return receiver;
                if (telPrefix.equals("71"))
                    for (String receiver : receivers)
                        if (receiver.substring(0, 2).equals("71"))
                            return receiver;
                if (telPrefix.equals("73"))
                    for (String receiver : receivers)
                        if (receiver.substring(0, 2).equals("73"))
                            return receiver;
                if (telPrefix.equals("70"))
                    for (String receiver : receivers)
                        if (receiver.substring(0, 2).equals("70"))
                            return receiver;
            }

            // Reached when no prefix rule matched or the client number failed the check, so the
            // first configured receiver is the default.
            return receivers[0];
        }
    }

    public void openSmsComposer(Context context, String message) {

        try {

            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with an smsto: URI opens a composer prefilled with the recipient and
            // the sms_body text rather than sending the message itself.
            sendIntent.setData(Uri.parse("smsto" + ":" + Uri.encode(getRecipient(context))));
            sendIntent.putExtra("sms_body", message);
            context.startActivity(sendIntent);

        } catch (Exception ex) {
            // Any failure to start the activity, such as no app handling the intent, ends in a
            // toast instead of a crash.
            Toast.makeText(context, "لا يوجد تطبيق افتراضي للرسايل في جهازك!", Toast.LENGTH_SHORT).show();
        }

    }

    public void send(final Context context, String recipient, String message) {
        // Both PendingIntents use request code 0 and fixed actions that match the IntentFilters
        // registered below.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                new Intent("SMS_SENT"), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                new Intent("SMS_DELIVERED"), 0);

        context.getApplicationContext().registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Unregistering on the first broadcast makes each receiver handle exactly one
                // result per send call.
                context.getApplicationContext().unregisterReceiver(this);
                // The result code is the one the SMS system set on the sentPI broadcast.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(context,
                                "تم ارسال الرسالة", Toast.LENGTH_SHORT).show();
                        smsSent=true;
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(context, "خطأ غير معروف", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(context, "لا توجد خدمة", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(context, "Null PDU", Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(context, "Radio off", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new IntentFilter("SMS_SENT"));

        //---when the SMS has been delivered---
        context.getApplicationContext().registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                context.getApplicationContext().unregisterReceiver(this);
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(context, "تم تسليم الرسالة",
                                Toast.LENGTH_SHORT).show();
                        smsDelivered=true;
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(context, "لم يتم تسليم الرسالة",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new IntentFilter("SMS_DELIVERED"));

        SmsManager sms = SmsManager.getDefault();
        // The receivers are registered before sending so the status broadcasts cannot arrive
        // unheard.
        sms.sendTextMessage(recipient, null, message, sentPI, deliveredPI);
    }
}
