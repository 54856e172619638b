/*
 * Shows the outcome of a redemption, passed in by QrCodeReaderActivity as the boolean extra
 * REDEEM_RESULT. On success it shows the success image, and tapping the image goes back. On
 * failure, or when the extra is missing, the layout shows unchanged with no tap handler, and back
 * or home returns.
 */
package com.welnedor.android.shoppingmalltenant.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.welnedor.android.shoppingmalltenant.R;

public class RedeemResultActivity extends Activity {
	
	private ImageView imageViewResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redeem_result);

		// Stays false when there are no extras or the key is absent.
		boolean redeemSuccess = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			redeemSuccess = extras.getBoolean("REDEEM_RESULT", false);
		}
		imageViewResult = (ImageView) findViewById(R.id.iv_result);
		if (redeemSuccess) {
			imageViewResult.setImageResource(R.drawable.redeem_success);
			imageViewResult.setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View v) {
		        		RedeemResultActivity.this.onBackPressed();
		        	}
		    });
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Home acts as back, so QrCodeReaderActivity's onActivityResult then closes the scanner as
		// well.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.redeem_result, menu);
		return true;
	}

}
