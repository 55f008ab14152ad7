/*
 * Shows the agent information saved in the "customer_info" setting, rendered from HTML.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class InfoActivity extends AppCompatActivity
{
	public String title = "معلومات الوكيل";
	public String infoPref = "customer_info";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(title);
		setContentView(R.layout.activity_info);
		TextView infoLabel = findViewById(R.id.txtinfo);
		// getAppPref gives "" for a missing setting, so the label is then blank instead of
		// failing.
		infoLabel.setText(Html.fromHtml(AppHelper.getAppPref(this, infoPref)));
	}
}
