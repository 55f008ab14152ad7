/*
 * Runs the chat screen for one operation item: it loads that item's messages from the server,
 * polls for newer ones every 20 seconds, and sends typed messages. Sent messages appear in the
 * list before the server confirms them. Every request goes through a ServerRequestTask tagged with
 * a type string. Each result comes back to onServerResponse, which branches on that tag. The
 * methods share the messages list, its adapter, pendingMessage and lastMessageId, which is the
 * cursor sent with each fetch so the server returns only messages after it.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.MessageAdapter;
import melrovio.yemoney.util.ScrollListener;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as resultHandler on each task it starts, so loads, polls, sends and seen-marks
 * all return through onServerResponse.
 */
public class ChatActivity extends AppCompatActivity implements ResponseListener {

    /**
     * These view fields are static, so they refer to the views of whichever instance ran onCreate
     * most recently.
     */
    public static TextView loadingView;
    public static TextView loadingMoreView;
    public static TextView errorView;
    public static ImageView sendImage;
    public static int selectedIndex = -1;
    public static int lastPosition = -1;
    public ListView messageList;
    public MessageAdapter adapter;
    public EditText inputField;
    /**
     * The parameter map of the last sent message; the same object sits in messages, so the send
     * response can fill in its id and date in place.
     */
    public HashMap<String, String> pendingMessage;
    public String opItemId = "";
    public String successFlag = "";
    public String errorMessage = "";
    /**
     * Empty until a non-empty batch arrives or a send succeeds; after that it holds the newest
     * known message id and is sent as lastidmsg.
     */
    public String lastMessageId = "";
    public String messageText = "";
    /**
     * Backs the adapter directly: showMessages aliases it to the fetched list, and later adds only
     * need notifyDataSetChanged to show up.
     */
    ArrayList<HashMap<String, String>> messages;
    private Handler pollHandler;

    /**
     * Tagged setmsgseen; no branch in onServerResponse handles that tag, and it shows neither a
     * banner nor a toast on error.
     */
    public void markSeen() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
        parameters.put("key", AppHelper.secretKey);
        parameters.put("opitem_id", opItemId);

        String[] request = AppHelper.pairToArray("android/setMsgSeen", "POST");
        ServerRequestTask markSeenTask = new ServerRequestTask(this, parameters, null, null, "setmsgseen");
        markSeenTask.resultHandler = this;
        markSeenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * The tag decides how the result is used: getmsgs replaces the list, while getmoremsgs appends
     * to it and plays a sound.
     */
    public void loadMessages(String type) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
        parameters.put("key", AppHelper.secretKey);
        parameters.put("opitem_id", opItemId);
        parameters.put("lastidmsg", lastMessageId);

