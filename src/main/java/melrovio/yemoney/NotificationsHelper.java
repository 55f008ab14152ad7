package melrovio.yemoney;

// ServerRequestTask hands these replies here; nothing in the app sends "notemsg", "notisops" or "checknotify"
// (notifications are shown by AppHelper and MyFirebaseMessagingService), so there is nothing to do with them.
public class NotificationsHelper {

    public static void handleNoteMessages(String result, String action) {
    }

    public static void handleOpsNotifications(String result, String action) {
    }

    public static void handleCheckNotify(String result, String action) {
    }
}
