package com.dalbetor.virtuespire.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Firmware update service; its notifications open NotificationActivity.
 */

public class DfuService extends DfuBaseService {
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		// DfuBaseService opens this Activity when its progress notification is tapped.
		return NotificationActivity.class;
	}
}
