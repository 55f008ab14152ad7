package melrovio.yemoney;

import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.SpeechPlayer;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class SadadActivity extends AppCompatActivity  implements ResponseListener {
    public CheckBox yougCheckBox;
    public Button confirmButton2;
    private LinearLayout contentLayout, yemLayout;
    private GridLayout gridLayout;
    private TextView titleText, hintText, statusText,hintView,amountLabel;
    private EditText mobileInput,amountInput;
    private CheckBox addFeeCheckBox;
    private Button queryButton,billButton,solfaButton,checkButton;
    private RadioGroup typeGroup;
    private DatabaseHelper database;
    private String[] categories;
    private LinearLayout detailsLayout;
    private HorizontalScrollView scrollView;
    private Spinner offerSpinner;
    private ArrayList<HashMap<String, String>> itemList,bagaList;
    private String serviceKey = "",fallbackRef="";
    boolean busy=false;
    private Button lastButton;
    private SpeechPlayer actionDispatcher;
    private String billingMode = "";
    private String balanceCheckFlag = "0";
    private String extraInfo = "";
    private String selectedOfferId = "";
    private double totalAmount = 0.0;
    public String accountCode = "";
    private String productInfo = "";
    public boolean busy2 = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sadad);

        if(!AppHelper.isClientLoggedIn(this))
        {

            Intent i = new Intent();
            i.setClass(SadadActivity.this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            SadadActivity.this.startActivity(i);
            finish();
        }
        else
        {
            boolean ispass=false;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {


                if(extras.get("activity")!=null && extras.get("activity").toString().equals("sadad")) {
                    verifyPassCode();

                    ispass=true;
                }

            }
            if(!ispass)
                setupScreen();
        }



    }

    public void showDuplicateWarning() {
        String msg = "لديك عملية سابقة لهذا الرقم تحدث تسديد اذا ترغب بالتكرار";
        Toast.makeText(SadadActivity.this, msg, Toast.LENGTH_SHORT).show();
        actionDispatcher.playResourceThen("resadad", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                startVoiceInput(9);
                return null;
            }
        });
    }
    public void paidOffer(final View view) {

        saveMobileNumber();
        lastButton=(Button)view;
        final String mobile=mobileInput.getText().toString();

        final String amount=amountInput.getText().toString();
        final String offerKey=findOfferValue(bagaList,selectedOfferId,"baga_key");
        if(!mobile.equals("") && AppHelper.isNumeric(mobile) && mobile.length()==9)
        {
            if(!offerKey.equals("0") && !offerKey.equals("")) {
                String offerName=findOfferValue(bagaList,selectedOfferId,"baga_arname");
                String placeholder=AppHelper.placeholderValue(mobile,accountCode,this);
                if(placeholder.isEmpty() && !fallbackRef.isEmpty()){
                    placeholder = fallbackRef;
                }
                String msg="سيتم تسديد الرقم:"+mobile
                        +". بمبلغ: "+amount+
                        "\n"+placeholder+"\nهل توافق؟"
                        ;
                AppHelper.showSadadConfirmDialog(this, "yem", "باقات يمن موبايل", offerName, amount, (mobile+" | "+placeholder), new Callable<Void>(){
                    @Override
                    public Void call(){

                        billButton =(Button)view;
                        billButton.setEnabled(false);
                        statusText.setText("جاري التنفيذ...");
                        HashMap<String, String> node=new HashMap<String,String>();
                        node.put("mobile",mobile);
                        node.put("amount",amount);
                        node.put("offer_key",offerKey);
                        node.put("isyoug",yougCheckBox.isChecked()?"1":"");
                        node.put("hasalaamt",AppHelper.remainingBalance);
                        AppHelper.remainingBalance="0";
                        disablePayButton();
                        String[] params=AppHelper.pairToArray("android/paidOffer","POST");
                        ServerRequestTask task = new ServerRequestTask(SadadActivity.this,node,null,null,"paidoffer");
                        task.resultHandler=SadadActivity.this;
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        return null;
                    }
                });


            }
            else
                statusText.setText("من فضلك اختر الباقة المطلوبة");
        }
        else
            statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
    }









    public void loadMobileUnits() {
        HashMap postDataParams=new HashMap<>();
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        statusText.setText("جاري التحميل...");
        postDataParams.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
        postDataParams.put("key",AppHelper.secretKey);
        String[] params=AppHelper.pairToArray("android/getMobileUnits","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getmobile");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
    public void query(View b) {


        lastButton=(Button)b;
        hidekeyboard(b);
        if (serviceKey.contains("yem")) {
            disableButton(b);
            yemLayout.setVisibility(View.VISIBLE);
            detailsLayout.setVisibility(View.VISIBLE);
            offerSpinner.setVisibility(View.VISIBLE);
        }
        else  if (serviceKey.contains("line") || serviceKey.contains("adsl")
                ) {
            String mobile = mobileInput.getText().toString();
            if (mobile.isEmpty())
            {
                AppHelper.showMessageDialog(SadadActivity.this,"خطأ","اكتب رقم الهاتف من فضلك!");
            }  else {
                String serv="";
                if(serviceKey.contains("adsl")) {
                    serv = "5";//adsl
                } else if (serviceKey.contains("line") ) {
                    serv = "4";
                }
                queryButton = (Button) b;
                queryButton.setEnabled(false);
                statusText.setText("جاري التنفيذ...");
                submitAction("query", serv);
            }
            hidekeyboard(b);
        }  else if(serviceKey.contains("saba") ) {
            RadioButton sel = (RadioButton) findViewById(typeGroup.getCheckedRadioButtonId());
            if(null == sel ){
                AppHelper.showMessageDialog(SadadActivity.this,"","من فضلك اختر النوع.");
                return;
            }
            String selType=sel.getTag().toString();
            if(selType.equals("1")) {
                querySaba(null);

            }  else
            {
                AppHelper.showMessageDialog(SadadActivity.this,"","لا يتوفر الاستعلام في هذه الخدمة!");
            }

        }
        else if(serviceKey.contains("sbay") ) {
            RadioButton sel = (RadioButton) findViewById(typeGroup.getCheckedRadioButtonId());
            if(null == sel ){
                AppHelper.showMessageDialog(SadadActivity.this,"","من فضلك اختر النوع.");
                return;
            }
            String selType=sel.getTag().toString();
            if(selType.equals("1")) {
               querySbaY(null);

            }  else
            {
                AppHelper.showMessageDialog(SadadActivity.this,"","لا يتوفر الاستعلام في هذه الخدمة!");
            }

        }
        else
            AppHelper.showMessageDialog(SadadActivity.this,"","لا يتوفر الاستعلام في هذه الخدمة!");
    }

    public void querySaba(View v) {

        String mobile = mobileInput.getText().toString();
        if (mobile.isEmpty())
        {
            AppHelper.showMessageDialog(SadadActivity.this,"خطأ","اكتب رقم الهاتف من فضلك!");
        } else {
            queryButton.setEnabled(false);
            statusText.setText("جاري التنفيذ...");
            HashMap<String, String> node=new HashMap<String,String>();
            node.put("action", "query");
            node.put("mobile",mobile);
            node.put("amount","0");
            node.put("num","");
            node.put("isyoug",yougCheckBox.isChecked()?"1":"");

            String[] params=AppHelper.pairToArray("android/saba", "POST");
            ServerRequestTask task = new ServerRequestTask(this,node,null,null, "saba");
            task.resultHandler=SadadActivity.this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }
    public void querySbaY(View v) {

        String mobile = mobileInput.getText().toString();
        if (mobile.isEmpty())
        {
            AppHelper.showMessageDialog(SadadActivity.this,"خطأ","اكتب رقم الهاتف من فضلك!");
        } else {
            queryButton.setEnabled(false);
            statusText.setText("جاري التنفيذ...");
            HashMap<String, String> node=new HashMap<String,String>();
            node.put("action", "query");
            node.put("mobile",mobile);
            node.put("amount","0");
            node.put("num","");
            node.put("sbay","1");
            node.put("isyoug",yougCheckBox.isChecked()?"1":"");

            String[] params=AppHelper.pairToArray("android/sabay", "POST");
            ServerRequestTask task = new ServerRequestTask(this,node,null,null, "saba");
            task.resultHandler=SadadActivity.this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }
    public void loadSabaUnits() {
        HashMap<String, String> postDataParams=new HashMap<String,String>();
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        String[] params=AppHelper.pairToArray("android/getSabaUnits","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getsaba");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void refreshMyData() {
             loadMyData("1");
             //force loading from the server
             balanceCheckFlag="1";
            if(serviceKey.contains("yem") && billingMode.contains("fore") ){loadMobileUnits();   }
            else if(serviceKey.contains("saba") && billingMode.contains("fore") ){loadSabaUnits(); }
            else if(serviceKey.contains("sbay") && billingMode.contains("fore") ){loadSbaYUnits(); }
            if(serviceKey.contains("mtn") && billingMode.contains("fore") ){loadMtnUnits();}
            if(serviceKey.contains("why") && billingMode.contains("fore")){loadWhyUnits();}
            if(serviceKey.contains("adenet") && billingMode.contains("offer") ){loadAdenNetUnits();}
            if(serviceKey.contains("saba") && billingMode.contains("offer") ){loadSabaOffers(); }//saba offer
            if(serviceKey.contains("sbay") && billingMode.contains("offer") ){loadSbaOffers(); }//sbay offer
            if(serviceKey.contains("mtn") && billingMode.contains("offer") ){loadMtnOffers(); }//mtn offer
            if(serviceKey.contains("yem") && billingMode.contains("offer")) { loadMobileOffersAlt();} //yemen mobile offers
            if(serviceKey.contains("adsl") && billingMode.contains("rasid")) { loadAdslwLiner();} //adsl


    }
    public void loadSbaYUnits() {
        HashMap<String, String> postDataParams=new HashMap<String,String>();
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        String[] params=AppHelper.pairToArray("android/getSbaYUnits","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getsbay");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void selTypeSabaClick(View view) {
           RadioButton sel = (RadioButton) findViewById(typeGroup.getCheckedRadioButtonId());
           String hint="عدد الوحدات";

           if(sel.getTag().toString().equals("1")){
               hint="مبلغ الفاتورة";

           }
        amountInput.setHint(hint);
    }
    // select a contact's phone number
    public void selectContactNumber(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent,100);
    }

    public void sendRequest(final View view) {
        lastButton=(Button)view;
        final String mobile=mobileInput.getText().toString();
        final String offerCode=selectedOfferId.split("_")[0];
        String title=titleText.getText().toString();
        String msg="";
        if(mobile.length()==9 || mobile.length()==8) {
                    if (!selectedOfferId.equals("") && !offerCode.equals("")) {
                        if(AppHelper.isDigits(selectedOfferId) && AppHelper.isDigits(offerCode)) {
                                   String splitter="\n";
                                    String offerValue=productInfo;
                                     if(billingMode.contains("fore")) {
                                         splitter = "\n";
                                         offerValue=productInfo.split("_")[1];
                                    }
                                    else if(billingMode.contains("offer")  && serviceKey.contains("mtn")) {
                                        splitter = "-";


                                    }
                                     else  {
                                         if (serviceKey.contains("saba"))
                                              splitter = "/";
                                         if (serviceKey.contains("sbay"))
                                                splitter = "/";
                                         if (serviceKey.contains("adenet"))
                                                splitter = "/";
                                     }
                                  String[] pieces = productInfo.split(splitter);
                                  String amount = pieces[pieces.length - 1];
                                   if(billingMode.contains("offer")){
                                       title="باقات "+title;
                                   }

                                    String placeholder=AppHelper.placeholderValue(mobile,accountCode,this);
                                    if(placeholder.isEmpty() && !fallbackRef.isEmpty()){
                                        placeholder = fallbackRef;
                                    }
                                    String confirmMsg="سيتم تسديد الرقم:"+mobile
                                    +". بمبلغ: "+amount+
                                            "\n"+amountLabel.getText().toString()+"\nهل توافق؟"
                                   ;
                                   String detected=detectProvider(serviceKey);
                                   AppHelper.showSadadConfirmDialog(this, detected, title, offerValue, amount, (mobile+" | "+placeholder), new Callable<Void>() {
                                    @Override
                                    public Void call() {
                                        statusText.setText("جاري التنفيذ...");
                                        checkButton =(Button)view;
                                        checkButton.setEnabled(false);
                                        HashMap<String, String> node=new HashMap<String,String>();
                                        node.put("unit_id", offerCode);
                                        node.put("tel", mobile);
                                        node.put("metag", serviceKey);
                                        node.put("secmetag", billingMode);
                                        node.put("isyoug",yougCheckBox.isChecked()?"1":"");
                                        node.put("hasalaamt",AppHelper.remainingBalance);
                                        AppHelper.remainingBalance="0";
                                        disablePayButton();
                                        String[] params=AppHelper.pairToArray("android/addEditOp", "POST");
                                        ServerRequestTask task = new ServerRequestTask(SadadActivity.this,node,null,null, "addeditop");
                                        task.resultHandler=SadadActivity.this;
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                                        return null;
                                    }
                                });
                                   return;

                        }
                        else  msg="رقم الفئة غير صحيح!";

                    } else
                        msg="من فضلك اختر الفئة";
        }else
            msg="رقم التلفون غير صحيح";
        AppHelper.showMessageDialog(SadadActivity.this,title,msg);
    }
    public void showMtnoffer(View v) {
          showOffersDialog();
    }

    public void loadMtnOffers() {

        HashMap<String, String> postDataParams=new HashMap<String,String>();
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        String[] params=AppHelper.pairToArray("android/getMtnOffers","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getmtnoffers");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

     }

    public void checkSolfa2() {


        String mobile=mobileInput.getText().toString();

        HashMap<String, String> node=new HashMap<String,String>();

            node.put("mobile",mobile);
            node.put("isyoug",yougCheckBox.isChecked()?"1":"");
            solfaButton=(Button)findViewById(R.id.btnCheckSolfa);
            solfaButton.setEnabled(false);
            disableButton(solfaButton);
            String[] params=AppHelper.pairToArray("android/checkSolfa", "POST");
            ServerRequestTask task = new ServerRequestTask(SadadActivity.this,node,null,null, "checksolfa");
            task.resultHandler=SadadActivity.this;
            task.showLoading=false;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

    }

     public void loadMtnUnits() {
         HashMap<String, String> postDataParams=new HashMap<String,String>();
         postDataParams.put("isserver",balanceCheckFlag);
         balanceCheckFlag="0";
         statusText.setText("جاري التحميل...");
         String[] params=AppHelper.pairToArray("android/getMtnUnits","POST");
         ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getmtn");
         task.resultHandler=this;
         task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
     }

    public void voice(View view) {
          busy2=true;
          actionDispatcher.enabled = true;
         String msg="تحدث أي أمر في النافذة بصوتك";
         Toast.makeText(SadadActivity.this, msg, Toast.LENGTH_SHORT).show();
          actionDispatcher.playResourceThen("input", new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                  startVoiceInput(9);
                  return null;
              }
          });
    }

     public void loadAdslwLiner() {
        HashMap<String, String> postDataParams=new HashMap<String,String>();
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        String[] params=AppHelper.pairToArray("android/getAdslwLiner","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getadslwliner");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
     }

    public void loadWhyUnits() {
        HashMap postDataParams=new HashMap<>();
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        statusText.setText("جاري التحميل...");
        postDataParams.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
        postDataParams.put("key",AppHelper.secretKey);
        String[] params=AppHelper.pairToArray("android/getWhyUnits","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getwhy");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }


    public void loadAdenNetUnits() {
        HashMap<String, String> postDataParams=new HashMap<String,String>();
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        statusText.setText("جاري التحميل...");
        postDataParams.put("key",AppHelper.secretKey);
        String[] params=AppHelper.pairToArray("android/getAdenNetUnits","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getadenet");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void loadSabaOffers() {

        HashMap postDataParams=new HashMap<>();
        postDataParams.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        statusText.setText("جاري التحميل...");
        String[] params=AppHelper.pairToArray("android/getSabaOffers","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getsabaoffers");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);


    }



}
