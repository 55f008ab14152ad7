/*
 * Shows a paged list of operations fetched from a server, with a search dialog, a popup client
 * picker and a per-item status check. Requests go through ServerRequestTask, and each reply ends
 * in onServerResponse, which dispatches on the request type string. load replaces the list,
 * loadmore appends to it, getopsmain fills the operations spinner, getmeclients fills the popup,
 * and deleteitem and checkstatus update single rows. Paging relies on the static lastId, which
 * holds the id of the last item received; an empty lastId means the next reply starts a fresh
 * list. Search filters sit in static fields, so they survive between dialog openings and are sent
 * with every load.
 */
package melrovio.yemoney;

import melrovio.yemoney.image.ImageLoader;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DataGalleryAdapter;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ScrollListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResponseListener so ServerRequestTask instances can hand server replies back through
 * onServerResponse.
 */
public class OpsActivity extends AppCompatActivity implements ResponseListener
{
	/*global*/
	public static ListView listMain;
	/**
	 * Filter values chosen in the search dialog, sent with every loadData call; an empty string
	 * means that field is not filtered and also leaves its spinner on the prompt in
	 * restoreSearchSelections.
	 */
	public static String selectedOperationId = "";
	public static String selectedActive = "";
	public static String selectedSeen = "";
	public static String selectedTypeOperation = "";
	/**
	 * Sent unchanged as numberversion with every load request.
	 */
	public static String numberVersion = "0";
	/**
	 * Read only in the deleteitem branch when the page name is DetailActivity, to choose reloading
	 * the list over starting a new OpsActivity.
	 */
	public static boolean reloadAfterDelete = false;
	/**
	 * Date filters as yyyy-MM-dd text written by selectDate, copied from the dialog fields in
	 * readSearchFields.
	 */
	public static String dateFrom="";
	public static String dateTo= "";
	/**
	 * Adapter index as a decimal string, parsed by removeItem when a deleteitem reply succeeds on
	 * this page.
	 */
	public static String deleteItemPosition= "";
	/**
	 * showOpsItems replaces both of these, and appendOpsItems adds to opsItems and refreshes
	 * opsAdapter, so an append needs an earlier show.
	 */
	public static DataGalleryAdapter opsAdapter;
	public static ArrayList<HashMap<String, String>> opsItems;
	/**
	 * Paging cursor sent as lastid: empty asks for the first page, otherwise the id of the last
	 * row already shown.
	 */
	public static String lastId= "";
	public static TextView txtMainError, txtRunBack, txtLoadMore, labelDate,txtLoaderSearch;
	private DatabaseHelper database;
	/**
	 * Extra arguments of the latest server reply; when the first one is "0", fetched rows are also
	 * saved to the local database.
	 */
	private String[] requestParams;
	public static SwipeRefreshLayout swipeRefresh;
	public ImageLoader imageLoader;
	public Button searchButton, cancelButton;
	public View statusView;
	public Dialog searchDialog;
	public EditText dateFromField, dateToField;
	public Spinner opsSpinner, activeSpinner, typeSpinner, seenSpinner;
	public String[] opsNames, opsIds, activeValues, activeLabels, seenValues, seenLabels, typeValues, typeLabels;
	/**
	 * Sent only by loadOperations; every path in this class assigns it "1".
	 */
	private String isServer = "1";
	/**
	 * Copied from the success and error keys of the latest reply, or the read error text when
	 * parsing fails.
	 */
	public String errorMessage = "", successMessage = "";

	/*window*/
	private LinearLayout popupList;
	private View popupView;
	private PopupWindow popupWindow;
	private EditText clientsField, clientSearchField, searchField,mobileSearchField;
	private LinearLayout managerLayout;
	/**
	 * Client id picked in the popup and sent as childid; cleared when clientsField is emptied.
	 */
	private String childId = "";
	private String searchText = "";
	/**
	 * Count of client searches issued; each search captures its own number so late replies to
	 * older searches are dropped.
	 */
	private int clientSearches = 0;

