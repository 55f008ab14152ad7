/*
 * Shows one operation item's details as label/value rows with its attached images, and offers
 * delete, edit and message actions on it. onCreate sends a client who is not logged in to
 * LoginActivity. Otherwise it binds the views into static fields, then either renders a map passed
 * in the intent extras or requests the item from the server through loadDetail. renderDetails
 * reads the shared static detailData map, builds "label: value" strings, inflates one row per
 * string into detailLayout and adds one ImageView per image path. It also tags the action icons
 * with the item id, which actionClickListener splits to pick the action, so renderDetails must run
 * before those icons are tapped.
 */
package melrovio.yemoney;

import melrovio.yemoney.image.ImageLoader;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ServerRequestTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DetailActivity extends AppCompatActivity {
	private DatabaseHelper store;

	/**
	 * Filled from the "opitem_id" extra and sent as opitem_id by loadDetail; it stays empty when
	 * the extra is absent.
	 */
	private String itemId="";
	/**
	 * Set by renderDetails from the operation name and forwarded to OperationActivity and
	 * ChatActivity by the edit and message actions.
	 */
	public static String operationName="";
	/**
	 * Sent as "isserver" with the next detail request; refreshMyData sets it to "1" and loadDetail
	 * puts it back to "0" after use.
	 */
	private String isServer="0";
	/**
	 * Static so the static renderDetails and showDetails can read it without an instance; each
	 * call to showDetails or each listData extra replaces the whole map.
	 */
	public static HashMap<String, String> detailData;
	public static LinearLayout detailLayout, actionsLayout;
	public static TextView runBackView,errorView,eventIconView,eventsText;
	public static ImageView deleteImage,editImage,printImage,messageImage;
	public static ImageLoader imageLoader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		// Login is checked before any view lookup so a logged-out client never reaches the detail
		// setup below.
		if (!AppHelper.isClientLoggedIn(this)) {
			Intent i = new Intent();
			i.setClass(this, LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			// The return skips all remaining setup, so none of the static views are bound in this
			// case.
			finish();
			startActivity(i);
			return;
		}
		store = new DatabaseHelper(this);
		AppHelper.setupActionBar(this, "التفاصيل", "detail");

		actionsLayout= findViewById(R.id.linactionsd);
		imageLoader = new ImageLoader(this);
		
		detailLayout = findViewById(R.id.detailLay);
		runBackView=findViewById(R.id.txtrunbackDetail);
		errorView=findViewById(R.id.txt_detail_error);

		// Tapping the error text retries the same server request with the current itemId.
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadDetail();
			}
		});
		deleteImage=findViewById(R.id.imgdeleteItemd);
		editImage=findViewById(R.id.imgeditItemd);

		printImage=findViewById(R.id.imgprintItemd);
		messageImage=findViewById(R.id.imgmsgItemd);

		deleteImage.setOnClickListener(actionClickListener);
		editImage.setOnClickListener(actionClickListener);
		messageImage.setOnClickListener(actionClickListener);
		eventsText=findViewById(R.id.txtevents);
		eventIconView=findViewById(R.id.txteventimg);

		Bundle b = getIntent().getExtras();
		// With no extras neither branch runs, so nothing is rendered or requested.
		if (b != null) {
			if (b.containsKey("opitem_id")) {
				this.itemId = (String) b.get("opitem_id");
			}
			if (b.containsKey("listData")) {
				// The extra is cast unchecked, so it has to hold a HashMap of String to String;
				// here the map is rendered at once without any server call.
				detailData = (HashMap<String, String>) b.get("listData");
				renderDetails(this);
				actionsLayout.setVisibility(View.VISIBLE);
			} else {
				loadDetail();
			}
		}
	}
	
	/**
	 * Builds the POST parameters for android/getData and hands them to ServerRequestTask tagged
	 * "loaddetail"; the response is handled by that task, not here.
	 */
	private void loadDetail() {
		try {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
			data.put("opitem_id", itemId);
			data.put("key", AppHelper.secretKey);
			data.put("loaddetail", "1");
			data.put("isserver", isServer);
			// Resetting here makes a refreshMyData "1" apply to exactly one request; later retries
			// send "0" again.
			isServer="0";
			String[] request = AppHelper.pairToArray("android/getData","POST");
			ServerRequestTask getData = new ServerRequestTask(this,
					data, null, null, "loaddetail");
			getData.execute(request);
		} catch (Exception ex) {
			Toast.makeText(this, ex + "", Toast.LENGTH_SHORT).show();
		}
	}
	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tags are set by renderDetails as "action_id", so "edit_42" gives actionValue "edit"
			// and opItemID "42".
			String[] tags = String.valueOf(v.getTag()).split("_");
			final String actionValue=tags[0];
			final String opItemID=tags[1];
			// Delete asks for confirmation first; only the positive button sends the
			// android/delete request tagged "deleteitem", and the negative button just closes the
			// dialog.
			if(actionValue.equals("del")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(DetailActivity.this);

				alert.setIcon(android.R.drawable.ic_dialog_alert).setTitle("حذف العملية")
						.setMessage("هل أنت متأكد أنك ترغب في حذف العملية؟")
						.setPositiveButton("موافق",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										HashMap<String, String> data = new HashMap<String, String>();
										data.put("client_id", AppHelper.getClientInfo(DetailActivity.this).get("client_id"));
										data.put("key", AppHelper.secretKey);
										data.put("opitem_id", opItemID);
										String[] request = AppHelper.pairToArray("android/delete","POST");
										ServerRequestTask deleteItem = new ServerRequestTask(DetailActivity.this, data, null, null, "deleteitem");
										deleteItem.execute(request);
									}
								}).setNegativeButton("الغاء", null)
				.show();
			}
			// The operation id comes from the current detailData and the name from operationName,
			// both filled by the last renderDetails call.
			if(actionValue.equals("edit")) {
				Intent editIntent = new Intent();
				editIntent.setClass(DetailActivity.this, OperationActivity.class);
				editIntent.putExtra("opitem_id", opItemID);
				editIntent.putExtra("op_id", detailData.get("opitem_operation_id"));
				editIntent.putExtra("op_name", operationName);
				editIntent.putExtra("op_detail", "");
				startActivity(editIntent);
			}
			if(actionValue.equals("msg")){
				Intent chatActivity = new Intent();
				chatActivity.setClass(DetailActivity.this, ChatActivity.class);
				chatActivity.putExtra("opitem_id", opItemID);
				chatActivity.putExtra("operation_name", operationName);
				startActivity(chatActivity);
			}
		}
	};
	@Override
	public void onBackPressed() {
		// After the default back handling, finish and the slide animation are applied to leave the
		// screen.
		super.onBackPressed();
		
		finish();
		overridePendingTransition(R.anim.slide_out_bottom,
				R.anim.slide_in_bottom);
	}
	/**
	 * Requests the same item again with isserver set to "1" for that single request.
	 */
	public void refreshMyData() {
		isServer="1";
		loadDetail();
	}
	/**
	 * Replaces the shared map and renders it; it works on the static fields, so the views must
	 * already be bound by onCreate.
	 */
	public static void showDetails(Context context, HashMap<String, String> data) {
		detailData = data;
		renderDetails(context);

	}
	/**
	 * Every field starts as an empty string and is filled only when its key maps to a non-null
	 * value; each row is added to entries only when its value is non-empty, so missing keys simply
	 * produce no row.
	 */
	public static void renderDetails(Context context){
		String opitem_name_op = "";
		String opitemType = "";
		String opitem_typeoperationValue = ""; 
		String client_name = "";
		String opitem_number_sim = ""; 
		String opitem_number_reg = ""; 
		String opitem_date_issue = ""; 
		String opitem_date_bd = "" ;
		String opitem_tel = ""; 
		String opitem_runningbyuser="";
		String opitem_isDone = ""; 
		String opitem_isSeen = "";
		String opitem_price = ""; 
		String opitem_path_img = ""; 
		String opitem_anothersum = ""; 
		String opitem_notes = "";
		String opitem_reason = "";
		String opitem_date_posted = "";
		String opitem_date_done = "";
		String sender = "";
		String receiver = "";
		String address = "";
		String transno = "";
		String transname = "";
		String amount = "";

		List<String> entries = new ArrayList<String>();

		// "opitem_name_op" is read second, so when both keys are present it overrides
		// "operation_name".
		if (detailData.containsKey("operation_name") && detailData.get("operation_name") != null) {
			opitem_name_op = detailData.get("operation_name").toString();
		}
		if (detailData.containsKey("opitem_name_op") && detailData.get("opitem_name_op") != null) {
			opitem_name_op = detailData.get("opitem_name_op").toString();
		}
		String itemID="";
		if (detailData.get("opitem_id") != null) {
			itemID = detailData.get("opitem_id").toString();
		}
		// These tags are what actionClickListener splits on "_"; a missing opitem_id gives tags
		// like "del_".
		deleteImage.setTag("del_"+itemID);
		editImage.setTag("edit_"+itemID);
		messageImage.setTag("msg_"+itemID);

		if (!opitem_name_op.equals("")&& !opitem_name_op.equals("null")) {
			
			
		}
		if (detailData.get("opitem_typeoperation") != null) {
			opitem_typeoperationValue = detailData.get("opitem_typeoperation").toString();
		}
		// Only the codes "1" and "2" map to a type label; any other value leaves opitemType empty
		// and no type row is added.
		if (opitem_typeoperationValue.equals("1")) {
			opitemType = "شريحة";

		} else if (opitem_typeoperationValue.equals("2")) {
			opitemType = "برمجة";
		}
		if (detailData.get("opitem_name") != null) {
			client_name = detailData.get("opitem_name").toString();
		}
		String opitemTarifValue = "";

		if (detailData.get("opitem_typetarif") != null) {
			opitemTarifValue = detailData.get("opitem_typetarif").toString();
			try {
				if(!opitemTarifValue.equals("")){
					// The tariff id is looked up by position in the id array and replaced by the
					// name at the same index; an unknown id gives index -1, the array access
					// throws, the empty catch swallows it, and the raw id is shown instead.
					int tariffIndex=  Arrays.asList(AppHelper.getTariffTypeIds()).indexOf(opitemTarifValue);
					opitemTarifValue = AppHelper.getTariffTypeNames()[tariffIndex];
				}
			} catch (Exception e) {
			}

		}
		if (detailData.get("opitem_number_sim") != null) {
			opitem_number_sim = detailData.get("opitem_number_sim").toString();
		}
		if (detailData.get("opitem_number_reg") != null) {
			opitem_number_reg = detailData.get("opitem_number_reg").toString();

		}
		if (detailData.get("opitem_date_issue") != null) {
			opitem_date_issue = detailData.get("opitem_date_issue").toString();

		}

		if (detailData.get("opitem_date_bd") != null) {
			opitem_date_bd = detailData.get("opitem_date_bd").toString();
		}
		if (detailData.get("opitem_tel") != null) {
			opitem_tel = detailData.get("opitem_tel").toString();
		}
		if (detailData.get("opitem_runningbyuser") != null) {
			opitem_runningbyuser = detailData.get("opitem_runningbyuser").toString();
		}
		// Only the exact value "1" gives the ready label; any other non-null value, such as "0",
		// gives the not-ready label.
		if (detailData.get("opitem_isDone") != null) {
			if(detailData.get("opitem_isDone").toString().equals("1"))
				opitem_isDone ="جاهز";
			else
				opitem_isDone ="غير جاهز";
		}
		// "1" gives the cancelled label and any other non-null value the second label.
		if (detailData.get("opitem_isSeen") != null) {
			if(detailData.get("opitem_isSeen").toString().equals("1"))
				opitem_isSeen="ملغي";
			else
				opitem_isSeen="مقيد";
		}
		if (detailData.get("opitem_price") != null) {
			opitem_price = detailData.get("opitem_price").toString();
		}
		if (detailData.get("opitem_path_img") != null) {
			opitem_path_img = detailData.get("opitem_path_img").toString();
		}
		// Empty values are skipped here as well as nulls, so the extra-amount and notes rows never
		// appear with no text.
		if (detailData.containsKey("opitem_anothersum") && detailData.get("opitem_anothersum") != null && !detailData.get("opitem_anothersum").equals("")){
			opitem_anothersum = detailData.get("opitem_anothersum").toString();

		}
		if (detailData.containsKey("opitem_notes") && detailData.get("opitem_notes") != null && !detailData.get("opitem_notes").equals("")
				) {
			opitem_notes = detailData.get("opitem_notes").toString();
		}
		if (detailData.get("opitem_reason") != null) {
			opitem_reason = detailData.get("opitem_reason").toString();
		}
		if (detailData.get("opitem_date_posted") != null) {
			opitem_date_posted= detailData.get("opitem_date_posted").toString();
		}
		if (detailData.get("opitem_date_done") != null) {
			opitem_date_done= detailData.get("opitem_date_done").toString();
		}
		// Stored for the edit and message actions, which read it after rendering.
		operationName=opitem_name_op;

		// This row is always added; string concatenation turns a missing id into the text "null".
		entries.add(" رقم العملية: " + detailData.get("opitem_id") + " ");
		
		if (!opitem_name_op.equals("") && opitem_name_op!=null){
			entries.add("نوع العملية: " + opitem_name_op + " ");
			((Activity) context).setTitle(opitem_name_op);
		}
		if (!opitemType.equals("")){
			entries.add("النوع: " + opitemType + " "); }
		if (!client_name.equals("") && client_name!=null){
			entries.add("الزبون: " + client_name + " "); }
		
		if (!opitem_number_reg.equals("") && opitem_number_reg!=null){
			entries.add(" رقم البطاقة: " + opitem_number_reg + " "); }
		if (!opitem_number_sim.equals("") && opitem_number_sim!=null)
		entries.add(" رقم الشريحة: " + opitem_number_sim + " ");
		// Besides empty values, the all-zero date placeholder is skipped, so unset issue and birth
		// dates show no row.
		if (!opitem_date_issue.equals("") && opitem_date_issue!=null && !opitem_date_issue.equals("0000-00-00"))
			entries.add(" تأريخ الاصدار: " + opitem_date_issue + " ");
		if (!opitem_date_bd.equals("") && opitem_date_bd!=null && !opitem_date_bd.equals("0000-00-00"))
			entries.add(" تأريخ الميلاد: " + opitem_date_bd + " ");
		if (!opitem_tel.equals("") && opitem_tel!=null)
			entries.add(" رقم التلفون: " + opitem_tel + " ");
		if(!opitem_isDone.equals("")){
			entries.add(" الجاهزية: " + opitem_isDone + " ");
		}
		if(!opitem_isSeen.equals("")){
			entries.add(" الحالة: " + opitem_isSeen + " ");
		}
		if (!opitemTarifValue.equals("")&& opitemTarifValue!=null){
			entries.add(" نوع الباقة: " + opitemTarifValue + " ");
		}
		if (!opitem_price.equals("") && opitem_price!=null)
			entries.add(" السعر: " + opitem_price + " ");
		// Done is checked first, so an item with both isDone and isSeen equal to "1" shows the
		// done icon, not the cancelled one.
		if ("1".equals(detailData.get("opitem_isDone"))) {
			eventIconView.setBackgroundResource(R.drawable.ic_true_done);
			
            eventsText.setText("العملية جاهزة");
        } else{
			if("1".equals(detailData.get("opitem_isSeen"))){
				eventIconView.setBackgroundResource(R.drawable.ic_true_ban);
				eventsText.setText("العملية ملغية! راجع سبب الالغاء");
			}else{
				// Reached only when neither flag is "1"; the queued icon is used when
				// runningbyuser is "0" or isDone is anything other than "0" (including missing),
				// and the running icon only when isDone is exactly "0" and runningbyuser is not
				// "0".
				if (opitem_runningbyuser.equals("0") || (!"0".equals(detailData.get("opitem_isDone"))) || ("1".equals(detailData.get("opitem_isSeen")))) {
					eventIconView.setBackgroundResource(R.drawable.ic_true_que);
					eventsText.setText("");
				} else {
					eventIconView.setBackgroundResource(R.drawable.ic_true_running);

					eventsText.setText("جاري تنفيذ العملية...");
				}
			}
        }
		if (!opitem_anothersum.equals("") && opitem_anothersum!=null)
		entries.add(" المبلغ الاضافي: " + opitem_anothersum + " ");
		if (!opitem_reason.equals("") && opitem_reason!=null)
		entries.add(" سبب الغاء العملية: " + opitem_reason + " ");
		if (!opitem_notes.equals("") && opitem_notes!=null)
		entries.add(" ملاحظات: " + opitem_notes + " ");
		// The all-zero timestamp placeholder is skipped, like the all-zero dates above.
		if (!opitem_date_posted.equals("") && !opitem_date_posted.equals("00:00:00 0000:00:00") && opitem_date_posted!=null)
			entries.add(" تأريخ التقديم: " + opitem_date_posted + " ");
		if (!opitem_date_done.equals("") && !opitem_date_done.equals("00:00:00 0000:00:00") && opitem_date_done!=null)
			entries.add(" تأريخ التنفيذ: " + opitem_date_done + " ");

		if (detailData.get("opitem_sender") != null && !detailData.get("opitem_sender").equals("")) {
			sender = detailData.get("opitem_sender");
			entries.add("  اسم المرسل الرباعي: " + sender + " ");
		}
		if (detailData.get("opitem_receiver") != null && !detailData.get("opitem_receiver").equals("")) {
			receiver = detailData.get("opitem_receiver");
			entries.add("  اسم المستلم الرباعي: " + receiver + " ");
		}
		if (detailData.get("opitem_address") != null && !detailData.get("opitem_address").equals("")) {
			address = detailData.get("opitem_address");
			entries.add("    العنوان: " + address + " ");
		}
		if (detailData.get("opitem_transno") != null && !detailData.get("opitem_transno").equals("")) {
			transno = detailData.get("opitem_transno");
			entries.add("    رقم الحوالة: " + transno + " ");
		}
		if (detailData.get("opitem_transname") != null && !detailData.get("opitem_transname").equals("")) {
			transname = detailData.get("opitem_transname");
			entries.add("    اسم شركة الحوالة: " + transname + " ");
		}
		// An amount of "0" is treated as absent and gets no row.
		if (detailData.get("opitem_amount") != null && !detailData.get("opitem_amount").equals("") && !detailData.get("opitem_amount").equals("0")) {
			amount = detailData.get("opitem_amount");
			entries.add("    المبلغ: " + amount + " ");
		}
		String transfName= "";
		if(detailData.get("transf_name")!=null && !detailData.get("transf_name").isEmpty())
		transfName=detailData.get("transf_name");
		// The literal text "null" is treated as absent as well as the empty string.
		if(!transfName.equals("") && !transfName.equals("null"))
			entries.add(" شركة الحوالة: " + transfName + " ");

		// The cast means context must be an Activity; setTitle above relies on the same cast.
		LayoutInflater mInflater =  ((Activity) context).getLayoutInflater();
		String key,content;
		for (String entry : entries) {			
            View view = mInflater.inflate(R.layout.item_detail, null);
            TextView key_view= view.findViewById(R.id.key);
            TextView content_view =view.findViewById(R.id.content);
            content_view.setSelected(true);
            key_view.setSelected(true);
        	content_view.setTextIsSelectable(true);
        	key_view.setTextIsSelectable(true);
            // Reset per entry so a row without a colon gets an empty content.
            key= "";
            content="";
            // each entry is "label: value"; split only at the first colon
            String[] parts = entry.split(":",2);
            key=parts[0];
            // A note entry " ملاحظات: a:b" splits into key " ملاحظات" and content " a:b", keeping
            // later colons in the value.
            if (parts.length >= 2)
            	content=parts[1];

            key_view.setText(key);
            content_view.setText(content);
            detailLayout.addView(view);
		}
		
		// Each non-empty path becomes a full-width, centred ImageView appended below the detail
		// rows, in the order the paths appear.
		if (!(opitem_path_img.equals("")) && opitem_path_img!=null) {
			// image paths are joined with '@'
			String[] images = opitem_path_img.split("@");

			for (int i = 0; i < images.length; i++) {
				String image = images[i];
				if (!image.equals("") && image!=null){
					// Paths are relative and are prefixed with the API base URL before loading.
					String imgURL = AppHelper.apiBaseUrl + image;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;

					ImageView itemImage = new ImageView(context);
					// The loader is created in onCreate, so it is bound there before any image row
					// is built here.
					imageLoader.displayImage(imgURL,itemImage);
					itemImage.setLayoutParams(params);
					itemImage.setAdjustViewBounds(true);
					detailLayout.addView(itemImage);
				}
			}
		}
	}
}