        String[] request = AppHelper.pairToArray("android/getMsgs", "POST");
        ServerRequestTask messagesTask = new ServerRequestTask(this, parameters, null, null, type);
        messagesTask.resultHandler = this;
        messagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Expects JSON with success, error and data; a result counts as good only when success is
     * non-empty and error is empty, e.g. success "1" with error "".
     */
    @Override
    public void onServerResponse(String response, String type, String... urls) {
        try {
            JSONObject json = new JSONObject(response);
            // getString throws when either key is missing; the catch below turns that into a fixed
            // read-error text.
            successFlag = json.getString("success");
            errorMessage = json.getString("error");

            if (!successFlag.equals("") && errorMessage.equals("")) {
                if (type.equals("getmsgs") || type.equals("getmoremsgs") || type.equals("getmsgst") || type.equals("getmoremsgst")) {
                    JSONArray rawMessages = json.getJSONArray("data");
                    String lastId = "";
                    ArrayList<HashMap<String, String>> msgs = new ArrayList<>();
                    for (int i = 0; i < rawMessages.length(); i++) {
                        HashMap<String, String> message = new HashMap<>();
                        JSONObject rawMessage = rawMessages.getJSONObject(i);
                        Iterator<String> keys = rawMessage.keys();
                        // Read before the key loop, so a message without msg_id throws and aborts
                        // the whole batch.
                        lastId = rawMessage.getString("msg_id");
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                // Every value is stored as its toString form, so numbers and
                                // nested JSON become plain strings in the row map.
                                message.put(key, rawMessage.get(key).toString());
                            } catch (JSONException e) {

                            }
                        }
                        msgs.add(message);
                        // Only the last element updates the cursor: ids 5, 6, 7 leave
                        // lastMessageId at 7. An empty data array leaves it unchanged.
                        if (i == rawMessages.length() - 1) {
                            lastMessageId = lastId;
                        }
                    }

                    // Initial-load tags rebuild the adapter; append tags expect messages and
                    // adapter to exist already.
                    if (type.equals("getmsgs") || type.equals("getmsgst")) {
                        showMessages(msgs);
                        scrollToBottom();
                    } else {
                        appendMessages(msgs);
                        scrollToBottom();
                        playSound();
                    }


                    // Each successfully parsed batch, even an empty one, is followed by a
                    // seen-mark request when online.
                    if (AppHelper.isNetworkAvailable(this)) {
                        markSeen();
                    }
                }

                if (type.equals("sendmsg")) {
                    inputField.setText("");
                    JSONObject data = json.getJSONObject("data");
                    String msgId = data.getString("msg_id");
                    String msgDate = data.getString("msg_date_posted");
                    // Advancing the cursor to this message's id keeps the next poll from returning
                    // the user's own message again.
                    lastMessageId = msgId;
                    pendingMessage.put("msg_id", msgId);
                    pendingMessage.put("msg_date_posted", msgDate);

                    // Removing and re-adding moves the confirmed message to the end, after any
                    // poll results appended while the send was in flight.
                    messages.remove(pendingMessage);
                    messages.add(pendingMessage);
                    adapter.notifyDataSetChanged();
                    scrollToBottom();
                }

            }
        } catch (Exception x) {
            // Any exception in the block above, including one thrown by a UI update, ends in this
            // same fixed text.
            errorMessage = "خطأ اثناء قراءة البيانات";
        }

        // Only getmsgs/getmoremsgs show the error banner and only sendmsg shows a toast; poll and
        // seen-mark tags surface nothing.
        if (!errorMessage.equals("")) {
            if (type.equals("getmsgs") || type.equals("getmoremsgs")) {
                errorView.setText(errorMessage);
                errorView.setVisibility(View.VISIBLE);
            }
            if (type.equals("sendmsg")) {
                Toast.makeText(this, errorMessage+"", Toast.LENGTH_SHORT).show();
            }
        }

        // The send button is re-enabled whatever the outcome of the send.
        if (type.equals("sendmsg")) {
            sendImage.setClickable(true);
            sendImage.setEnabled(true);
        }
        // Poll tags never touch the loading indicators, so background polls leave them as they
        // are.
        if (type.equals("getmsgs") || type.equals("getmoremsgs")) {
            loadingMoreView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Scrolling to the top edge then triggers getmoremsgs through the listener set below.
     */
    public void showMessages(ArrayList<HashMap<String, String>> msgs) {
        MessageAdapter messageAdapter = new MessageAdapter(this, R.layout.item_chat, msgs);

        messages = msgs;
        adapter = messageAdapter;
        messageList.setAdapter(messageAdapter);


        messageList.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadMessages("getmoremsgs");
            }
        });
    }

    /**
     * The same map is both the displayed row and the request body, so display fields such as
     * isseen and msg_from are posted too. msg_date_posted stays empty until the response fills it.
     */
    public void sendMessage() {

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
        parameters.put("key", AppHelper.secretKey);
        parameters.put("opitem_id", opItemId);
        messageText = inputField.getText().toString();
        parameters.put("msg_text", messageText);

        parameters.put("isseen", "0");
        parameters.put("type", "c_" + AppHelper.getClientInfo(this).get("client_id"));
        parameters.put("msg_date_posted", "");
        parameters.put("msg_post_id", "0");
        parameters.put("msg_to", "28");
        parameters.put("msg_from", AppHelper.getClientInfo(this).get("client_id"));
        // With no list yet (nothing loaded or an empty load), the list and adapter are created
        // here so the message can still be shown.
        if (messages != null && messages.size() > 0) {
            messages.add(parameters);

        } else {
            messages = new ArrayList<>();
            messages.add(parameters);
            MessageAdapter messagesAdapter = new MessageAdapter(this, R.layout.item_chat, messages);
            adapter = messagesAdapter;
            messageList.setAdapter(adapter);

        }
        adapter.notifyDataSetChanged();
        // Set after the add so that onServerResponse can find and update this exact entry.
        pendingMessage = parameters;
        scrollToBottom();
        String[] request = AppHelper.pairToArray("android/addMsg", "POST");
        ServerRequestTask sendMessagesTask = new ServerRequestTask(this, parameters, null, null, "sendmsg");
        sendMessagesTask.resultHandler = this;
        // Offline, the message stays visible in the list but is never sent, and only a toast
        // reports it.
        if (AppHelper.isNetworkAvailable(this)) {
            sendMessagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
            Toast.makeText(this, "يجب الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same request as loadMessages; callers pass getmsgst or getmoremsgst so the response skips
     * the banner and indicator handling.
     */
    public void pollMessages(String type) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
        parameters.put("key", AppHelper.secretKey);
        parameters.put("opitem_id", opItemId);
        parameters.put("lastidmsg", lastMessageId);
        String[] request = AppHelper.pairToArray("android/getMsgs", "POST");
        ServerRequestTask pollMessagesTask = new ServerRequestTask(this, parameters, null, null, type);
        pollMessagesTask.resultHandler = this;
        pollMessagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Mutates the shared list in place and reinstalls the load-more listener.
     */
    public void appendMessages(ArrayList<HashMap<String, String>> msgs) {
        messages.addAll(msgs);
        adapter.notifyDataSetChanged();

        messageList.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadMessages("getmoremsgs");
            }
        });
    }


    /**
     * Selects the last row, e.g. position 11 for 12 messages; an empty list is skipped, but
     * messages must be non-null.
     */
    public void scrollToBottom() {
        if (messages.size() > 0) {
            messageList.setSelection(messages.size() - 1);
        }
    }


    /**
     * A new player is created per call and releases itself on completion, so repeated sounds don't
     * accumulate players.
     */
    public void playSound() {
        MediaPlayer mp = MediaPlayer.create(this, R.raw.sound);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition call must follow finish to override this closing animation.
        finish();
        // Slide down animation
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }
    @Override
    protected void onDestroy() {
        // Drops the self-rescheduling poll runnable so polling stops once the activity is
        // destroyed.
        if (pollHandler != null) pollHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Not logged in: closes this screen and brings LoginActivity forward instead of starting a
        // fresh copy.
        if (!AppHelper.isClientLoggedIn(this)) {
            Intent intent = new Intent();
            intent.setClass(ChatActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(intent);

        } else {

            messageList = findViewById(R.id.listchat);
            loadingView = findViewById(R.id.loadergifchat);
            loadingMoreView = findViewById(R.id.loadergifchatmore);
            errorView = findViewById(R.id.txterrorchat);
            sendImage = findViewById(R.id.imgsendchat);
            inputField = findViewById(R.id.messagechatinput);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("opitem_id")) {
                    opItemId = (String) extras.get("opitem_id");
                }
                if (extras.containsKey("operation_name")) {
                    setTitle((String) extras.get("operation_name"));
                }
            }

            // Without an opitem_id there is nothing to load, so the screen closes.
            if (AppHelper.isClientLoggedIn(this) && !opItemId.equals("")) {
                loadMessages("getmsgs");

                // Poll for new messages every 20 seconds
                final Handler handler = pollHandler = new Handler();
                // The first poll runs 20 s after creation. With no cursor yet it uses getmsgst,
                // which replaces the list; otherwise getmoremsgst appends. Offline ticks skip the
                // request but still reschedule.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppHelper.isNetworkAvailable(ChatActivity.this)) {
                            if (lastMessageId.equals("")) {
                                pollMessages("getmsgst");
                            } else {
                                pollMessages("getmoremsgst");
                            }
                        }
                        // Reposting this runnable keeps the loop going until onDestroy removes it.
                        handler.postDelayed(this, 20000);
                    }
                }, 20000);

            } else {
                finish();
            }

            sendImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendMessage();
                }
            });


            if (!opItemId.equals("")) {
                // A non-numeric opItemId makes this throw NumberFormatException, which nothing
                // here catches.
                Integer.parseInt(opItemId);
            }
        }

    }





}
