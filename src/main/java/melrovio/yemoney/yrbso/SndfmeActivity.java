/*
 * Lets the user report an amount they transferred so the server credits it to their account, and
 * shows their balance, an instruction note and the outcome. Every server call is a
 * ServerRequestTask that reports back to onServerResponse with a type id ("addamount",
 * "changename" or "getbalance"), and that id picks the branch. The balance comes from the cached
 * "getbalance" preference when one exists; otherwise it is fetched and then cached. A successful
 * credit opens a popup that can copy, share or print the receipt. A refused credit can open a
 * dialog that posts a name change.
 */
package melrovio.yemoney.yrbso;

import melrovio.yemoney.R;
import melrovio.yemoney.WebActivity1;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.DatabaseHelper;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class SndfmeActivity extends AppCompatActivity implements ResponseListener {
	private TextView noteView;
	/**
	 * Extra arguments echoed with the latest server reply; the getbalance branch reads its first
	 * element.
	 */
	private String[] requestArgs;
	private TextView balanceView;
	private EditText amountInput;
	/**
	 * Button pressed for the pending addamount request; it is disabled while the request runs and
	 * re-enabled at the end of onServerResponse.
	 */
	private Button lastButton;
	private DatabaseHelper helper;

	public void applyTheme() {
		// The check passes on API 21 and up, because any device meeting the M test also meets the
		// LOLLIPOP test.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window awindow = getWindow();
			awindow.setStatusBarColor(Color.parseColor("#6d5d97"));
		}
		// The action bar may be absent, and the resulting exception is swallowed so the screen
		// still opens without the colour.
		try {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#6d5d97")));

		} catch (Exception e) {

		}
	}

	/**
	 * Reads both name fields from the dialog view, rejects the request if either is empty, and
	 * otherwise posts action "changename" to android/sndfme. The reply is handled by the
	 * "changename" branches of onServerResponse.
	 */
	public void saveName(final View view, final String name) {

		EditText cnameInput = view.findViewById(R.id.cname);
		EditText knameInput = view.findViewById(R.id.kname);
		String ecname = cnameInput.getText().toString();
		String ekname = knameInput.getText().toString();

		if (ecname.equals("") || ekname.equals("")) {
			AppHelper.showAlertDialog(this, "جميع الحقول مطلوبة", "no", null);
			return;
		}
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("action", "changename");
		postData.put("cname", ecname);
		postData.put("kname", ekname);
		String endPointPath = "android/sndfme";
		String methodName = "POST";
		String[] completeUrl = AppHelper.pairToArray(endPointPath, methodName);
		ServerRequestTask apiTask = new ServerRequestTask(this, postData, null, null, "changename");
		apiTask.resultHandler = this;
		apiTask.showLoading = true;
		apiTask.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, completeUrl);

	}

	String SERVER = "0";

	/**
	 * Uses the cached reply stored under "getbalance" unless the cache is empty or isserver is
	 * "1", in which case it asks the server. For example, start calls this with "", so a device
	 * with a cached reply shows its "success" text without any network call.
	 */
	public void loadBalance(String isserver) {
		String balanceIn = AppHelper.getAppPref(this, "getbalance");
		if (balanceIn.equals("") || isserver.equals("1")) {
			HashMap<String, String> postData = new HashMap<String, String>();
			postData.put("isserver", isserver);
			SERVER = "0";
			String endPointPath = "android/getBalance";
			String methodName = "POST";
			String[] completeUrl = AppHelper.pairToArray(endPointPath, methodName);
			ServerRequestTask apiTask = new ServerRequestTask(this, postData, null, null, "getbalance");
			apiTask.resultHandler = this;
			apiTask.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, completeUrl);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(balanceIn);
				String success = jsonObject.getString("success");
				balanceView.setText(success);
			} catch (Exception e) {
				HashMap<String, String> postData = new HashMap<String, String>();
				postData.put("isserver", isserver);
				SERVER = "0";
				String endPointPath = "android/getBalance";
				String methodName = "POST";
				String[] completeUrl = AppHelper.pairToArray(endPointPath, methodName);
				ServerRequestTask apiTask = new ServerRequestTask(this, postData, null, null, "getbalance");
				apiTask.resultHandler = this;
				apiTask.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, completeUrl);

			}
		}

	}

	/**
	 * note is the server's success text and id is the paid_id from the addamount reply; both are
	 * captured by the button listeners.
	 */
	public void showNotePopup(final String note, final String id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.custom_pop_note_sendm, null);
		TextView noteText = dialogView.findViewById(R.id.txtnotepopup);
		noteText.setText(note);
		builder.setCancelable(true);
		builder.setView(dialogView);
		builder.create();
		// show() returns the created dialog, which is kept so the close button can dismiss it.
		final AlertDialog dialog = builder.show();
		Button bclose = dialogView.findViewById(R.id.btnclose);
		bclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				dialog.dismiss();
			}
		});
		Button bcopy = dialogView.findViewById(R.id.btncopy);
		bcopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				try {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					// The note text is used as both the clip label and its content.
					ClipData clip = ClipData.newPlainText(note, note);
					clipboard.setPrimaryClip(clip);
					Toast.makeText(SndfmeActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}
			}
		});
		Button bshare = dialogView.findViewById(R.id.btnsend);
		bshare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, note);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
		});

		Button bprint = dialogView.findViewById(R.id.btnprint);
		bprint.setOnClickListener(new View.OnClickListener() {
			@Override

			public void onClick(final View view) {
				String cid = AppHelper.getClientInfo(SndfmeActivity.this).get("client_id");
				String token = AppHelper.getClientInfo(SndfmeActivity.this).get("token");
				// The print URL carries a fresh 8-character key and the MD5 of key, token and id,
				// rather than the raw token, together with the client id and the paid id.
				String key = AppHelper.randomAlphanumeric(8);
				String source = key + token + id;
				String tokenHash = AppHelper.md5Hex(source);
				String url = AppHelper.apiBaseUrl + "App/printsends?cid=" + cid + "&token=" + tokenHash + "&key=" + key + "&id=" + id + "&type=paids";
				Intent intent = new Intent();
				intent.setClass(SndfmeActivity.this, WebActivity1.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});

	}

	@Override
	public void onServerResponse(final String response, final String typeId, String... data) {
		String error = "";
		requestArgs = data;
		try {
			JSONObject jsonObject = new JSONObject(response);
			String success = jsonObject.getString("success");
			error = jsonObject.getString("error");
			if (success.equals("") || !error.equals("")) {
				if (typeId.equals("addamount")) {
					if (jsonObject.has("change")) {
						// The name dialog opens only when "change" is the JSON string "1". A
						// numeric 1 parses to an Integer, which does not equal "1", so it gets the
						// plain error alert instead.
						if (jsonObject.get("change").equals("1")) {
							final String name = jsonObject.getString("name");
							LayoutInflater inflat = getLayoutInflater();
							View view = inflat.inflate(R.layout.layout_dialog_change_kname, null);
							EditText nameInput = view.findViewById(R.id.cname);
							nameInput.setText(name);
							// The dialog is prefilled with the server's name, and its callable
							// passes the same view to saveName so the edited fields are read from
							// it.
							new CustomViewDialog(this, view, new Callable<Void>() {
								@Override
								public Void call() {
									saveName(view, name);
									return null;
								}
							}).show();
						} else {
							AppHelper.showAlertDialog(this, error, "no", null);
						}
					} else {
						AppHelper.showAlertDialog(this, error, "no", null);
					}
				}
				if (typeId.equals("changename")) {
					AppHelper.showAlertDialog(this, error, "no", null);
				}
			} else {
				if (typeId.equals("addamount")) {
					// A credit counts as done only when paid_id is all digits. The amount field is
					// then cleared, the receipt popup opens, and a non-empty "userbalance"
					// refreshes the balance view.
					if (jsonObject.has("paid_id") && AppHelper.isDigits(jsonObject.getString("paid_id"))) {
						amountInput.setText("");
						showNotePopup(success, jsonObject.getString("paid_id"));
						if (jsonObject.has("userbalance")) {
							String userbalance = jsonObject.getString("userbalance");
							if (!userbalance.equals("")) {
								AppHelper.updateBalanceDisplay(this, userbalance, balanceView);
							}
						}
					} else {
						AppHelper.showAlertDialog(this, success, "ok", null);
					}
				}
				if (typeId.equals("changename")) {
					AppHelper.showAlertDialog(this, success, "ok", null);
				}
				if (typeId.equals("getbalance")) {
					balanceView.setText(success);
					// This branch returns early, so the toast and button re-enable below are
					// skipped for balance replies.
					if (requestArgs == null) {
						return;
					}
					// The full reply is cached only when the first echoed argument is "0". A
					// "balance" field then overrides the plain "success" text shown just above.
					if (requestArgs[0].equals("0")) {
						AppHelper.saveAppPref(this, typeId, response);
						if (jsonObject.has("balance")) {
							String balance = jsonObject.getString("balance");
							if (!balance.equals("")) {
								AppHelper.updateBalanceDisplay(this, balance, balanceView);
							}
						}
					}
					return;
				}
			}
		} catch (Exception e) {
			// Missing keys or malformed JSON all end here and become a generic read-error toast.
			error = "خطأ اثناء قراءة البيانات";
		}
		if (!error.equals("")) {
			Toast.makeText(this, "" + error, Toast.LENGTH_SHORT).show();
		}
		if (lastButton != null) {
			lastButton.setEnabled(true);
		}
	}

	public void addAmt(View view) {
		addamount(view);
	}

	/**
	 * The view passed in must be a Button, because it is cast in order to disable it.
	 */
	public void addamount(View view) {
		String amount = amountInput.getText().toString();
		if (amount.equals("")) {
			AppHelper.showAlertDialog(this, "من فضلك اكتب المبلغ الصافي", "no", null);
			return;
		}
		// Disabling the button blocks repeat submissions until onServerResponse re-enables it.
		lastButton = (Button) view;
		lastButton.setEnabled(false);
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("action", "addamount");
		postData.put("amount", amount);
		String endPointPath = "android/sndfme";
		String methodName = "POST";
		String[] completeUrl = AppHelper.pairToArray(endPointPath, methodName);
		ServerRequestTask apiTask = new ServerRequestTask(this, postData, null, null, "addamount");
		apiTask.resultHandler = this;
		apiTask.showLoading = true;
		apiTask.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, completeUrl);
	}

	public void start() {
		AppHelper.setupActionBar(this, "غذي حسابك بنفسك", "paidtomyaccount");
		initViews();
		// Must run after initViews, because loadBalance can write straight into balanceView.
		loadBalance("");
	}

	public void initViews() {
		applyTheme();
		helper = new DatabaseHelper(this);
		balanceView = (TextView) findViewById(R.id.txtbalance);
		amountInput = (EditText) findViewById(R.id.amount);
		noteView = (TextView) findViewById(R.id.txtnote);
		String note = "يمكنك التحويل الى حسابنا في الكريمي" + " ";
		note += "واضافة المبلغ لحسابك بنفسك مباشرة وذلك بكتابة المبلغ المحول لنا الصافي في الحقل أسفل،" + " والنقر على زر ؛" + "اضافة المبلغ لحسابي؛" + "\n";
		note += "حسابنا في الكريمي" + "\n";
		// The preference is comma-separated, and each id becomes its own "#id#" line; for example
		// "12,34" gives "#12#" and "#34#". An empty preference still yields one "##" line, because
		// splitting "" returns a single empty string.
		String sidsPref = AppHelper.getAppPref(this, "sndfme_sids");
		String[] sids = sidsPref.split(",");
		for (String id : sids) {
			note += "#" + id + "#" + "\n";
		}
		note += "تنبيه! عدد المحاولات الخاطئة في اليوم محسوبة! في حال تجاوزها لن تتمكن من استخدام الميزة حتى اليوم التالي." + "\n";
		note += "في حال كان المبلغ بالعملة الاجنبية، اختر حسابك في نفس العملة لاضافة المبلغ!";
		noteView.setText(note);
		noteView.setTextIsSelectable(true);
		LinearLayout maincid = (LinearLayout) findViewById(R.id.linmaincid);
		maincid.addView(AppHelper.buildClientSpinner(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before start, since initViews looks up its views.
		setContentView(R.layout.activity_kuraimi);
		start();

	}
}
