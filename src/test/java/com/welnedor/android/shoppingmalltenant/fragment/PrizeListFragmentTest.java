package com.welnedor.android.shoppingmalltenant.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welnedor.android.shoppingmalltenant.Launcher;
import com.welnedor.android.shoppingmalltenant.R;
import com.welnedor.android.shoppingmalltenant.StandInTest;
import com.welnedor.android.shoppingmalltenant.activity.TabsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PrizeListFragmentTest extends StandInTest {

	@Test
	public void firstTabListsTheShopsPrizes() {
		Activity tabs = login("cafe", "cafe123");
		assertEquals("星光咖啡", tabs.getActionBar().getTitle());
		ListView list = (ListView) tabs.findViewById(R.id.lv_prizes);
		assertEquals(3, list.getCount());

		View row = list.getAdapter().getView(0, null, list);
		assertEquals("拿铁咖啡", ((TextView) row.findViewById(R.id.tv_name)).getText());
		assertEquals("时间：" + new SimpleDateFormat("M月d日").format(new Date()), ((TextView) row.findViewById(R.id.tv_date)).getText());
		assertEquals("详情：中杯拿铁一杯，全日供应", ((TextView) row.findViewById(R.id.tv_details)).getText());
		assertEquals("5个", ((TextView) row.findViewById(R.id.tv_inventory)).getText());
		assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) row.findViewById(R.id.iv_icon))
				.startsWith(System.getProperty("url.endpoint").replace("api/tenant/", "images/prize-1-icon.png")));
		View unlimited = list.getAdapter().getView(1, null, list);
		assertEquals("无限换领", ((TextView) unlimited.findViewById(R.id.tv_inventory)).getText());
	}

	@Test
	public void listThatComesAfterTheScreenIsGoneIsDropped() {
		login("cafe", "cafe123");
		Robolectric.buildActivity(TabsActivity.class).setup().pause().stop().destroy();
		Launcher.settle();
		assertEquals("星光咖啡", Launcher.top().getActionBar().getTitle());
	}
}
