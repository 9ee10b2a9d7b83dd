/*
 * Drives the group feature end to end under Robolectric: making, renaming and deleting a group
 * through GroupsActivity and AddGroupActivity, narrowing the apps to choose from with the
 * permission filter, toggling a group's apps from the widget screen, and calling GroupsDatabase
 * directly. The static helpers read ListView rows by child position, after list() has called
 * Phone.idle(). Because of this, the row numbers in the tests match the data only while every row
 * is on screen. reset() runs before and after each test, so no test depends on apps, groups or
 * logged commands left by another.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
	/**
	 * Carries both annotations, so the reset also runs when a test fails partway and leaves groups
	 * or installed apps behind.
	 */
	@Before
	@After
	public void reset() {
		Phone.reset();
	}

	/**
	 * Calls Phone.idle() before the lookup, so callers get the list after queued work has run and
	 * its rows have children to read.
	 */
	static ListView list(Activity activity, int id) {
		Phone.idle();
		return (ListView) activity.findViewById(id);
	}

	/**
	 * Row is a child position of the visible list, not an adapter position.
	 */
	static CheckBox checkBox(ListView list, int row) {
		return (CheckBox) list.getChildAt(row).findViewById(R.id.checkEnabled);
	}

	static String text(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.textName)).getText().toString();
	}

	/**
	 * Takes the intent most recently started by the parent, and getNextStartedActivity consumes
	 * it. Call this right after the click that opens the screen, or it builds the wrong one.
	 */
	static AddGroupActivity openAddGroup(Activity parent) {
		AddGroupActivity add = Robolectric.buildActivity(AddGroupActivity.class, shadowOf(parent).getNextStartedActivity())
				.setup().get();
		Phone.idle();
		return add;
	}

	/**
	 * Writes the group and its apps straight into the database, with no screen involved, and
	 * closes it before returning. An activity started afterwards therefore reads the group from
	 * storage.
	 */
	static long makeGroup(String name, String... packages) {
		GroupsDatabase db = new GroupsDatabase(Phone.context());
		db.open(true);
		long id = db.addGroup(name);
		for (String p : packages)
			db.addApp(id, p);
		db.close();
		return id;
	}

	/**
	 * Walks one group through creation, a rotation, a rename, the removal of an app, and deletion.
	 */
	@Test
	public void groupIsMadeEditedAndDeleted() throws Exception {
		Phone.installExamples();
		Phone.installPro();
		Main main = MainTest.startMain();
		shadowOf(main).clickMenuItem(R.id.groups);
		GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();

		shadowOf(groups).clickMenuItem(R.id.add);
		// The controller is kept so recreate() below can rebuild the activity the way turning the
		// phone does.
		ActivityController<AddGroupActivity> controller = Robolectric.buildActivity(AddGroupActivity.class,
				shadowOf(groups).getNextStartedActivity()).setup();
		((EditText) controller.get().findViewById(R.id.text)).setText("Games");
		// turning the phone keeps the typed name
		AddGroupActivity add = controller.recreate().get();
		Phone.idle();
		// Tab 1 holds the app list. Rows 0 and 3 are the two apps checked here, and row 1 stays
		// unchecked.
		add.getSupportActionBar().getTabAt(1).select();
		ListView apps = list(add, R.id.listApps);
		assertEquals("Disabled App", text(apps, 0));
		assertEquals("User App", text(apps, 3));
		checkBox(apps, 0).performClick();
		checkBox(apps, 3).performClick();
		shadowOf(add).clickMenuItem(R.id.save);
		assertTrue(add.isFinishing());
		// Robolectric does not deliver results by itself, so RESULT_OK is handed back by hand. The
		// next line expects GroupsActivity to show the saved group after that.
		shadowOf(groups).receiveResult(shadowOf(groups).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("Games", text(list(groups, R.id.listGroups), 0));

		// open it again: rename it and uncheck an app
		list(groups, R.id.listGroups).getChildAt(0).findViewById(R.id.textName).performClick();
		add = openAddGroup(groups);
		assertEquals("Games", ((EditText) add.findViewById(R.id.text)).getText().toString());
		((EditText) add.findViewById(R.id.text)).setText("Play");
		add.getSupportActionBar().getTabAt(1).select();
		apps = list(add, R.id.listApps);
		assertTrue(checkBox(apps, 0).isChecked());
		// Only the apps saved with the group come back checked; row 1 was never chosen.
		assertFalse(checkBox(apps, 1).isChecked());
		assertTrue(checkBox(apps, 3).isChecked());
		// Unchecking User App leaves only Phone.DISABLED in the group, which the database query
		// below confirms under the new title.
		checkBox(apps, 3).performClick();
		shadowOf(add).clickMenuItem(R.id.save);
		shadowOf(groups).receiveResult(shadowOf(groups).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("Play", text(list(groups, R.id.listGroups), 0));
		GroupsDatabase db = new GroupsDatabase(Phone.context());
		db.open(false);
		// The id is kept past the delete, to show afterwards that the group's app rows go with it.
		long id = db.getGroupId("Play");
		assertEquals(Arrays.asList(Phone.DISABLED), db.getApps(id));

		// Checking a group's box starts the action mode instead of opening the group. The mode is
		// read by reflection because it is a private field of the activity.
		checkBox(list(groups, R.id.listGroups), 0).performClick();
		ActionMode mode = (ActionMode) LockTest.field(groups, "mActionMode");
		assertEquals("1 group", mode.getTitle());
		LockTest.click(groups, mode, R.id.delete);
		assertTrue(db.getGroups().isEmpty());
		assertTrue(db.getApps(id).isEmpty());
		db.close();
	}

	/**
	 * Maps is the only app that asks for ACCESS_FINE_LOCATION, whose permission is placed in the
	 * LOCATION group. Two groups are registered, so the filter screen lists exactly two rows.
	 */
	@Test
	public void permissionFilterLimitsTheAppsToChooseFrom() {
		Phone.installExamples();
		Phone.installPro();
		Phone.install("com.example.maps", "Maps", false, true, "android.permission.ACCESS_FINE_LOCATION");
		PermissionInfo permission = new PermissionInfo();
		permission.name = "android.permission.ACCESS_FINE_LOCATION";
		permission.group = "android.permission-group.LOCATION";
		shadowOf(Phone.context().getPackageManager()).addPermissionInfo(permission);
		for (String name : new String[] { "android.permission-group.LOCATION", "android.permission-group.NETWORK" }) {
			PermissionGroupInfo group = new PermissionGroupInfo();
			group.name = name;
			shadowOf(Phone.context().getPackageManager()).addPermissionGroupInfo(group);
		}

		AddGroupActivity add = Robolectric.buildActivity(AddGroupActivity.class).setup().get();
		add.getSupportActionBar().getTabAt(1).select();
		// Five apps are listed before any filter is set.
		assertEquals(5, list(add, R.id.listApps).getCount());
		shadowOf(add).clickMenuItem(R.id.filter);
		Intent intent = shadowOf(add).getNextStartedActivityForResult().intent;
		ActivityController<EditFilterActivity> controller = Robolectric.buildActivity(EditFilterActivity.class, intent).setup();
		EditFilterActivity filter = controller.get();
		CheckBox all = (CheckBox) filter.findViewById(R.id.checkAll);
		// checkAll starts checked while no filter is saved; unchecking it makes the single groups
		// choosable.
		assertTrue(all.isChecked());
		all.performClick();
		ListView groups = list(filter, R.id.listGroups);
		assertEquals("Network communication", text(groups, 0));
		assertEquals("Your location", text(groups, 1));
		// Row 1 is the location group, so only LOCATION is chosen.
		checkBox(groups, 1).performClick();
		// leaving the screen and coming back keeps the unsaved choice
		controller.pause().resume();
		shadowOf(filter).clickMenuItem(R.id.save);
		assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());

		// The same request intent goes back as the result. Only Maps then remains, as the one app
		// asking for a permission in the chosen group.
		shadowOf(add).receiveResult(intent, Activity.RESULT_OK, null);
		ListView apps = list(add, R.id.listApps);
		assertEquals(1, apps.getCount());
		assertEquals("Maps", text(apps, 0));

		// A fresh filter screen reads the saved filter back, so checkAll now starts unchecked.
		// Checking it and saving brings all five apps back.
		filter = Robolectric.buildActivity(EditFilterActivity.class, intent).setup().get();
		assertFalse(((CheckBox) filter.findViewById(R.id.checkAll)).isChecked());
		((CheckBox) filter.findViewById(R.id.checkAll)).performClick();
		shadowOf(filter).clickMenuItem(R.id.save);
		shadowOf(add).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(5, list(add, R.id.listApps).getCount());
	}

	@Test
	public void widgetGroupScreenTogglesTheGroupsApps() {
		Phone.installExamples();
		Phone.installPro();
		// The group holds User App and Disabled App, so one row shows the off image and the other
		// the on image.
		long id = makeGroup("Games", Phone.USER, Phone.DISABLED);
		// showButtons asks for the Disable all and Enable all buttons, which the test clicks
		// below.
		Intent intent = new Intent(Phone.context(), WidgetGroupActivity.class).putExtra("groupId", id)
				.putExtra("showButtons", true);
		WidgetGroupActivity screen = Robolectric.buildActivity(WidgetGroupActivity.class, intent).setup().get();
		ListView apps = list(screen, R.id.listApps);
		assertEquals(2, apps.getCount());
		assertEquals("Disabled App", text(apps, 0));
		ImageView toggle = (ImageView) apps.getChildAt(0).findViewById(R.id.imgToggle);
		assertEquals(R.drawable.widget_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		toggle = (ImageView) apps.getChildAt(1).findViewById(R.id.imgToggle);
		assertEquals(R.drawable.widget_on, shadowOf(toggle.getDrawable()).getCreatedFromResId());

		screen.findViewById(R.id.buttonDisableAll).performClick();
		// Freezing runs asynchronously, so the test polls the log until it has four entries.
		// containsAll leaves the order open, and it also allows entries other than the two pm
		// lines.
		assertTrue(Phone.waitFor(() -> Phone.stubLog().size() == 4));
		assertTrue(Phone.stubLog().containsAll(Arrays.asList("pm disable-user " + Phone.USER, "pm disable-user " + Phone.DISABLED)));
		screen.findViewById(R.id.buttonEnableAll).performClick();
		assertTrue(Phone.waitFor(() -> Phone.stubLog().size() == 8));
		assertTrue(Phone.stubLog().containsAll(Arrays.asList("pm enable " + Phone.USER, "pm enable " + Phone.DISABLED)));
		// toggle still points at row 1, User App, which Enable all has just turned back on. The
		// click freezes it again, and the third command it adds is that pm line.
		toggle.performClick();
		assertTrue(Phone.waitFor(() -> Phone.stubLog().size() == 11));
		assertEquals("pm disable-user " + Phone.USER, Phone.stubLog().get(10));
		// Toggling one app keeps the group screen open.
		assertFalse(screen.isFinishing());
	}

	/**
	 * Each GroupsDatabase query is checked against known rows, including its answer for a missing
	 * group: -1 for an unknown title and "" for an unknown id.
	 */
	@Test
	public void databaseQueries() {
		GroupsDatabase db = new GroupsDatabase(Phone.context());
		db.open(true);
		// The apostrophe checks that titles reach the queries intact.
		long kids = db.addGroup("Kid's games");
		long work = db.addGroup("Work");
		assertEquals(kids, db.getGroupId("Kid's games"));
		assertEquals(-1, db.getGroupId("None"));
		assertEquals("Kid's games", db.getGroupTitle(kids));
		assertEquals("", db.getGroupTitle(99));
		db.addApp(kids, "a");
		db.addApp(kids, "b");
		db.addApp(work, "c");
		assertEquals(Arrays.asList("a", "b"), db.getApps("Kid's games"));
		assertEquals(Arrays.asList("c"), db.getApps(work));
		assertTrue(db.isAppInGroup("a", kids));
		assertFalse(db.isAppInGroup("a", work));

		// updateGroup with an existing id renames that group and returns the same id. With id 0 it
		// adds a group and returns the new id, which here is larger than the older ids.
		assertEquals(kids, db.updateGroup(kids, "Games"));
		assertEquals("Games", db.getGroupTitle(kids));
		long added = db.updateGroup(0, "New");
		assertTrue(added > work);
		ArrayList<String> titles = new ArrayList<String>();
		for (GroupData g : db.getGroups())
			titles.add(g.Name);
		// getGroups orders by title, not by id, so "New" sits between "Games" and "Work".
		assertEquals(Arrays.asList("Games", "New", "Work"), titles);
		// Removing a group by title also deletes its app rows.
		db.removeGroup("Work");
		assertTrue(db.getApps(work).isEmpty());
		assertEquals(-1, db.getGroupId("Work"));

		// With no permissions stored, getPermissions gives the list holding 6789.
		assertEquals(Arrays.asList(6789), db.getPermissions());
		PermissionData checked = new PermissionData();
		checked.Id = 5;
		checked.Checked = true;
		PermissionData unchecked = new PermissionData();
		unchecked.Id = 7;
		// Only entries with Checked set are stored: id 5 is kept and id 7 is dropped.
		db.addPermissions(new ArrayList<PermissionData>(Arrays.asList(checked, unchecked)));
		assertEquals(Arrays.asList(5), db.getPermissions());
		db.removeAllPermissions();
		// Clearing the table brings back the same list as an empty table.
		assertEquals(Arrays.asList(6789), db.getPermissions());
		db.close();
	}
}
