/*
 * Mutable list of dog activities treated as one group, whose type is read from its first entry.
 */
package com.selmetec.mookieapp.ui.activity;

import com.selmetec.mookieapp.model.data.DogActivity;
import com.selmetec.mookieapp.model.data.DogActivityTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class DogActivityGroupListItem {
	private final List<DogActivity> activityList = new ArrayList<>();

	public DogActivityGroupListItem() {
	}

	public List<DogActivity> getActivityList() {
		return activityList;
	}

	public DogActivityTypeEnum getActivityType() {
		// Null when empty; the types of later entries are never checked.
		return (activityList.isEmpty() ? null : activityList.get(0).getActivityType());
	}
}
