/*
 * Drives the IDE's store dialogs through their buttons and fields on a display. start() writes a
 * raqsoftConfig of two mount stores rooted in temp folders, loads it into GV.config and runs
 * GMCloud.initCloud, which the dialogs then read. Dialogs are shown with invokeLater so the test
 * thread stays free, then found with window() and driven through helpers that act on the event
 * thread. The manager's stores, its default store and GV.config are static state shared with other
 * tests, so they are saved before the class runs and put back after it. Windows are disposed after
 * each test.
 */
package com.quatafen.ecloud.ide.dialog;

import static com.quatafen.ecloud.ide.IdeUi.closeMessage;
import static com.quatafen.ecloud.ide.IdeUi.edt;
import static com.quatafen.ecloud.ide.IdeUi.field;
import static com.quatafen.ecloud.ide.IdeUi.find;
import static com.quatafen.ecloud.ide.IdeUi.gone;
import static com.quatafen.ecloud.ide.IdeUi.press;
import static com.quatafen.ecloud.ide.IdeUi.run;
import static com.quatafen.ecloud.ide.IdeUi.shot;
import static com.quatafen.ecloud.ide.IdeUi.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quatafen.app.config.ConfigUtil;
import com.quatafen.app.config.RaqsoftConfig;
import com.quatafen.app.config.RemoteStoreConfig;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.ide.GCCloud;
import com.quatafen.ecloud.ide.GMCloud;
import com.quatafen.ecloud.ide.IdeUi;
import com.quatafen.ecloud.ide.base.ListStore;
import com.quatafen.ecloud.ide.base.PanelSelectStoreFile;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JComboBoxEx;

/**
 * The store dialogs as the IDE opens them (GMCloud.initCloud over its raqsoftConfig.xml, then
 * GMCloud.dialogStoreConfig), used through their buttons and fields on a display (Xvfb).
 */
