/*
 * Shows the app's about screen: the terms text, the installed version code, a link that opens the
 * server's base address in a viewer app, and the customer name, address, phone and note read from
 * stored app preferences. All views are bound and filled once in onCreate, and every stored or
 * terms string is rendered as HTML.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AbountActivity extends AppCompatActivity
{
	public TextView goToSiteLabel , versionLabel;

	public TextView descriptionLabel , englishNameLabel;
	public TextView nameLabel , addressLabel , phoneLabel , noteLabel;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
		// The slide animation is set after finish so that it applies to this screen's exit.
		overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("حول التطبيق");
		setContentView(R.layout.activity_abount);

		goToSiteLabel = (TextView) findViewById(R.id.lblgotositeabout);
		versionLabel = (TextView) findViewById(R.id.lblvcabout);

		descriptionLabel = (TextView) findViewById(R.id.txtdescription);

		// The terms text is rendered as HTML, so any markup in it is shown formatted rather than
		// as raw tags.
		descriptionLabel.setText(Html.fromHtml(AppHelper.getTermsText(this)));

		// If the package lookup fails, the exception is swallowed and the version label keeps its
		// layout text.
		try{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String ver = String.valueOf(pInfo.versionCode);
			versionLabel.setText("اصدار التطبيق: "+ ver);
		}catch (Exception e){}

		goToSiteLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// ACTION_VIEW on the base address lets the system choose an app, usually a
				// browser, to open it.
				Uri uri = Uri.parse(AppHelper.apiBaseUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		nameLabel = (TextView) findViewById(R.id.nameabout);
		englishNameLabel = (TextView) findViewById(R.id.enameabout);
		phoneLabel = (TextView) findViewById(R.id.telabout);
		addressLabel = (TextView) findViewById(R.id.addressabout);
		noteLabel = (TextView) findViewById(R.id.noteabout);

		// Each label shows a stored preference value parsed as HTML.
		nameLabel.setText(Html.fromHtml(AppHelper.getAppPref(this , AppHelper.customerNamePref)));
		englishNameLabel.setText(Html.fromHtml(AppHelper.getAppPref(this , AppHelper.customerNamePref)));

		addressLabel.setText(Html.fromHtml(AppHelper.getAppPref(this , AppHelper.clientAddressPref)));
		phoneLabel.setText(Html.fromHtml(AppHelper.getAppPref(this , AppHelper.clientTelPref)));
		noteLabel.setText(Html.fromHtml(AppHelper.getAppPref(this , AppHelper.clientNotePref)));
	}
}
