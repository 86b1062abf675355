/*
 * Hosts the order-number entry screen. Its layout holds a ViewOrderInfoQuery, and the toolbar's up
 * arrow acts like back. start launches it from any context.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.brilaro.cewe.applib.core.R;

public class OrderInfoQueryActivity extends AppCompatActivity {

	@BindView(R.id.orderinfoquery)
	ViewOrderInfoQuery mView;
	@BindView(R.id.toolbar)
	Toolbar mToolbar;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderinfoquery_activity);
		// Binding after setContentView is needed so the toolbar and query view exist in the
		// layout.
		ButterKnife.bind(this);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationOnClickListener(v -> onBackPressed());

	}

	public static Intent makeStartIntent(Context context) {
		return new Intent(context, OrderInfoQueryActivity.class);
	}

	public static void start(Context context) {
		// Only the intent is built from the application context. The launch itself goes through
		// the given context.
		context.startActivity(makeStartIntent(context.getApplicationContext()));
	}
}
