/*
 * Shows the status of one order, whose id arrives in the "orderId" extra. handleIntent puts a
 * fresh ViewXtciOrderStatus into the content area and sets the order id as the toolbar title. It
 * runs from onCreate and again from onNewIntent, so a reused activity switches to the new order.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.brilaro.cewe.applib.book.R;

public class OrderInfoActivity extends AppCompatActivity {
	@BindView(R.id.toolbar)
	Toolbar mToolbar;
	@BindView(R.id.content)
	ViewGroup mContent;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(de.brilaro.cewe.applib.core.R.layout.orderinfo_activity);
		ButterKnife.bind(this);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The toolbar's up arrow acts like the back button.
		mToolbar.setNavigationOnClickListener(v -> onBackPressed());
		handleIntent(getIntent());
	}

	protected void handleIntent(Intent intent) {
		String orderid = intent.getExtras().getString("orderId");
		// With no order id, the current content and title stay as they are.
		if (orderid == null) {
			return;
		}
		// Clears the old status view first, so a new intent replaces the shown order instead of
		// stacking it.
		mContent.removeAllViews();
		getSupportActionBar().setTitle(orderid);
		ViewXtciOrderStatus status = new ViewXtciOrderStatus(OrderInfoActivity.this);
		status.setOrder(orderid);
		mContent.addView(status);

	}

	public static Intent makeStartIntent(Context context, String orderid) {
		Intent intent = new Intent(context, OrderInfoActivity.class);
		intent.putExtra("orderId", orderid);
		return intent;
	}

	public static void start(Context context, String orderid) {

		context.startActivity(makeStartIntent(context, orderid));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
}
