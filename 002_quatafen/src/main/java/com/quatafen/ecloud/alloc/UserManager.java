/*
 * Keeps every user in memory in one shared instance, loaded by read() from the file that
 * setUserFileName names, and rewrites that whole file after each successful reg or modify. Lookups
 * scan the list in order. The instance methods and newUserId all lock the same singleton, so each
 * sees a consistent list. An id from newUserId is not reserved, though: reg still rejects it if
 * another user took it first.
 */
package com.quatafen.ecloud.alloc;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.resources.EcloudMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户管理，用户保存在集文件(cloudUsers.btx)中，每次修改后整体写回
 */
public class UserManager {
	private static UserManager instance;
	/**
	 * Static and shared; it must be set before read() or save(), which both open a FileObject on
	 * it.
	 */
	private static String userFileName; // 用户文件的绝对路径

	/**
	 * Its field order is the column order written by save(); read() looks fields up by name
	 * instead.
	 */
	private DataStruct dataStruct; // 用户文件的格式定义
	private List<User> users = new ArrayList<User>();

	private UserManager() {
		dataStruct = new DataStruct(new String[] { "id", "name", "email", "pwd", "xpwd", "splDateFormat",
				"canceled" });
	}

	public static synchronized UserManager getInstance() {
		if (instance == null) {
			instance = new UserManager();
		}
		return instance;
	}

	public static void setUserFileName(String fileName) {
		userFileName = fileName;
	}

	/**
	 * 新用户的id：已有最大id加1，没有用户时为0(管理员)
	 */
	public static int newUserId() {
		UserManager um = getInstance();
		synchronized (um) {
			// Starting at -1 makes an empty list yield 0; ids 0, 3 and 5 yield 6, so gaps are
			// never reused.
			int id = -1;
			for (int i = 0; i < um.users.size(); i++) {
				User u = um.users.get(i);
				if (u.getId() > id) {
					id = u.getId();
				}
			}
			return id + 1;
		}
	}

	/**
	 * 从用户文件读入全部用户
	 */
	public synchronized void read() throws Exception {
		FileObject fo = new FileObject(userFileName);
		// A null result is treated as a file with no users.
		Sequence seq = (Sequence) fo.importSeries("b");
		List<User> list = new ArrayList<User>();
		if (seq != null) {
			// Sequence positions here run from 1 to length.
			for (int i = 1; i <= seq.length(); i++) {
				BaseRecord r = (BaseRecord) seq.get(i);
				User u = new User();
				// Read through Number, so any numeric type stored in the file gives an int id.
				u.setId(((Number) r.getFieldValue("id")).intValue());
				u.setName((String) r.getFieldValue("name"));
				u.setEmail((String) r.getFieldValue("email"));
				u.setPwd((String) r.getFieldValue("pwd"));
				u.setXpwd((String) r.getFieldValue("xpwd"));
				u.setSplDateFormat((String) r.getFieldValue("splDateFormat"));
				u.setCanceled(Boolean.TRUE.equals(r.getFieldValue("canceled")));
				list.add(u);
			}
		}
		// The live list is replaced only after every record is converted, so a failure part way
		// keeps the old users.
		users = list;
	}

	/**
	 * Runs with the lock already held by reg or modify; it rebuilds a table of all users and
	 * overwrites the file rather than appending.
	 */
	private void save() {
		Table t = new Table(dataStruct);
		for (int i = 0; i < users.size(); i++) {
			User u = users.get(i);
			BaseRecord r = t.newLast();
			r.setNormalFieldValue(r.getFieldIndex("id"), new Integer(u.getId()));
			r.setNormalFieldValue(r.getFieldIndex("name"), u.getName());
			r.setNormalFieldValue(r.getFieldIndex("email"), u.getEmail());
			r.setNormalFieldValue(r.getFieldIndex("pwd"), u.getPwd());
			r.setNormalFieldValue(r.getFieldIndex("xpwd"), u.getXpwd());
			r.setNormalFieldValue(r.getFieldIndex("splDateFormat"), u.getSplDateFormat());
			r.setNormalFieldValue(r.getFieldIndex("canceled"), Boolean.valueOf(u.isCanceled()));
		}
		FileObject fo = new FileObject(userFileName);
		fo.exportSeries(t, "b", null);
	}

	public synchronized int getUserCount() {
		return users.size();
	}

	public synchronized User getUser(int id) {
		for (int i = 0; i < users.size(); i++) {
			User u = users.get(i);
			if (u.getId() == id) {
				return u;
			}
		}
		return null;
	}

	public synchronized User getUserByName(String name) {
		if (name == null) {
			return null;
		}
		for (int i = 0; i < users.size(); i++) {
			User u = users.get(i);
			if (name.equals(u.getName())) {
				return u;
			}
		}
		return null;
	}

	/**
	 * 注册用户，id或用户名已被使用时报错
	 */
	public synchronized void reg(User u) throws Exception {
		// Both checks run before the add, so a duplicate id or an exact, case-sensitive name match
		// leaves the list and file unchanged.
		if (getUser(u.getId()) != null) {
			throw new Exception(EcloudMessage.get().getMessage("user.idUsed", u.getId()));
		}
		if (getUserByName(u.getName()) != null) {
			throw new Exception(EcloudMessage.get().getMessage("user.nameUsed", u.getName()));
		}
		users.add(u);
		save();
	}

	/**
	 * 修改用户参数后写回，改名时新用户名不能已被别的用户使用
	 */
	public synchronized void modify(User u) throws Exception {
		for (int i = 0; i < users.size(); i++) {
			User other = users.get(i);
			// Stored users with a null name are skipped, and the user with the same id may keep
			// its own name.
			if (other.getId() != u.getId() && other.getName() != null && other.getName().equals(u.getName())) {
				throw new Exception(EcloudMessage.get().getMessage("user.nameUsed", u.getName()));
			}
		}
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).getId() == u.getId()) {
				// The stored object is replaced by the one passed in; an id not found throws only
				// after the name check has passed.
				users.set(i, u);
				save();
				return;
			}
		}
		throw new Exception(EcloudMessage.get().getMessage("user.notExist", u.getId()));
	}
}
