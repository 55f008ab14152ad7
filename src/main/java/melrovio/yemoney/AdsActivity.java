/*
 * Fetches ads from the server and lists them, each as a text row with an optional image. onCreate
 * binds the container, starts a background POST through ServerRequestTask tagged "getads", and
 * makes this activity the result handler. onServerResponse parses the JSON and passes the rows to
 * showAds, which inflates one item_ad view per row and appends it to the container. adsLayout must
 * be bound before loadAds runs, because showAds adds to it.
 */
package melrovio.yemoney;

import melrovio.yemoney.image.ImageLoader;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AdsActivity extends AppCompatActivity implements ResponseListener
{
	private LinearLayout adsLayout;


	public void setStatusBarColor(int color)
	{
		// The check reduces to SDK 21 or higher, the level at which Window.setStatusBarColor
		// exists.
		if ((Build.VERSION.SDK_INT >= 23) || (Build.VERSION.SDK_INT >= 21)) {
			getWindow().setStatusBarColor(color);
		}
	}

	public void loadAds(Context context)
	{

		HashMap<String, String> request = new HashMap<>();
		request.put("isserver", "1");
		String[] params = AppHelper.pairToArray("android/getAds", "POST");
		// The "getads" tag comes back as the task argument and is checked before the rows are
		// shown.
		ServerRequestTask task = new ServerRequestTask(this, request, null, null, "getads");
		task.resultHandler = this;
		// THREAD_POOL_EXECUTOR runs the request alongside other AsyncTasks instead of queuing
		// behind them on the serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	@Override
	public void onServerResponse(String result, String task, String... args)
	{
		JSONObject jobj;
		String error = "";
		try{
			jobj   = new JSONObject(result);
			// getString throws when "success" or "error" is missing, sending a malformed reply to
			// the catch block.
			jobj.getString("success");
			error   = jobj.getString("error");

			if(error.equals("") && task.equals("getads")){
				ArrayList<HashMap<String, String>> data = AppHelper.parseJsonData(jobj);
				showAds(data);
			}

		}catch (Exception e){ error = "خطأ اثناء قراءة البيانات";}

		// Any non-empty error, from the server or from parsing, is shown to the user.
		if (!error.equals(""))
			Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();
	}

	public void showAds(ArrayList<HashMap<String, String>> data)
	{
		// A null or empty list shows a no-data toast and adds nothing to the layout.
		if ((data == null) || (data.size() <= 0))
		{
			Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
			return;
		}
		LayoutInflater inflater = getLayoutInflater();
		ImageLoader imageLoader = new ImageLoader(this);
		int i = 0;

		while (i < data.size())
		{
			View v = inflater.inflate(R.layout.item_ad, null);
			String text = data.get(i).get("ad_text");
			String imageUrl = data.get(i).get("path_img");
			((TextView)v.findViewById(R.id.txt)).setText(Html.fromHtml(text));

			ImageView imgView = v.findViewById(R.id.img);
			// Images load only when the path contains "jpg"; otherwise the ImageView keeps its
			// layout default.
			if (imageUrl.contains("jpg"))
			{
				// strip characters that could change the requested path
				imageUrl = imageUrl.replace("@", "");
				imageUrl = imageUrl.replace("..", "");
				try
				{
					// The path is relative to apiBaseUrl, and load errors are ignored so the
					// remaining ads are still added.
					imageLoader.displayImage(AppHelper.apiBaseUrl + imageUrl, imgView);
				}
				catch (Exception e) { }
			}

			adsLayout.addView(v);
			i++;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ads);
		getSupportActionBar().hide();
		// Bound before loadAds so that showAds has a container to append to.
		adsLayout = findViewById(R.id.linads);
		loadAds(this);
		setStatusBarColor(Color.parseColor("#45b7c9"));
	}

}
