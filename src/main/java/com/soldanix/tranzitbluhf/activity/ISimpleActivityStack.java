package com.soldanix.tranzitbluhf.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The activity every tab hosts: a stack of screens shown through the group's LocalActivityManager.
 * It starts with the screen of the tab it was created for; back shows the screen pushed before.
 */
public class ISimpleActivityStack extends ActivityGroup {

	private static final Class<?>[] TAB_SCREENS = {NavigationScreenActivity.class,
			ScanScreenActivity.class, UserGuideScreenActivity.class,
			LearnMoreScreenActivity.class, InfoActivity.class};

	private final ArrayList<String> ids = new ArrayList<String>();
	private final ArrayList<Intent> intents = new ArrayList<Intent>();
	private int actSerial = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Class<?> screen = TAB_SCREENS[MainTabActivity.main.getTabIndexNo()];
		push(incrementActSerial(), new Intent(this, screen));
	}

	public String incrementActSerial() {
		actSerial++;
		return Integer.toString(actSerial);
	}

	public void push(String id, Intent intent) {
		ids.add(id);
		intents.add(intent);
		show(id, intent);
	}

	private void show(String id, Intent intent) {
		setContentView(getLocalActivityManager().startActivity(id, intent).getDecorView());
	}

	@Override
	public void onBackPressed() {
		int top = ids.size() - 1;
		if (top < 1) {
			super.onBackPressed();
			return;
		}
		getLocalActivityManager().destroyActivity(ids.remove(top), true);
		intents.remove(top);
		show(ids.get(top - 1), intents.get(top - 1));
	}
}
