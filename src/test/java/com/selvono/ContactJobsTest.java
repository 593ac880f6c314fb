/*
 * Drives the app's contacts and groups screens under Robolectric, from login through address book,
 * org tree, discussion groups, fixed groups and system messages, while a test server plays the
 * other colleagues through server().imAs calls. The static helpers find rows and cells by name or
 * id, wait for toasts, and pass a child screen's result back to its parent, so each test reads as
 * a chain of user steps. Every step that depends on a network reply or a push waits with waitFor
 * instead of asserting at once. Each test starts again from the login screen and keeps its state
 * only in its local activities.
 */
package com.selvono;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.activity.ChooseMembersActivity;
import com.selvono.activity.CommonContactActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.im.activity.AddressBookActivity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.CompanyActivity;
import com.selvono.im.activity.DiscussionGroupListActivity;
import com.selvono.im.activity.EmpInfoActivity;
import com.selvono.im.activity.GroupInfoActivity;
import com.selvono.im.activity.GroupMemberActivity;
import com.selvono.im.activity.InputActivity;
import com.selvono.im.activity.SearchGroupListActivity;
import com.selvono.im.activity.SysMsgActivity;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.widget.RoomSideBar;
import com.selvono.xsimple.hc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The contacts and groups jobs, each from the app's start against the stand-in server. */
public class ContactJobsTest extends StandInTest {