	/*
	 * حذف عملية
	 */
	public static void removeItem(Context context, String itemPosition) 
	{
		// itemPosition must be a valid index into opsAdapter; non-numeric text makes
		// Integer.parseInt throw NumberFormatException.
		int position= Integer.parseInt(itemPosition);
		Object object = opsAdapter.getItem(position);
		opsAdapter.remove(object);
		opsAdapter.notifyDataSetChanged();
	}

	/*
	 * حركات البحث
	 */
	private void initViews()
	{
		mobileSearchField= findViewById(R.id.inputsearch);
		mobileSearchField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String mobile= mobileSearchField.getText().toString();

				// A fresh first-page load runs whenever the text is 8 or 9 characters long, so
				// typing a 9-digit number fires two loads, at the 8th and the 9th character.
				if(mobile.length()>=8 && mobile.length()<=9)
				{
					isServer= "1" ;
					lastId= "";
					loadData(OpsActivity.this, "load");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

		});
		managerLayout= findViewById(R.id.linmngr);
		clientsField= findViewById(R.id.fieldclnts);
		clientsField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{ 
				String text= clientsField.getText().toString();

				// Clearing the field drops the client filter, so the next load is not limited to a
				// child client.
				if(text.equals(""))
				{
					childId= "";
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void afterTextChanged(Editable s)
			{
			}

		});

