/*
 * Update screen whose one action opens this app's own store listing, so the user can install a
 * newer build.
 */
package melrovio.yemoney;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class UpdateActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("تحديث التطبيق");
		setContentView(R.layout.activity_update);
	}

	/**
	 * Has the View parameter that a layout onClick handler needs. The link is built from
	 * getPackageName, so it always points at the installed app id.
	 */
	public void openStore(View v)
	{
		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