	private static String text(Activity a, int id) {
		// Reads the text currently shown in the TextView with this id on the given screen.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The row of the list whose user or group has this name, or -1. */
	private static int row(ListView list, String name) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// Groups give their name field and users their getName(); any other row type is read
			// through a public field named user by reflection, and a row without one throws out of
			// row and out of any waitFor lambda using it.
			String n = o instanceof Group ? ((Group) o).name : o instanceof User ? ((User) o).getName()
					: ((User) o.getClass().getField("user").get(o)).getName();
			if (name.equals(n)) return i;
		}
		return -1;
	}

	private static void tap(ListView list, String name) throws Exception {
		// The list may still be filling from a sync, so this waits until the row exists and then
		// clicks the position found at that moment.
		waitFor(() -> row(list, name) >= 0);
		shadowOf(list).performItemClick(row(list, name));
	}

	private static void toast(String text) throws Exception {
		// Only the latest toast is compared, so a later toast with other text hides an earlier
		// match.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void result(Activity parent, Activity child) {
		// Robolectric matches the child's starting intent against the parent's
		// startActivityForResult calls to find the request code, then delivers the child's result
		// code and data as onActivityResult.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static int cell(GridView grid, String id) {
		// Every grid item is cast to User, including the action cells, which carry the ids "add"
		// and "remove"; callers compare the returned position, so -1 means the member or action
		// cell is absent.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) if (id.equals(((User) grid.getAdapter().getItem(i)).id)) return i;
		return -1;
	}

	private static String members(String gid) throws Exception {
		// Asks the server, as user 1002, for the group's member list as raw JSON; callers search
		// it for a quoted id such as "1003".
		return server().imAs("1002", "/api/v1/chat_group/groupEmpList", "{\"id\":\"" + gid + "\"}");
	}

	/** Types a text into InputActivity, submits it and hands the result back. */
	private void input(Activity from, String text) throws Exception {
		// Expects the screen just opened from the given parent to be InputActivity; the caller
		// must first click the field that starts it.
		InputActivity in = next(from, InputActivity.class);
		((EditText) in.findViewById(R.id.input_et)).setText(text);
		click(in.findViewById(R.id.actionbar_right_btn));
		// Without this the parent never receives the typed text, because no real activity result
		// is delivered under the shadow.
		result(from, in);
	}

	/** Opens the chat of this group from the groups list, then its info screen. */
	private GroupInfoActivity info(DiscussionGroupListActivity groups, String name) throws Exception {
		tap(groups.findViewById(R.id.im_discussion_group_listview), name);
		ChatActivity chat = next(groups, ChatActivity.class);
		click(chat.findViewById(R.id.actionbar_right_btn));
		return next(chat, GroupInfoActivity.class);
	}

	/** The texts of the system messages the app has stored, newest first. */
	private static List<String> notices(Activity a) {
		List<String> out = new ArrayList<>();
		// Only the content key of each stored message's JSON is collected; the callers find
		// notices by their position in this list, with 0 as the newest.
		for (IMMessage m : MessageManager.getInstance(a).getMessageListById("kingnode", Long.MAX_VALUE, 20, 0)) {
			out.add(m.content.optString("content"));
		}
		return out;
	}

	/**
	 * The address book syncs and lists the staff by pinyin, the side bar jumps to a letter;
	 * search finds a colleague whose card drops and collects the contact, calls, mails and opens a
	 * chat; the next sync drops a colleague deleted on the server and repeats no row; the org tree
	 * walks down and back; the collected contacts and the employee search show letter sections.
	 */
	@Test
	public void addressBookCardsOrgTreeAndCommonContacts() throws Exception {
		MainFragmentActivity main = loginFromStart("zhangsan", "123456");
		click(main.findViewById(R.id.main_im_bt));
		click(main.findViewById(R.id.im_contact_addressbook));
		AddressBookActivity book = next(main, AddressBookActivity.class);
		ListView list = book.findViewById(R.id.lv_user);
		// The last staff row appearing marks the end of the first sync; the two fixed entries hold
		// rows 0 and 1.
		waitFor(() -> row(list, "周七") > 0);
		assertEquals(0, row(list, "组织架构"));
		assertEquals(1, row(list, "常用联系人"));
		// Pinyin order puts kefu before li, wang, zhang and zhao.
		assertTrue(row(list, "客服小美") < row(list, "李四") && row(list, "李四") < row(list, "王五")
				&& row(list, "王五") < row(list, "张三") && row(list, "张三") < row(list, "赵六"));
		RoomSideBar bar = book.findViewById(R.id.address_sideBar);
		// The side bar is taken as 27 equal bands for '#' and A to Z; 'W' sits at index 23, so y
		// aims at the middle of band 24, e.g. a height of 540 gives 540 × 23.5 / 27 = 470.
		float y = bar.getHeight() * ("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('W') + 0.5f) / 27;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
		// Runs the work the touch posted to the main looper, so the list has scrolled to the W
		// section before the selection is read.
		shadowOf(getMainLooper()).idle();
		assertEquals(row(list, "王五"), list.getSelectedItemPosition());

		((EditText) book.findViewById(R.id.filter_edit)).setText("lisi");
		// The filter matches the pinyin and applies without waiting, leaving exactly one row.
		assertEquals(1, list.getAdapter().getCount());
		tap(list, "李四");
		EmpInfoActivity card = next(book, EmpInfoActivity.class);
		// The card fills its fields from a server reply, so the phone number is the sign that
		// loading finished.
		waitFor(() -> "13800000002".equals(text(card, R.id.emp_tv_phone)));
		assertEquals("研发部", text(card, R.id.emp_tv_dept_info));
		click(card.findViewById(R.id.emp_check_collect));
		// The first click removes the collection, so this colleague starts out collected; the
		// second click collects again.
		toast("取消收藏成功");
		click(card.findViewById(R.id.emp_check_collect));
		toast("收藏成功");
		click(card.findViewById(R.id.txt_call));
		// Button -1 is the dialog's positive button, confirming the call.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(-1));
		Intent call = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:13800000002", call.getAction() + " " + call.getData());
		click(card.findViewById(R.id.tv_email));
		// The mail goes through a chooser, so the real mailto intent is the one wrapped in
		// EXTRA_INTENT.
		Intent mail = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:lisi@example.com", mail.getData().toString());
		click(card.findViewById(R.id.txt_message));
		Intent chat = shadowOf(card).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName() + " 1002", chat.getComponent().getClassName() + " " + chat.getStringExtra("id"));

		server().removeEmployee("1005");
		((EditText) book.findViewById(R.id.filter_edit)).setText("");
		// Clearing the filter shows the list resynced: seven rows are the two fixed entries plus
		// the five staff left, so the removed colleague is gone and no row came twice.
		waitFor(() -> row(list, "周七") < 0 && list.getAdapter().getCount() == 7);
		assertTrue(row(list, "李四") > 0);
		tap(list, "组织架构");
		CompanyActivity org = next(book, CompanyActivity.class);
		ListView depts = org.findViewById(R.id.section_listview);
		tap(depts, "示例公司");
		tap(depts, "市场部");
		// Opening a department replaces the rows in the same list, so a sibling department
		// vanishes while its staff appear.
		waitFor(() -> row(depts, "王五") >= 0 && row(depts, "研发部") < 0);
		click(org.findViewById(R.id.actionbar_btn_back));
		// Back climbs one level inside CompanyActivity rather than closing it.
		waitFor(() -> row(depts, "研发部") >= 0);
		tap(depts, "研发部");
		waitFor(() -> row(depts, "李四") >= 0);
		assertEquals(-1, row(depts, "张三"));

		tap(list, "常用联系人");
		CommonContactActivity common = next(book, CommonContactActivity.class);
		ListView cl = common.findViewById(R.id.lv_user);
		// Only the colleague collected on the card is in the collected list, so it takes row 0.
		waitFor(() -> row(cl, "李四") == 0);
		((EditText) common.findViewById(R.id.filter_edit)).setText("zha");
		// "zha" matches the pinyin of both zhang and zhao, which sort in that order.
		waitFor(() -> row(cl, "赵六") == 1);
		assertEquals(0, row(cl, "张三"));
		View first = cl.getAdapter().getView(0, null, cl), second = cl.getAdapter().getView(1, null, cl);
		assertEquals("z", ((TextView) first.findViewById(R.id.chat_room_catalog)).getText().toString());
		// Both rows share the letter z, so only the first shows the section header and the second
		// hides it.
		assertEquals(View.GONE, second.findViewById(R.id.chat_room_catalog).getVisibility());
	}

	/**
	 * The owner's side of a discussion group: the groups list, a new group with two picked colleagues,
	 * its info screen (owner first, notice), rename, notice, adding and removing a member, the
	 * member list with search; the owner may not quit before handing the group over (a colleague
	 * picked and unpicked again gets nothing), and after the transfer loses the owner's cells and
	 * quits.
	 */
	@Test
	public void ownerCreatesEditsHandsOverAndQuitsDiscussionGroup() throws Exception {
		MainFragmentActivity main = loginFromStart("zhangsan", "123456");
		click(main.findViewById(R.id.main_im_bt));
		click(main.findViewById(R.id.im_contact_discussion_group));
		DiscussionGroupListActivity groups = next(main, DiscussionGroupListActivity.class);
		tap(groups.findViewById(R.id.im_discussion_group_listview), "研发讨论组");
		// The existing group opens its chat with the group id passed in the intent extra "id".
		assertEquals("501", next(groups, ChatActivity.class).getIntent().getStringExtra("id"));
		click(groups.findViewById(R.id.actionbar_right_btn));
		AddressBookActivity pick = next(groups, AddressBookActivity.class);
		ListView list = pick.findViewById(R.id.lv_user);
		tap(list, "李四");
		tap(list, "王五");
		click(pick.findViewById(R.id.create_group_confirm));
		result(groups, pick);
		ChatActivity chat = next(groups, ChatActivity.class);
		String gid = chat.getIntent().getStringExtra("id");
		// The new group's id comes from the chat intent, and the server already lists the second
		// picked colleague.
		assertTrue(members(gid).contains("\"1003\""));
		click(chat.findViewById(R.id.actionbar_right_btn));
		GroupInfoActivity info = next(chat, GroupInfoActivity.class);
		GridView grid = info.findViewById(R.id.group_chat_gridview);
		// Three members fill cells 0 to 2, so the owner's add and remove cells sit at 3 and 4; the
		// notice field shows its empty text until one is set.
		waitFor(() -> cell(grid, "remove") == 4 && "暂无群公告".equals(text(info, R.id.emptyRemark)));
		assertEquals(0, cell(grid, "1001"));
		assertEquals("张三,李四,王五", text(info, R.id.group_chat_name));
		assertEquals(View.VISIBLE, info.findViewById(R.id.base_transfer).getVisibility());

		click(info.findViewById(R.id.group_chat_name));
		// The name and notice each open InputActivity, and the returned text is saved to the
		// server.
		input(info, "发版小组");
		click(info.findViewById(R.id.emptyRemark));
		input(info, "周五发版");
		waitFor(() -> "发版小组".equals(text(info, R.id.group_chat_name)) && "周五发版".equals(text(info, R.id.emptyRemark)));
		// Reading the group as another member proves the notice reached the server and not only
		// this screen.
		assertTrue(server().imAs("1002", "/api/v1/chat_group/groupDetail", "{\"id\":\"" + gid + "\"}").contains("周五发版"));

		// GridView.performItemClick calls the item listener directly, so no child view is needed.
		grid.performItemClick(null, cell(grid, "add"), 0);
		AddressBookActivity add = next(info, AddressBookActivity.class);
		tap(add.findViewById(R.id.lv_user), "客服小美");
		// The confirm button counts the three current members plus the one picked.
		assertEquals("确定(4)", text(add, R.id.create_group_confirm));
		click(add.findViewById(R.id.create_group_confirm));
		result(info, add);
		waitFor(() -> cell(grid, "1009") >= 0 && text(info, R.id.actionbar_title).endsWith("(4)"));
		grid.performItemClick(null, cell(grid, "remove"), 0);
		// The remove cell switches the grid into delete mode; idling lays out the child views that
		// show the delete marks.
		shadowOf(getMainLooper()).idle();
		// getChildAt takes a position among the children on screen, which equals the adapter
		// position only while every cell is visible.
		grid.getChildAt(cell(grid, "1003")).findViewById(R.id.group_chat_item_delete).performClick();
		waitFor(() -> cell(grid, "1003") < 0 && text(info, R.id.actionbar_title).endsWith("(3)"));
		assertFalse(members(gid).contains("\"1003\""));

		click(info.findViewById(R.id.base_exit));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(info.getString(R.string.txt_exit_del_groupchat_make_groupMan), shadowOf(ask).getMessage());
		click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		// While the leaving user still owns the group, confirming the exit leads to choosing a new
		// owner first.
		ChooseMembersActivity choose = next(info, ChooseMembersActivity.class);
		ListView chosen = choose.findViewById(R.id.choose_members_lv_user);
		tap(chosen, "客服小美");
		// The second tap clears the pick, so submitting with nobody chosen gives a toast and keeps
		// the screen open.
		tap(chosen, "客服小美");
		click(choose.findViewById(R.id.actionbar_right_btn));
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("只有群主可以转让群组"));
		tap(chosen, "李四");
		click(choose.findViewById(R.id.actionbar_right_btn));
		waitFor(choose::isFinishing);
		result(info, choose);
		toast("您已将群主转让");
		// The new owner moves to cell 0 and the old owner loses the remove cell and the transfer
		// row.
		waitFor(() -> cell(grid, "1002") == 0 && cell(grid, "remove") < 0);
		assertEquals(View.GONE, info.findViewById(R.id.base_transfer).getVisibility());
		click(info.findViewById(R.id.group_numbers));
		GroupMemberActivity all = next(info, GroupMemberActivity.class);
		ListView ml = all.findViewById(R.id.group_member_listview);
		assertEquals(3, ml.getAdapter().getCount());
		((EditText) all.findViewById(R.id.group_member_find_edit)).setText("李");
		// The member search filters the three members down to the one whose name matches.
		assertEquals(1, ml.getAdapter().getCount());
		click(info.findViewById(R.id.base_exit));
		ask = ShadowAlertDialog.getLatestAlertDialog();
		// Now a plain member, the user gets the plain exit prompt, and confirming leaves the group
		// both in the local store and on the server.
		assertEquals(info.getString(R.string.txt_exit_del_groupchat_make), shadowOf(ask).getMessage());
		click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(info::isFinishing);
		assertNull(GroupManager.getInstance(info).getGroup(gid));
		assertFalse(members(gid).contains("\"1001\""));
	}

	/**
	 * A member's side: a colleague adds the user to a discussion group, whose notices
	 * and group topic reach the app; the member sees no owner's cells, may not edit the notice, and
	 * quits. The user then finds a fixed group, applies, and hears of the owner's refusal. The
	 * system messages' unread count shows on the chat tab until they are opened; a friend request
	 * there is answered, the other notices have no answers; the list can be cleared.
	 */
	@Test
	public void memberGetsGroupNoticesQuitsAndAppliesToFixedGroup() throws Exception {
		MainFragmentActivity main = loginFromStart("lisi", "123456");
		// Waits until the app listens on its user topic, so the invite pushed next is not missed.
		waitFor(() -> server().subscribed("u/1002"));
		String gid = new JSONObject(server().imAs("1006", "/api/v1/chat_group/addOrUpdate",
				"{\"name\":\"周会\",\"cu\":\"孙八\",\"mems\":[{\"ln\":\"1002\",\"un\":\"李四\"}]}")).getString("result");
		// The new group's own topic must be subscribed before the rename push is sent.
		waitFor(() -> server().subscribed("g/" + gid) && notices(main).contains("孙八邀请您加入讨论组"));
		server().imAs("1006", "/api/v1/chat_group/addOrUpdate", "{\"id\":\"" + gid + "\",\"name\":\"周会小组\",\"cu\":\"孙八\"}");
		waitFor(() -> notices(main).indexOf("孙八已将讨论组名字修改为周会小组") == 0);

		click(main.findViewById(R.id.main_im_bt));
		click(main.findViewById(R.id.im_contact_discussion_group));
		GroupInfoActivity info = info(next(main, DiscussionGroupListActivity.class), "周会小组");
		GridView grid = info.findViewById(R.id.group_chat_gridview);
		// With two members, the add cell is at position 2 and a non-owner sees no remove cell.
		waitFor(() -> cell(grid, "1006") == 0 && cell(grid, "add") == 2);
		assertEquals(-1, cell(grid, "remove"));
		assertEquals(View.GONE, info.findViewById(R.id.base_transfer).getVisibility());
		click(info.findViewById(R.id.emptyRemark));
		// A member's tap on the notice starts no input screen.
		assertNull(shadowOf(info).getNextStartedActivity());
		click(info.findViewById(R.id.base_exit));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(info::isFinishing);
		assertFalse(server().imAs("1006", "/api/v1/chat_group/groupEmpList", "{\"id\":\"" + gid + "\"}").contains("\"1002\""));

		click(main.findViewById(R.id.im_contact_group));
		DiscussionGroupListActivity fixed = next(main, DiscussionGroupListActivity.class);
		// The fixed groups list loads first; its progress view hides when the reply has arrived.
		waitFor(() -> !fixed.findViewById(R.id.discussion_group_list_progress).isShown());
		click(fixed.findViewById(R.id.actionbar_right_btn));
		SearchGroupListActivity search = next(fixed, SearchGroupListActivity.class);
		ListView found = search.findViewById(R.id.im_discussion_group_listview);
		waitFor(() -> found.getAdapter() != null && row(found, "示例公司全员群") >= 0);
		((EditText) search.findViewById(R.id.im_contact_filter_edit)).setText("全员");
		// Filtering shows hits in a second list, not in the full list.
		ListView hits = search.findViewById(R.id.im_discussion_group_listview_result);
		assertEquals(1, hits.getAdapter().getCount());
		// The user is not a member of this group, so the apply button is shown.
		View apply = hits.getAdapter().getView(0, null, hits).findViewById(R.id.tv_apply);
		assertEquals(View.VISIBLE, apply.getVisibility());
		click(apply);
		toast("申请已提交");
		// The group's owner refuses through the server, and the refusal arrives as a push.
		server().imAs("1003", "/api/v1/chat_group/refuseApplyfixGroup", "{\"groupId\":\"502\",\"memberId\":\"1002\"}");
		waitFor(() -> notices(main).indexOf("群组申请被拒绝") == 0);

		server().imAs("1006", "/api/v1/friend/add", "{\"receiver\":\"1002\",\"name\":\"孙八\"}");
		waitFor(() -> notices(main).indexOf("孙八申请加您为好友") == 0);
		TextView unread = main.findViewById(R.id.tv_new_msg);
		// The invite, the rename, the refusal and the friend request make at least four unread
		// system messages.
		waitFor(() -> unread.isShown() && Integer.parseInt(unread.getText().toString()) >= 4);
		click(main.findViewById(R.id.im_contact_sys_msg));
		// Opening the system messages hides the count at once.
		assertEquals(View.GONE, unread.getVisibility());
		SysMsgActivity sys = next(main, SysMsgActivity.class);
		ListView sl = sys.findViewById(R.id.im_sys_msg_listview);
		View ask = sl.getAdapter().getView(0, null, sl);
		assertEquals("孙八申请加您为好友", ((TextView) ask.findViewById(R.id.sys_msg_content)).getText().toString());
		// Only the friend request has answer buttons; the refusal notice below it has none.
		assertEquals(View.GONE, sl.getAdapter().getView(1, null, sl).findViewById(R.id.sys_msg_btns).getVisibility());
		click(ask.findViewById(R.id.sys_msg_refuse));
		toast("已拒绝");
		click(sys.findViewById(R.id.actionbar_right_btn));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		// Clearing empties the list right after the dialog is confirmed, while the store is
		// emptied later.
		assertEquals(0, sl.getAdapter().getCount());
		waitFor(() -> notices(main).isEmpty());
	}

	/**
	 * The owner's side of a fixed group: a colleague's application to the owner's fixed group shows in the
	 * system messages with its answers; the owner agrees and the colleague joins; on the group's
	 * info screen the owner removes the members one by one and adds two again.
	 */
	@Test
	public void fixedGroupOwnerSeesAndAgreesToApplication() throws Exception {
		MainFragmentActivity main = loginFromStart("wangwu", "123456");
		// The owner's user topic must be subscribed before the application is sent.
		waitFor(() -> server().subscribed("u/1003"));
		server().imAs("1006", "/api/v1/chat_group/fixGroup_joinApply", "{\"groupId\":\"502\"}");
		waitFor(() -> notices(main).contains("孙八申请加入群组"));
		click(main.findViewById(R.id.main_im_bt));
		click(main.findViewById(R.id.im_contact_sys_msg));
		SysMsgActivity sys = next(main, SysMsgActivity.class);
		ListView sl = sys.findViewById(R.id.im_sys_msg_listview);
		// The list row is found at the notice's position in the stored messages, since both use
		// the same order.
		View apply = sl.getAdapter().getView(notices(main).indexOf("孙八申请加入群组"), null, sl);
		assertEquals("孙八申请加入群组", ((TextView) apply.findViewById(R.id.sys_msg_content)).getText().toString());
		assertEquals(View.VISIBLE, apply.findViewById(R.id.sys_msg_btns).getVisibility());
		click(apply.findViewById(R.id.sys_msg_agree));
		toast("已同意");
		// Agreeing adds the applicant to the group on the server.
		assertTrue(server().imAs("1003", "/api/v1/chat_group/groupEmpList", "{\"id\":\"502\"}").contains("\"1006\""));

		click(main.findViewById(R.id.im_contact_group));
		GroupInfoActivity info = info(next(main, DiscussionGroupListActivity.class), "示例公司全员群");
		GridView grid = info.findViewById(R.id.group_chat_gridview);
		waitFor(() -> cell(grid, "1006") >= 0 && cell(grid, "remove") >= 0);
		// Each round enters delete mode again, removes one member and waits for the title count to
		// drop from 3 to 2 and then to 1.
		for (String[] gone : new String[][] { { "1006", "(2)" }, { "1009", "(1)" } }) {
			grid.performItemClick(null, cell(grid, "remove"), 0);
			shadowOf(getMainLooper()).idle();
			grid.getChildAt(cell(grid, gone[0])).findViewById(R.id.group_chat_item_delete).performClick();
			waitFor(() -> cell(grid, gone[0]) < 0 && text(info, R.id.actionbar_title).endsWith(gone[1]));
		}
		grid.performItemClick(null, cell(grid, "add"), 0);
		AddressBookActivity add = next(info, AddressBookActivity.class);
		// Both colleagues are picked in the same address book before confirming.
		tap(add.findViewById(R.id.lv_user), "李四");
		tap(add.findViewById(R.id.lv_user), "客服小美");
		click(add.findViewById(R.id.create_group_confirm));
		result(info, add);
		waitFor(() -> cell(grid, "1002") >= 0 && cell(grid, "1009") >= 0);
		// As the owner, the test asks the server directly to remove member 1002 from the group
		// again.
		server().imAs("1003", "/api/v1/chat_group/managerPerson", "{\"id\":\"502\",\"tip\":\"FIXGROUP_REMOVE\",\"mems\":[{\"ln\":\"1002\"}]}");
	}
}