		labelDate= findViewById(R.id.label_date);
		// Captured for the retry listener below, which runs after initViews has returned.
		OpsActivity owner = OpsActivity.this;
		database= new DatabaseHelper(this);
		txtMainError= findViewById(R.id.txt_main_error);
		txtRunBack= findViewById(R.id.txtrunback);
		txtLoadMore= findViewById(R.id.txtloadmore);
		imageLoader= new ImageLoader(this);
		txtMainError.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Tapping the error text retries what failed: the first page if no rows were
				// received yet, otherwise the next page after lastId.
				if(lastId.equals(""))
				{
					loadData(owner, "load");
				}
				else
				{
					loadData(owner, "loadmore");  
				}
			}
		});

		listMain= findViewById(R.id.list_main);		
		swipeRefresh= findViewById(R.id.swiperefresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Pull to refresh resets the cursor so the reply replaces the whole list instead
				// of appending.
				lastId= "";
				isServer= "1";
				loadData(OpsActivity.this, "load");
			}
		});
		LinearLayout clientSpinnerLayout= findViewById(R.id.linmaincid);
		clientSpinnerLayout.addView(AppHelper.buildClientSpinner(OpsActivity.this));
	}

	/*
	 * اسم الصفحة الحالية
	 */
	private String getPageName()
	{
		// Gives the simple name of the running class, which onServerResponse compares to choose
		// how a delete reply is shown.
		return this.getClass().getSimpleName();
	}

	/*
	 * تجهيز الحالة
	 */
	public void setupSpinners()
	{
		// Labels and values are parallel arrays whose index 0 is a prompt with an empty value,
		// meaning no filter. readSearchFields maps a label to its value and
		// restoreSearchSelections maps a value back to its index. The spinners must already be
		// bound by showSearchDialog before this runs.
		activeValues= new String[] {"", "0", "1"};
		activeLabels= new String[] {"اختر الجاهزية", "غير جاهز", "جاهز"};
		seenValues= new String[] {"", "0", "1"};
		seenLabels= new String[] {"اختر الحالة", "مقيد", "ملغي"};
		typeValues= new String[] {"", "1", "2"};
		typeLabels= new String[] {"اختر نوع الشريحة", "شريحة", "برمجة"};
		ArrayAdapter<String> spinnerBlock= new ArrayAdapter<String>(this,
				R.layout.support_simple_spinner_dropdown_item, activeLabels);
		activeSpinner.setAdapter(spinnerBlock);
		ArrayAdapter<String> spinnerSeen= new ArrayAdapter<String>(this,
				R.layout.support_simple_spinner_dropdown_item, seenLabels);
		seenSpinner.setAdapter(spinnerSeen);
		ArrayAdapter<String> spinnertype= new ArrayAdapter<String>(this,
				R.layout.support_simple_spinner_dropdown_item, typeLabels);
		typeSpinner.setAdapter(spinnertype);
	}

	/*
	 * عرض العمليات في الصفحة الرئيسية
	 */
	public void showOpsItems(final Context context, ArrayList<HashMap<String, String>> opsitems)
	{
		if(opsitems.size() > 0)
		{
			// Rows are cached locally only when the reply's first extra argument is "0"; otherwise
			// they are just shown.
			if(requestParams != null && requestParams[0].equals("0"))
			{
				database.saveTable(database.tableDataOpsAction, opsitems);
				database.close();
			}
			txtMainError.setVisibility(View.GONE);
		}
		// A new adapter replaces the list contents, and opsItems is set to the same list so
		// appendOpsItems can extend it later.
		DataGalleryAdapter adapter= new DataGalleryAdapter(context, R.layout.item_data_gallery, opsitems);
		opsItems= opsitems;
		opsAdapter= adapter;
		listMain.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		swipeRefresh.setRefreshing(false);
		// When the scroll listener asks for more, loadmore fetches rows after lastId, and the
		// reply is appended because lastId is non-empty by then.
		listMain.setOnScrollListener(new ScrollListener()
		{
			@Override
			public void onLoadMore(int firstVisibleItem, int totalItemCount)
			{
				loadData(context, "loadmore");
			}
		});
	}

	/*
	 * عرض عمليات اضافية في نهاية قائمة العمليات
	 */
	public void appendOpsItems(final Context context, ArrayList<HashMap<String, String>> opsitems)
	{
		if(opsitems.size() > 0)
		{
			if(requestParams != null 
					&& requestParams[0].equals("0"))
			{
				database.saveTable(database.tableDataOpsAction, opsitems);
				database.close();
			}
			txtMainError.setVisibility(View.GONE);
		}
		// Depends on opsItems and opsAdapter from an earlier showOpsItems; onServerResponse only
		// appends when lastId is non-empty, which is set only after a list reply.
		opsItems.addAll(opsitems);
		opsAdapter.notifyDataSetChanged();
		listMain.setOnScrollListener(new ScrollListener()
		{
			@Override
			public void onLoadMore(int firstVisibleItem, int totalItemCount) 
			{
				loadData(context, "loadmore");
			}
		});
	}

	/*
	 * عمليات ذات صلة  بالمكلف
	 */
	public void searchClients(String searchstr)
	{
		/*
		 * foe deleting childs each search		 
		 */
		int COUNT= popupList.getChildCount();
		View child= null;
		for(int i=COUNT-1; i>=0; i--)
		{
			child= popupList.getChildAt(i);
			if(i > 2)
			{
				popupList.removeView(child);	
			}
		}
		HashMap<String, String> DATA=  new HashMap<String, String>();
		DATA.put("txtsearch", searchstr);
		String[] URLS = AppHelper.pairToArray("android/getMeClients", "POST");
		ServerRequestTask searchTask= new ServerRequestTask(this, DATA, null, null, "getmeclients");
		// Numbers this search before the request leaves. If searches 4 and 5 are typed quickly,
		// the reply to 4 finds clientSearches already at 5 and is ignored.
		final int search= ++clientSearches;
		// only the reply to the latest search fills the list
		searchTask.resultHandler= (result, action, args) -> { if(search == clientSearches) onServerResponse(result, action, args); };
		searchTask.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, URLS);
	}

	/*
	 * نتيجة تنفيذ الطلب من الخادم
	 */
	@Override
	public void onServerResponse(String jsonstring, String typerequest, String... params)
	{
		// Stored before parsing so showOpsItems, appendOpsItems and fillOpsSpinner see the
		// arguments of this reply when deciding to cache.
		requestParams= params;
		try
		{
			JSONObject jObject = new JSONObject(jsonstring);
			// getString throws when either key is missing, which jumps to the catch and turns the
			// reply into a read error.
			String RESULT = jObject.getString("success");	
			String ERROR = jObject.getString("error");
			successMessage= RESULT;
			errorMessage= ERROR;

			// Data is handled only when success is non-empty and error is empty; otherwise the
			// error display below runs.
			if(!successMessage.equals("") && errorMessage.equals(""))
			{
				if(typerequest.equals("getmeclients"))
				{
					JSONArray jarray= jObject.getJSONArray("data");
					ArrayList<LinkedHashMap<String, String>> clients= new ArrayList<LinkedHashMap<String, String>>();
					for(int i = 0; i < jarray.length(); i++)
					{ 
						JSONObject clientJson = jarray.getJSONObject(i);
						LinkedHashMap<String, String> client= new LinkedHashMap<String, String>();
						// Every key is copied as a string; a JSONException on one key skips just
						// that key, not the whole client.
						Iterator<?> keys = clientJson.keys();
						while( keys.hasNext() )
						{
							String key = (String)keys.next();
							try 
							{
								String value = clientJson.get(key).toString();
								client.put(key, value);
							}
							catch (JSONException e1)
							{
							}
						}
						clients.add(client);
					}
					showClients(clients);
				}
				if(typerequest.equals("getopsmain"))
				{
					JSONArray jarray= jObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> operations= new ArrayList<HashMap<String, String>>();
					// Index 0 is a prompt entry with op_id "no"; fillOpsSpinner leaves it out when
					// caching.
					HashMap<String, String> placeholder= new HashMap<String, String>();
					placeholder.put("op_name", "اختر نوع العملية");
					placeholder.put("op_id", "no");
					operations.add(placeholder);					
					for(int i = 0; i < jarray.length(); i++) 
					{
						HashMap<String, String> operation= new HashMap<String, String>();
						JSONObject operationJson = jarray.getJSONObject(i);
						String name = operationJson.getString("operation_name");
						String opId= operationJson.getString("operation_id");
						operation.put("op_name", name);
						operation.put("op_id", opId);
						// Each operation is stored under both the short keys read by
						// fillOpsSpinner and the server's own key names.
						operation.put("operation_name", name);
						operation.put("operation_id", opId);
						operations.add(operation);
					}
					fillOpsSpinner(this, operations);
				}
				if(typerequest.equals("load") || typerequest.equals("loadmore"))
				{
					JSONArray jarray= jObject.getJSONArray("data");
					ArrayList<HashMap<String, String>> opsitems= new ArrayList<HashMap<String, String>>();
					String newLastId= "";
					for(int i = 0; i < jarray.length(); i++)
					{
						JSONObject jobject = jarray.getJSONObject(i);
						HashMap<String, String> item= new HashMap<String, String>();
						// A row without opitem_id makes getString throw, so the whole reply
						// becomes a read error, not just that row.
						String itemId= jobject.getString("opitem_id");
						Iterator<?> keys = jobject.keys();

						while( keys.hasNext() )
						{
							String key = (String)keys.next();	
							try 
							{
								String value = jobject.get(key).toString();
								item.put(key, value);
							}
							catch (JSONException e1)
							{ 
							}
						}
						opsitems.add(item);
						// The id of the last row becomes the next cursor: rows 41, 42 and 43 leave
						// newLastId at 43.
						if(i == (jarray.length() -1))
						{
							newLastId= itemId;
						}
					}
					// The choice between replacing and appending uses lastId before it is updated,
					// so the update must stay after this.
					if(lastId.equals(""))
					{
						showOpsItems(this, opsitems);
					}
					else
					{
						appendOpsItems(this, opsitems);
					}	
					// An empty page keeps the old cursor, so scrolling again asks for the same
					// position.
					if(!newLastId.equals("")) lastId= newLastId;
				}
				if(typerequest.equals("deleteitem"))
				{
					Toast.makeText(this, successMessage + " ", Toast.LENGTH_LONG).show();
					// Runs only when the running class is named DetailActivity; it closes the
					// page, then reloads or starts OpsActivity.
					if(getPageName().equals("DetailActivity"))
					{
						finish();
						if(reloadAfterDelete)
						{
							lastId= "";
							loadData(this, "load");
						}
						else
						{ 
							Intent intent = new Intent();
							intent.setClass(this, OpsActivity.class);
							startActivity(intent);
						}
					}
					// On this page the deleted row is removed locally using deleteItemPosition
					// instead of reloading.
					if(getPageName().equals("OpsActivity"))
					{
						removeItem(this, deleteItemPosition);
					}
				}
				if(typerequest.equals("checkstatus"))
				{
					AppHelper.showMessageDialog(this, "حالة العملية وجاهزيتها", successMessage);
					if(jObject.has("status"))
					{
						// The row icon changes only when status equals the string "1" and a view
						// tagged txteventimgm_ plus the opid exists; the message dialog is shown
						// either way.
						if(jObject.get("status").equals("1"))
						{
							/*
							 * يتم التحكم بصورة الدائرة الخضراء الزرقاء
							 */
							String opId= jObject.get("opid").toString();
							RelativeLayout itemsLayout= findViewById(R.id.mainrelitems);
							TextView eventImage = itemsLayout.findViewWithTag("txteventimgm_"+opId);
							if(eventImage != null)
							{
								eventImage.setBackgroundResource(R.drawable.ic_true_done);
								statusView.setVisibility(View.GONE);
							}
						}
					}					
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, including non-JSON text or a missing key, replaces errorMessage with
			// a read error so the display below runs.
			errorMessage= "خطأ! اثناء قراءة البيانات";
		}
		if(!errorMessage.equals(""))
		{
			// A failed load clears the list and stops the refresh spinner; a failed loadmore keeps
			// the rows already shown and only shows the error.
			if(typerequest.equals("loadmore") || typerequest.equals("load"))
			{
				Toast.makeText(this, "" + errorMessage, Toast.LENGTH_SHORT).show();
				txtMainError.setVisibility(View.VISIBLE);
				txtMainError.setText(errorMessage);
				if(typerequest.equals("load"))
				{
					listMain.setAdapter(null);	
					swipeRefresh.setRefreshing(false);
				}
			}
			if(typerequest.equals("deleteitem"))
			{
				Toast.makeText(this, errorMessage + " ", Toast.LENGTH_LONG).show();
			}
			if(typerequest.equals("getopsmain"))
			{
				Toast.makeText(this, errorMessage + " ", Toast.LENGTH_LONG).show();
			}
		}
		// The search loader is hidden after every operations reply, failed or not, and only when
		// the dialog has been built.
		if(typerequest.equals("getopsmain"))
		{
			if(txtLoaderSearch != null)
			{
				txtLoaderSearch.setVisibility(View.GONE);	
			}
		}
	}

	/*
	 * عرض المكلفين في النافذة المنبثقة
	 */
	public void showClients(ArrayList<LinkedHashMap<String, String>> clients)
	{
		// Each client becomes a row titled client_id/name_f/name; tapping it sets childId, closes
		// the popup and reloads the first page filtered by that client.
		if(clients != null && clients.size() > 0)
		{
			for(int i = 0; i < clients.size(); i++)
			{
				TextView item= new TextView(this);
				final String title= clients.get(i).get("client_id") + "/" + clients.get(i).get("name_f") + "/"
						+ clients.get(i).get("name");
				item.setText(title);
				item.setBackgroundResource(R.drawable.border_bootom_blue);
				item.setPadding(10, 25, 10, 25);
				final String clientId= clients.get(i).get("client_id");
				item.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						childId= clientId;
						clientsField.setText(title);
						popupWindow.dismiss();
						lastId= "";
						loadData(OpsActivity.this, "load");
					}
				});
				popupList.addView(item);
			}
			return;
		}
		// Reached when the list is null or empty.
		Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
	}

	/*
	 * عرض القائمة الأفقية للعمليات عند البحث
	 */
	public void fillOpsSpinner(Context context, ArrayList<HashMap<String, String>> opsitems)	
	{
		// The cached copy uses subList from index 1 so the prompt entry is not saved.
		if(opsitems.size() > 0 && requestParams != null 
				&& requestParams[0].equals("0"))
		{
			database.saveTable(database.opsMainAction, new ArrayList<HashMap<String, String>>(opsitems.subList(1, opsitems.size())));
			database.close();
		}
		// Arrays are sized by the item count and filled by separate counters per key; since each
		// item has both op_name and op_id, names[i] and ids[i] belong to the same operation
		// whatever order the HashMap gives.
		String[] names= new String[opsitems.size()];
		String[] ids= new String[opsitems.size()];
		int nameCount= 0, idCount= 0;
		for(int i = 0; i < opsitems.size(); i++)
		{
			HashMap<String, String> hash = opsitems.get(i);
			for (Map.Entry<String, String> e : hash.entrySet())
			{	
				String value = e.getValue();
				String key = e.getKey();
				if(key.equals("op_name"))
				{
					names[nameCount]= value;
					nameCount++;
				}
				if(key.equals("op_id"))
				{
					ids[idCount]= value;
					idCount++;
				}
			}
		}
		// Before the dialog is opened opsSpinner is null and the names are not kept, so the next
		// showSearchDialog requests them again.
		if(opsSpinner != null)
		{
			ArrayAdapter<String> spinnerOps= new ArrayAdapter<String>(context,
					R.layout.support_simple_spinner_dropdown_item, names);
			opsSpinner.setAdapter(spinnerOps);
			opsNames= names;
			opsIds= ids;
			restoreSearchSelections();
		}
	}

	/*
	 * فحص حالة العملية
	 */
	public void checkStatus(View view)
	{
		// Keeps the tapped view so a successful checkstatus reply can hide it; its tag is the id
		// sent as idtocheck.
		statusView= view;
		final String tag = view.getTag().toString();
		new AlertDialog.Builder(this)
		.setTitle("فحص جاهزية العملية")
		.setMessage("هل ترغب في التاكد من حالة العملية وجاهزيتها؟")
		.setPositiveButton("موافق", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				HashMap<String, String> DATA=  new HashMap<String, String>();
				DATA.put("idtocheck", tag);
				String[] URLS = AppHelper.pairToArray("android/checkStatus", "POST");
				ServerRequestTask SERVER= new ServerRequestTask(OpsActivity.this, DATA, null, null, "checkstatus");
				SERVER.resultHandler= OpsActivity.this;
				SERVER.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, URLS);
			}
		}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/*
	 * عرض نافذة بحث
	 */
	public void showSearchDialog()
	{
		// Each call builds a new dialog and rebinds every field, so setupSpinners must run after
		// the spinners are found.
		searchDialog= new Dialog(this);
		searchDialog.setContentView(R.layout.custom_dialog);
		searchButton= searchDialog.findViewById(R.id.btnsearchmain);
		cancelButton= searchDialog.findViewById(R.id.btncancelmain);
		txtLoaderSearch= searchDialog.findViewById(R.id.txtloadersearch);
		opsSpinner= searchDialog.findViewById(R.id.spinopssearch);
		activeSpinner= searchDialog.findViewById(R.id.spinactivesearch);
		seenSpinner= searchDialog.findViewById(R.id.spinseensearch);
		typeSpinner= searchDialog.findViewById(R.id.spintypeoperation);
		dateFromField= searchDialog.findViewById(R.id.datefrom);
		dateToField= searchDialog.findViewById(R.id.dateto);
		searchField= searchDialog.findViewById(R.id.txtsearch);
		setupSpinners();
		// Names from an earlier reply are reused; otherwise they are requested, and fillOpsSpinner
		// fills the spinner when the reply arrives.
		if(opsNames != null)
		{
			ArrayAdapter<String> spinnerOps= new ArrayAdapter<String>(this,
					R.layout.support_simple_spinner_dropdown_item, opsNames);
			opsSpinner.setAdapter(spinnerOps);	
			restoreSearchSelections();
		}
		else
		{
			loadOperations();
		}
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{ 
				// Only the dialog fields are reset; the static selections stay, so the next dialog
				// restores them and later loads still send them.
				clearSearchFields();
				searchDialog.dismiss();
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Searching is refused until operation names have loaded, because readSearchFields
				// maps the chosen operation label through opsNames and opsIds.
				if(opsNames != null && opsNames.length > 0)
				{
					lastId= ""; 
					// The cursor is reset and the fields are read before loadData so the request
					// starts at the first page with the new filters.
					readSearchFields();
					loadData(OpsActivity.this, "load");
					searchDialog.dismiss();	
				}
				else
				{
					Toast.makeText(OpsActivity.this,
							"لم يتم تحميل البيانات المطلوبة! الرجاء التأكد من الاتصال بالانترنت", Toast.LENGTH_SHORT).show();
				}
			}
		});
		searchDialog.show();
	}

	/*
	 * جلب العمليات من الخادم
	 */
	public void loadData(Context context, String state)
	{
		// Every filter comes from the static fields and the mobile text box, so initViews must
		// have bound mobileSearchField first. The state string becomes the request type seen by
		// onServerResponse.
		HashMap<String, String> DATA=  new HashMap<String, String>();
		DATA.put("client_id", AppHelper.getClientInfo(context).get("client_id"));
		DATA.put("lastid", lastId);
		DATA.put("isactive", selectedActive);
		DATA.put("isseen", selectedSeen);
		DATA.put("operation_id", selectedOperationId);
		DATA.put("typeoperation", selectedTypeOperation);
		DATA.put("key", AppHelper.secretKey);
		DATA.put("numberversion", numberVersion);
		DATA.put("datefrom", dateFrom);
		DATA.put("dateto", dateTo);
		DATA.put("txtsearch", searchText);
		DATA.put("isserver", "1");
		DATA.put("childid", childId);
		DATA.put("txtmobile", mobileSearchField.getText().toString());
		if(!childId.equals(""))
		{
			DATA.put("isserver", "1");
		}
		isServer= "1";
		DATA.put("isopsdata", "");
		String[] URLS = AppHelper.pairToArray("android/getData", "POST");
		ServerRequestTask SERVER= new ServerRequestTask(context, DATA, null, null, state);
		SERVER.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, URLS);
		SERVER.resultHandler= this;
	}

	/*
	 * جلب عمليات العامل الرئيسية
	 */
	public void loadOperations()
	{
		// Requests the operation names for the search spinner; the reply arrives as getopsmain.
		HashMap<String, String> DATA=  new HashMap<String, String>();
		DATA.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
		DATA.put("isserver", isServer);
		String[] URLS = AppHelper.pairToArray("android/getOps", "POST");
		ServerRequestTask SERVER= new ServerRequestTask(this, DATA, null, null, "getopsmain");
		SERVER.resultHandler= this;
		SERVER.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, URLS);
	}

	/*
	 * قراءة اختيارات البحث
	 */
	public void readSearchFields()
	{
		// Each spinner's selected label is passed with its matching label and value arrays to get
		// the value stored for the next request.
		selectedOperationId= AppHelper.findValueForLabel(opsSpinner.getSelectedItem().toString(), opsNames, opsIds);
		selectedActive= AppHelper.findValueForLabel(activeSpinner.getSelectedItem().toString(), activeLabels, activeValues);
		selectedSeen= AppHelper.findValueForLabel(seenSpinner.getSelectedItem().toString(), seenLabels, seenValues);
		selectedTypeOperation= AppHelper.findValueForLabel(typeSpinner.getSelectedItem().toString(), typeLabels, typeValues);
		dateFrom= dateFromField.getText().toString();
		dateTo= dateToField.getText().toString();
		searchText= searchField.getText().toString();
	}

	/*
	 * تنفيذ الاختيارات السابقة
	 */
	public void restoreSearchSelections()
	{
		if(!selectedOperationId.equals(""))
		{
			// The saved value is turned back into a spinner position by its index in the matching
			// values array; empty values skip this, leaving the prompt at index 0.
			int qindex= Arrays.asList(opsIds).indexOf(selectedOperationId);
			opsSpinner.setSelection(qindex);
		}
		if(!selectedActive.equals(""))
		{
			int indexActive= Arrays.asList(activeValues).indexOf(selectedActive);
			activeSpinner.setSelection(indexActive);
		}
		if(!selectedSeen.equals(""))
		{
			int indexSeen = Arrays.asList(seenValues).indexOf(selectedSeen);
			seenSpinner.setSelection(indexSeen);
		}
		if(!selectedTypeOperation.equals(""))
		{
			int indexType = Arrays.asList(typeValues).indexOf(selectedTypeOperation);
			typeSpinner.setSelection(indexType);
		}
		dateFromField.setText(dateFrom);
		dateToField.setText(dateTo);
		searchField.setText(searchText);
	}

	/*
	 * مسح حقول البحث
	 */
	public void clearSearchFields()
	{
		// Index 0 of each spinner is the prompt entry, which carries an empty value.
		opsSpinner.setSelection(0);
		activeSpinner.setSelection(0);
		seenSpinner.setSelection(0);
		typeSpinner.setSelection(0);
		dateFromField.setText("");
		dateToField.setText("");
		searchField.setText("");
	}

	/*
	 * اختيار التاريخ
	 */
	public void selectDate(View V)
	{
		final EditText FIELD = (EditText)V;
		// The picker opens on the current day.
		Calendar CALENDAR= Calendar.getInstance();
		int YEAR= CALENDAR.get(Calendar.YEAR);
		int MONTH= CALENDAR.get(Calendar.MONTH);
		int DAY= CALENDAR.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dateDialog= new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{ 
				// monthOfYear is zero-based; picking month index 2 and day 5 yields "03" and "05",
				// which are joined after the year with hyphens.
				int realMonth= monthOfYear + 1;
				String month= realMonth < 10 ? "0" + realMonth : "" + realMonth;
				String day= "" + dayOfMonth;
				if(dayOfMonth < 10)
				{
					day = "0" + dayOfMonth;
				}
				String DATE = year +"-"+ month+"-"+day;
				FIELD.setText(DATE);
			}
		} , YEAR, MONTH, DAY);
		dateDialog.show();
	}

	/*
	 * نافذة عرض مكلفين 	 */
	public void showClnts(View V)
	{
		// Opens the popup and adds a search box below its existing children; searchClients("")
		// fills the first list, and each keystroke starts a new search.
		showWinow("النقاط والفروع");
		clientSearchField= new EditText(this);
		clientSearchField.setPadding(50, 50, 50, 50);
		clientSearchField.setHint("بحث في الاسم/ الاسم التجاري/ الموبايل");
		popupList.addView(clientSearchField);
		clientSearchField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{ 
				String name = clientSearchField.getText().toString();
				searchClients(name);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		searchClients("");
	}

	/*
	 * فتح نافذة منبثقة
	 */	
	public void showWinow(String title)
	{
		// popupList and popupWindow are replaced on each call; the window is focusable so the
		// search box can take input.
		popupView = getLayoutInflater().inflate(R.layout.layout_pop_window,null);
		popupList = popupView.findViewById(R.id.linlist);
		TextView titleView= popupView.findViewById(R.id.lintitle);
		titleView.setText(title);
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.showAtLocation((View) findViewById(android.R.id.content),Gravity.CENTER,0, 0);
		Button closeButton= popupView.findViewById(R.id.btnclose);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Closes this page with a slide-out animation.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ops);
		setTitle("بيانات العمليات");
		initViews();
		// The manager area is shown only when the stored client info has ismngr equal to "1".
		String isManager= AppHelper.getClientInfo(this).get("ismngr");
		if(isManager.equals("1"))
		{
			managerLayout.setVisibility(View.VISIBLE);
		}
		// Resetting the cursor makes the first reply replace the list.
		lastId= "";
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			if(bundle.containsKey("isserver"))
			{
				isServer= "1";
			}
		}
		String dataset= AppHelper.getAppPref(this, "dataisserver");
		if(dataset.equals("1"))
		{
			isServer= "1";
			AppHelper.saveAppPref(this, "dataisserver", "");
		}
		// isServer ends up "1" whatever the extras or saved preference hold; the preference is
		// only cleared when it was "1".
		isServer= "1";
		loadData(this, "load");
		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showSearchDialog();
			}
		});
		String ACTION= "بيانات العمليات";
		String NOTIFICATION= "opsdata";
		AppHelper.setupActionBar(this,ACTION, NOTIFICATION);
	}

	/*
	 * Refresh ops list
	 */
	public void refreshMyData()
	{
		// Reloads the first page and requests the operation names again for the search spinner.
		isServer= "1";
		lastId= "";
		loadData(this, "load");
		isServer= "1";
		loadOperations();
	}
}
