package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.SpeechPlayer;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;

public class SadadActivity extends AppCompatActivity implements ResponseListener {

    private ArrayList<HashMap<String, String>> itemList = null;

    private GridLayout gridLayout;
    private EditText amountInput;
    private EditText mobileInput;
    private String serviceKey ="";
    private Button billFButton, addButton, actionButton, billNButton, activateButton, balanceButton,
            queryButton;
    public Button confirmButton, confirmButton2;

    private TextView amountLabel,hintView;
    private HorizontalScrollView scrollView;
    private String billingMode = "";

    private SpeechPlayer actionDispatcher;
    public String accountCode = "";
    boolean initialized = false;
    public boolean processing = false;

    // ---------------------------------------------------------------
    // Contact picker and speech recognition — one callback for all requests
    // ---------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        // Contacts
        if (requestCode == 100) {
            Uri ct = data.getData();
            Cursor c = managedQuery(ct, null, null, null, null);
            c.moveToFirst();
            String n = c.getString(c.getColumnIndexOrThrow("data1"));
            String nn = c.getString(c.getColumnIndexOrThrow("display_name"));
            n = n.replace("-", "");
            n = n.replace(")", "");
            n = n.replace("(", "");
            n = n.replace("+967", "");
            n = n.replace("00967", "");
            n = n.replace(" ", "");
            n = n.replaceAll("[^0-9]", "");

            accountCode = nn;
            mobileInput.setText(n);
            amountLabel.setText(nn);

        }
        // Speech — main service screen
        if (requestCode == 9 && data != null) {

            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Toast.makeText(SadadActivity.this,
                    r.get(0), Toast.LENGTH_SHORT).show();
            String Speechtxt = normalizeArabicDigits(r.get(0).toString());

            if (serviceKey.contains("saba") || serviceKey.contains("mtn") || serviceKey.contains("sbay")) {
                if (serviceKey.contains("saba") || serviceKey.contains("sbay") ) {
                    if (Speechtxt.contains("دفع مسبق")){
                        RadioButton rb = (RadioButton) findViewById(R.id.sabaprepaid);
                        rb.setChecked(true);
                        Toast.makeText(SadadActivity.this,
                                "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                        actionDispatcher.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                            startVoiceInput(9);
                             return null; }});
                        return;

                    } else if (Speechtxt.contains("فوترة")||Speechtxt.contains("فوتره")) {
                        ((RadioButton) findViewById(R.id.sabapostpaid)).setChecked(true);
                        Toast.makeText(SadadActivity.this,
                                "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                        actionDispatcher.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                            startVoiceInput(9); return null; }});
                        return;
                    }

                } else if (serviceKey.contains("mtn")){
                    if (Speechtxt.contains("دفع مسبق")){

                        RadioButton rb = (RadioButton) findViewById(R.id.prepaid);
                        rb.setChecked(true);
                        Toast.makeText(SadadActivity.this,
                                "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                        actionDispatcher.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                            startVoiceInput(9); return null; }});
                        return;

                    } else if (Speechtxt.contains("فوترة")||Speechtxt.contains("فوتره")){

                        ((RadioButton) findViewById(R.id.postpaid)).setChecked(true);
                        Toast.makeText(SadadActivity.this,
                                "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                        actionDispatcher.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                            startVoiceInput(9); return null; }});
                        return;
                    }

                }
            }

            boolean compare_s=false;
            String nwarray[]={"يمن موبايل","سبأفون","سبافون","ام تي ان","واي","الهاتف الثابت","الثابت","الانترنت الارضي","انترنت","جنوب","عدن نت"};
            int xc=0;
            for (String val : nwarray) {
                if (Speechtxt.contains(val)||val.contains(Speechtxt)){
                    if (xc==0){clickTaggedButton("yem");compare_s=true;}
                    if (xc==1){clickTaggedButton("saba");compare_s=true;}
                    if (xc==2){clickTaggedButton("saba");compare_s=true;}
                    if (xc==3){clickTaggedButton("mtn");compare_s=true;}
                    if (xc==4){clickTaggedButton("why");compare_s=true;}
                    if (xc==5){clickTaggedButton("line");compare_s=true;}
                    if (xc==6){clickTaggedButton("line");compare_s=true;}
                    if (xc==7){clickTaggedButton("adsl");compare_s=true;}
                    if (xc==8){clickTaggedButton("adsl");compare_s=true;}
                    if (xc==9){clickTaggedButton("sbay");compare_s=true;}
                    if (xc==10){clickTaggedButton("adenet");compare_s=true;}
                }

                xc++;
            }
            if (compare_s==true){
                Toast.makeText(SadadActivity.this,
                        "تحدث  رقم الهاتف أوأي أمر في النافذة بصوتك", Toast.LENGTH_SHORT).show();
                actionDispatcher.playResourceThen("input", new java.util.concurrent.Callable<Void>() { public Void call() {
                    startVoiceInput(9); return null; }});
                return;
            }


            if ( !AppHelper.isDigits(Speechtxt.replace(" ","")) || Speechtxt.replace(" ","").length() < 8) {

                if (!AppHelper.isDigits(Speechtxt.replace(" ",""))){
                    // Spoken service type or action name
                    boolean compare=false;
                    nwarray= new String []{"رصيد","شحن فوري","باقات","جملة"};
                    for (String val : nwarray) {
                        if (val.contains(Speechtxt)||Speechtxt.contains(val)){
                            if (val.equals("رصيد")){clickTaggedButtonAuto("rasid");}
                            if (val.equals("شحن فوري")){clickTaggedButtonAuto("fore");}
                            if (val.equals("باقات")){clickTaggedButtonAuto("offer");}
                            if (val.equals("جملة")){clickTaggedButtonAuto("gomla");}

                            compare=true;
                            break;
                        }
                    }
                    if (compare==true){
                        Toast.makeText(SadadActivity.this,
                                "تحدث (المبلغ أو الكمية مثل 1 0 0 0)", Toast.LENGTH_SHORT).show();
                        actionDispatcher.playResourceThen("amtexample", new java.util.concurrent.Callable<Void>() { public Void call() {
                            startVoiceInput(12); return null; }});
                        return;
                    }


                    boolean compare_=false;
                    nwarray= new String []{"تسديد","استعلام","تفعيل","فحص","تفعيل من الرصيد"};
                    xc=0;
                    for (String val : nwarray) {
                        if (val.contains(Speechtxt)||Speechtxt.contains(val)){
                            if (xc==0)
                            {
                                Button billButton = (serviceKey.contains("yem") && !billingMode.contains("fore")||(serviceKey.contains("adsl")||serviceKey.contains("line"))||
                                        (serviceKey.contains("saba") && !billingMode.contains("fore"))) ? billNButton : billFButton;
                                billButton.performClick();
                                compare_=true;
                            }
                            if (xc==1) {
                                queryButton.performClick();
                                compare_=true;
                            }
                            if (xc==2) {
                                activateButton.performClick();
                                compare_=true;
                            }
                            if (xc==3){
                                addButton.performClick();
                                compare_=true;
                            }
                            if (xc==4){
                                actionButton.performClick();
                                compare_=true;
                            }
                        }
                        xc++;
                    }

                    if (compare_==true){
                        return;
                    }

                    if (billingMode.contains("offer")) {
                        selectOfferByName(Speechtxt);
                    }
                } else {
                    // ===== مبلغ أو كمية (شحن فوري أو عرض) =====
                    String spR = Speechtxt.replace(" ","");

                    if (!billingMode.contains("fore")) {
                        // مبلغ -> تعيين في الحقل
                        amountInput.setText(spR);
                        Toast.makeText(SadadActivity.this,
                                "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                        actionDispatcher.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                            startVoiceInput(9); return null; }});

                    } else {
                        // كمية -> البحث في الأزرار بالكميات
                        for (View v : AppHelper.flattenViews(gridLayout)) {
                            if (v.getTag() == null) continue;
                            String tag = v.getTag().toString().split("_")[0].trim();
                            if (tag.equals(spR)) {
                                v.performClick();
                                Toast.makeText(SadadActivity.this,
                                        "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                                actionDispatcher.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                                    startVoiceInput(9); return null; }});

                                break;
                            }
                        }
                    }
                }
            } else {
                // ===== رقم موبايل/هاتف =====
                String spRN = Speechtxt.replace(" ", "");
                String b1=spRN.substring(0,2);
                String b=spRN.substring(0,1);
                if (b1.equals("77")||b1.equals("71")||b1.equals("73")||b1.equals("70") || b.equals("0")) {
                    mobileInput.setText(spRN);
                    Toast.makeText(SadadActivity.this,
                            "تحدث (رصيد، شحن فوري، باقات، جملة) ", Toast.LENGTH_SHORT).show();
                    actionDispatcher.playResourceThen("btnst", new java.util.concurrent.Callable<Void>() { public Void call() {
                        startVoiceInput(11); return null; }});
                }
            }

        }

        // Speech — mobile number
        if (requestCode == 10 && data != null) {
            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Toast.makeText(SadadActivity.this,
                    r.get(0), Toast.LENGTH_SHORT).show();
            String sp = normalizeArabicDigits(r.get(0).toString());

            if (AppHelper.isDigits(sp)) {
                mobileInput.setText(sp);
                Toast.makeText(SadadActivity.this,
                        "تحدث (رصيد، شحن فوري، باقات، جملة) ", Toast.LENGTH_SHORT).show();
                actionDispatcher.playResourceThen("btnst", new java.util.concurrent.Callable<Void>() { public Void call() {
                    startVoiceInput(11); return null; }});
            }
        }

        // Speech — amount/quantity or offer name
        if (requestCode == 12 && data != null) {
            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Toast.makeText(SadadActivity.this,
                    r.get(0), Toast.LENGTH_SHORT).show();
            String sp2 = normalizeArabicDigits(r.get(0).toString());
            if (AppHelper.isDigits(sp2)) {
                if (billingMode.contains("fore")) {
                    for (View v : AppHelper.flattenViews(gridLayout)) {
                        if (v.getTag() == null) continue;
                        String tag = v.getTag().toString().split("_")[0].trim();
                        if (tag.equals(sp2)) {
                            v.performClick();
                            Toast.makeText(SadadActivity.this,
                                    "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                            actionDispatcher.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                                startVoiceInput(9); return null; }});
                            break;
                        }
                    }
                } else {
                    amountInput.setText(sp2);
                    Toast.makeText(SadadActivity.this,
                            "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                    actionDispatcher.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                        startVoiceInput(9); return null; }});
                }
            } else {
                selectOfferByName(sp2);
            }
        }



        // Speech — confirmation
        if (requestCode == 13 && data != null) {
            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Toast.makeText(SadadActivity.this,
                    r.get(0), Toast.LENGTH_SHORT).show();
            String sp = normalizeArabicDigits(r.get(0).toString());
            if (sp.contains("نعم") && confirmButton != null) confirmButton.performClick();
            if (sp.contains("لا") && confirmButton2 != null) confirmButton2.performClick();
        }


        // Speech — service type after the mobile number
        if (requestCode == 11 && data != null) {
            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Toast.makeText(SadadActivity.this,
                    r.get(0), Toast.LENGTH_SHORT).show();
            String sp = (String) r.get(0).toString();
            sp=normalizeArabicDigits(sp);
            boolean p=false;
            String nwarray[]={"رصيد","شحن فوري","باقات","جملة"};
            for (String val : nwarray) {
                if (val.contains(sp)||sp.contains(val)){
                    if (val.equals("رصيد")){clickTaggedButtonAuto("rasid");}
                    if (val.equals("شحن فوري")){clickTaggedButtonAuto("fore");}
                    if (val.equals("باقات")){clickTaggedButtonAuto("offer");}
                    if (val.equals("جملة")){clickTaggedButtonAuto("gomla");}

                    p=true;
                    break;
                }
            }
            if (p==true){
                Toast.makeText(SadadActivity.this,
                        "تحدث (المبلغ أو الكمية مثل ألف 1 0 0 0 )", Toast.LENGTH_SHORT).show();
                actionDispatcher.playResourceThen("amtexample", new java.util.concurrent.Callable<Void>() { public Void call() {
                    startVoiceInput(12); return null; }});
                return; }


        }




    }


}