public class DialogStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Snapshot of the manager's stores, taken before any test runs and put back in restore.
	 */
	private static List<RemoteStore> before;
	private static RemoteStore beforeDefault;
	private static RaqsoftConfig beforeConfig;

	@BeforeClass
	public static void keep() {
		RemoteStoreManager m = RemoteStoreManager.instance();
		// Copied because restore clears the manager's own list before adding these back; without
		// the copy, clearing would also empty the snapshot.
		before = new ArrayList<RemoteStore>(m.getAll());
		beforeDefault = m.getDefault();
		beforeConfig = GV.config;
		IdeUi.needDisplay();
	}

	@AfterClass
	public static void restore() {
		RemoteStoreManager m = RemoteStoreManager.instance();
		m.getAll().clear();
		m.getAll().addAll(before);
		m.setDefault(beforeDefault);
		GV.config = beforeConfig;
	}

	@After
	public void closeWindows() throws Exception {
		IdeUi.disposeAll();
	}

	/** The IDE's start over a raqsoftConfig.xml of two mount stores on temp folders, disk the default. */
	private void start() throws Exception {
		// Lays out a.splx two levels down, b.txt in data and top.txt at the root, each holding its
		// own path; the browse tests expect this tree.
		File disk = tmp.newFolder("disk");
		new File(disk, "data/sub").mkdirs();
		for (String f : new String[] { "data/sub/a.splx", "data/b.txt", "top.txt" })
			Files.writeString(new File(disk, f).toPath(), f);
		// default="disk" makes disk the store that the dialogs and the directory browser start
		// from.
		String xml = "<raqsoftConfig><remoteStores default=\"disk\">" + store("disk", disk)
				+ store("disk2", tmp.newFolder("disk2")) + "</remoteStores></raqsoftConfig>";
		GV.config = ConfigUtil.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false);
		GMCloud.initCloud();
	}

	private String store(String name, File root) throws Exception {
		// One mount store with a cache folder of its own and a JSON option naming its root folder.
		return "<remoteStore name=\"" + name + "\" type=\"mount\" cachePath=\"" + tmp.newFolder(name + "-cache")
				+ "\"><option>{\"rootPath\":\"" + root + "\"}</option></remoteStore>";
	}

	private static DialogStore openStores() throws Exception {
		JFrame ide = edt(JFrame::new);
		// invokeLater lets this return while the dialog is shown; window() then waits for it to
		// appear.
		SwingUtilities.invokeLater(() -> GMCloud.dialogStoreConfig(ide, null));
		return window(DialogStore.class);
	}

	/** The list as StoreRenderer draws it: the names, a connected store's in bold (*). */
	private static String shown(ListStore list) throws Exception {
		return edt(() -> {
			List<String> s = new ArrayList<String>();
			for (int i = 0; i < list.getModel().getSize(); i++) {
				// Each row is rendered as unselected and unfocused, so bold can only come from the
				// store's connected state.
				JLabel c = (JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false);
				s.add(c.getText() + (c.getFont().isBold() ? "*" : ""));
			}
			return s.toString();
		});
	}

	/**
	 * Collects text components depth first in child order without looking inside one, so values
	 * line up with the order the fields were filled in.
	 */
	private static List<JTextComponent> texts(Component c, List<JTextComponent> to) {
		if (c instanceof JTextComponent)
			to.add((JTextComponent) c);
		else if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				texts(k, to);
		return to;
	}

	private static String values(DialogStoreOption o) {
		List<String> s = new ArrayList<String>();
		for (JTextComponent t : texts(o.getActivePanel(), new ArrayList<JTextComponent>()))
			s.add(t.getText());
		return s.toString();
	}

	@Test
	public void stores() throws Exception {
		start();
		DialogStore ds = openStores();
		ListStore list = find(ds, ListStore.class, null);
		assertEquals("[disk, disk2]", shown(list));
		assertEquals("disk", edt(() -> find(ds, JComboBoxEx.class, null).getSelectedItem())); // the default store
		run(() -> {
			list.setSelectedIndex(1);
			find(ds, JComboBoxEx.class, null).setSelectedItem("disk2"); // the default store, saved on close
		});
		// Connects the selected disk2, which then shows bold in the list.
		press(ds, "Connect(O)");
		assertEquals("[disk, disk2*]", shown(list));
		shot(ds, "DialogStore");
		press(ds, "Disconnect(K)");
		assertEquals("[disk, disk2]", shown(list));

		// New: a store of each type, through its provider's panel
		String[] types = GCCloud.STORE_TYPES;
		List<String> entered = new ArrayList<String>();
		for (String type : types) {
			press(ds, "New(N)");
			DialogStoreOption o = window(DialogStoreOption.class);
			entered.add(edt(() -> {
				// Picks the provider through GMCloud.getStoreIndex, then fills each text field
				// with the type and its position, e.g. "S30" for S3's first field. The returned
				// values are kept for the Edit step.
				find(o, JComboBoxEx.class, null).setSelectedIndex(GMCloud.getStoreIndex(type));
				assertTrue(o.getActivePanel().isShowing());
				List<JTextComponent> fields = texts(o.getActivePanel(), new ArrayList<JTextComponent>());
				for (int i = 0; i < fields.size(); i++)
					fields.get(i).setText(type + i);
				return values(o);
			}));
			if (type.equals("S3"))
				shot(o, "DialogStoreOption");
			press(o, "OK");
			gone(o);
		}
		List<RemoteStore> all = RemoteStoreManager.instance().getAll();
		// The two configured stores plus one per type, appended in type order and named Store1,
		// Store2 and so on.
		assertEquals(2 + types.length, all.size());
		for (int i = 0; i < types.length; i++) {
			RemoteStoreConfig rsc = all.get(2 + i).getRemoteStoreConfig();
			assertEquals("Store" + (i + 1), rsc.getName());
			assertEquals(types[i], rsc.getType());
			// The saved option must contain the first field's value as a quoted JSON string.
			assertTrue(rsc.getOption(), rsc.getOption().contains("\"" + types[i] + "0\""));
		}

		// Edit: each new store's panel shows what was entered; the last one is renamed
		for (int i = 0; i < types.length; i++) {
			int row = 2 + i;
			run(() -> list.setSelectedIndex(row));
			press(ds, "Edit(E)");
			DialogStoreOption o = window(DialogStoreOption.class);
			// Reopening must show the same name, type and field values that were entered.
			assertEquals("Store" + (i + 1) + " " + types[i] + " " + entered.get(i), edt(() -> field(o, "Name",
					JTextField.class).getText() + " " + find(o, JComboBoxEx.class, null).x_getSelectedItem() + " " + values(o)));
			// Every store but the last is cancelled, so only the last one is renamed.
			if (i < types.length - 1) {
				press(o, "Cancel");
			} else {
				run(() -> field(o, "Name", JTextField.class).setText("renamed"));
				press(o, "OK");
			}
			gone(o);
		}
		assertEquals("renamed", all.get(all.size() - 1).getName());

		// Delete disk, after the question
		run(() -> list.setSelectedIndex(0));
		press(ds, "Delete(D)");
		// The confirmation's text is checked and the message is closed; disk is then gone from the
		// list.
		assertEquals("Delete store disk?", closeMessage());
		// The names run from Store1 to Store7 and end with the renamed last store, one for each of
		// the eight types that this list implies.
		assertEquals("[disk2, Store1, Store2, Store3, Store4, Store5, Store6, Store7, renamed]", shown(list));

		press(ds, "Close(C)");
		gone(ds);
		// Closing saves the default chosen in the combo box to both the manager and GV.config.
		assertEquals("disk2", RemoteStoreManager.instance().getDefault().getName());
		assertEquals("disk2", GV.config.getDefaultRemoteStore());
		List<String> saved = new ArrayList<String>();
		for (RemoteStoreConfig rsc : GV.config.getRemoteStoreList())
			saved.add(rsc.getName());
		// The saved store list must follow the list's order; no store is connected now, so no name
		// carries a *.
		assertEquals(shown(list), saved.toString());
	}

	@Test
	public void browseMountStore() throws Exception {
		start(); // disk, the default store, is browsed
		// The true argument opens the directory mode; the selection is set before showing, so the
		// tree opens only the path down to data/sub.
		DialogSelectStoreDirectory dirs = edt(() -> new DialogSelectStoreDirectory("Directory", true, null));
		SwingUtilities.invokeLater(() -> {
			dirs.setSelectedDir("data/sub");
			dirs.setVisible(true);
		});
		window(DialogSelectStoreDirectory.class);
		JTree tree = find(dirs, JTree.class, null);
		assertEquals("[Store, data, sub]", edt(() -> rows(tree)));
		assertEquals("data/sub", edt(dirs::getSelectedDir));
		shot(dirs, "DialogSelectStoreDirectory");
		press(dirs, "OK");
		gone(dirs);
		assertEquals(JOptionPane.OK_OPTION, dirs.getOption());

		// files: expand the folders, tick data's check box
		DialogSelectStoreDirectory files = edt(() -> new DialogSelectStoreDirectory("Files", false, null));
		SwingUtilities.invokeLater(() -> files.setVisible(true));
		window(DialogSelectStoreDirectory.class);
		JTree ft = find(files, JTree.class, null);
		run(() -> {
			for (int i = 0; i < ft.getRowCount(); i++)
				ft.expandRow(i);
			Rectangle r = ft.getRowBounds(1); // data, at level 1: its box lies at x 20 to 42
			// Presses at x 30, inside data's check box, halfway down its row.
			ft.dispatchEvent(new MouseEvent(ft, MouseEvent.MOUSE_PRESSED, 0, 0, 30, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals("[Store, data, sub, a.splx, b.txt, top.txt]", edt(() -> rows(ft)));
		shot(files, "DialogSelectStoreDirectory-files");
		// Ticking data selects every file beneath it, including a.splx in sub, but not top.txt at
		// the root.
		assertEquals("[data/sub/a.splx, data/b.txt]", edt(() -> find(files, PanelSelectStoreFile.class, null).getSelectedFiles()).toString());
	}

	@Test
	public void selectFilesOfUnopenedFolder() throws Exception {
		start();
		DialogSelectStoreDirectory files = edt(() -> new DialogSelectStoreDirectory("Files", false, null));
		SwingUtilities.invokeLater(() -> files.setVisible(true));
		window(DialogSelectStoreDirectory.class);
		PanelSelectStoreFile panel = find(files, PanelSelectStoreFile.class, null);
		assertEquals("", edt(panel::getSelectedDir)); // the root, selected from the start
		JTree ft = find(files, JTree.class, null);
		run(() -> { // tick data, its folders not opened
			Rectangle r = ft.getRowBounds(1);
			ft.dispatchEvent(new MouseEvent(ft, MouseEvent.MOUSE_PRESSED, 0, 0, 30, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
		});
		// The files are found even though data's folders were never expanded, so ticking a folder
		// loads its contents itself.
		assertEquals("[data/sub/a.splx, data/b.txt]", edt(panel::getSelectedFiles).toString());
	}

	/**
	 * Only visible rows are listed; children of a collapsed folder do not appear.
	 */
	private static String rows(JTree tree) {
		List<String> s = new ArrayList<String>();
		for (int i = 0; i < tree.getRowCount(); i++)
			s.add(tree.getPathForRow(i).getLastPathComponent().toString());
		return s.toString();
	}

	@Test
	public void optionRefusals() throws Exception {
		start();
		DialogStore ds = openStores();
		press(ds, "New(N)");
		DialogStoreOption o = window(DialogStoreOption.class);
		run(() -> find(o, JComboBoxEx.class, null).setSelectedIndex(GMCloud.getStoreIndex("mount")));
		String[][] cases = { // path, name, minimum free space: the refusal
				{ "", "Store1", "", "The path cannot be empty." }, { "/tmp", "", "", "The name cannot be empty." },
				{ "/tmp", "disk", "", "The name disk already exists." },
				{ "/tmp", "new", "x", "Invalid minimum free space: x" } };
		// The dialog stays open after each refusal, so every case reuses the same fields.
		for (String[] c : cases) {
			run(() -> {
				field(o.getActivePanel(), "Path", JTextField.class).setText(c[0]);
				field(o, "Name", JTextField.class).setText(c[1]);
				field(o, "Minimum free space", JTextField.class).setText(c[2]);
			});
			press(o, "OK");
			assertEquals(c[3], closeMessage());
			// A refusal must not close the dialog.
			assertTrue(o.isShowing());
		}
		press(o, "Cancel");
		gone(o);
		// Cancel adds no store, so the list still holds only the two configured ones.
		assertEquals("[disk, disk2]", shown(find(ds, ListStore.class, null)));
	}
}
