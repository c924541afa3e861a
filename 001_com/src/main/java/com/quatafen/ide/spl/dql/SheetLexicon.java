/*
 * Edits a lexicon configuration (a LexiconConfig) inside an internal frame with three tabs: a
 * data-structure tab for measure schemas and per-table field views, a word tab where a folder tree
 * drives a card panel of per-category word editors, and a flat word list. Editor panels keep edits
 * to themselves until the user navigates away; isValidInput then validates the panel of the last
 * active tab and writes its lists back into lexiconConfig, so every tree selection, tab change,
 * command and save runs that check first. Each panel's dataChanged hook calls setDataChanged,
 * which drives the save command's enabled state and the prompt on close. Menu and toolbar commands
 * arrive through executeCmd: they save locally or to a cloud server, add, delete or reorder table
 * configs, edit rows in the active panel, import from metadata files, merge other lexicon files,
 * or open a search test.
 */
package com.quatafen.ide.spl.dql;

import com.ralbetix.dql.jdbc.DQLUtil;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.Dictionary;
import com.quatafen.dm.query.metadata.ErrorData;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableList;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.dm.query.search.AggrWord;
import com.quatafen.dm.query.search.ConjWord;
import com.quatafen.dm.query.search.ConstWord;
import com.quatafen.dm.query.search.DimConfig;
import com.quatafen.dm.query.search.DimWord;
import com.quatafen.dm.query.search.FieldCluster;
import com.quatafen.dm.query.search.FieldView;
import com.quatafen.dm.query.search.FieldViewConfig;
import com.quatafen.dm.query.search.FieldWord;
import com.quatafen.dm.query.search.LexiconConfig;
import com.quatafen.dm.query.search.MacroWord;
import com.quatafen.dm.query.search.MeasureSchema;
import com.quatafen.dm.query.search.MeasureSchemaConfig;
import com.quatafen.dm.query.search.MeasureWord;
import com.quatafen.dm.query.search.RelationWord;
import com.quatafen.dm.query.search.SortWord;
import com.quatafen.dm.query.search.TableWord;
import com.quatafen.dm.query.search.UselessWord;
import com.quatafen.dm.query.search.VerbWord;
import com.quatafen.dm.query.search.Word;
import com.quatafen.dm.query.utils.IOUtil;
import com.quatafen.dm.query.utils.JsonUtils;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.dql.base.DataStructTree;
import com.quatafen.ide.spl.dql.base.DqlTreeNode;
import com.quatafen.ide.spl.dql.base.FileTree;
import com.quatafen.ide.spl.dql.base.IPanelDql;
import com.quatafen.ide.spl.dql.base.ListView;
import com.quatafen.ide.spl.dql.base.PanelAggrWord;
import com.quatafen.ide.spl.dql.base.PanelConjWord;
import com.quatafen.ide.spl.dql.base.PanelDimWord;
import com.quatafen.ide.spl.dql.base.PanelFieldViewConfig;
import com.quatafen.ide.spl.dql.base.PanelFieldWord;
import com.quatafen.ide.spl.dql.base.PanelMacroWord;
import com.quatafen.ide.spl.dql.base.PanelMeasureSchema;
import com.quatafen.ide.spl.dql.base.PanelRelationWord;
import com.quatafen.ide.spl.dql.base.PanelSortWord;
import com.quatafen.ide.spl.dql.base.PanelTableWord;
import com.quatafen.ide.spl.dql.base.PanelUselessWord;
import com.quatafen.ide.spl.dql.base.PanelVerbWord;
import com.quatafen.ide.spl.dql.base.PanelWordList;
import com.quatafen.ide.spl.dql.base.WordTree;
import com.quatafen.ide.spl.dql.dialog.DialogLoadLexicon;
import com.quatafen.ide.spl.dql.dialog.DialogMergeOption;
import com.quatafen.ide.spl.dql.dialog.DialogSearchTest;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import lombok.SneakyThrows;

/**
 * Uses filePath and type from ISheetDql; the code treats type 1 as a cloud path of the form
 * "server:file" and type 0 as a local file, for which save-as is enabled.
 */
public class SheetLexicon extends ISheetDql{
	/**
	 * serial
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The message bundle gives the title used for the list cards and the third tab.
	 */
	private MessageManager messages = IdeDqlMessage.get();
	/**
	 * The same string is the card name of the list view in both card panels and the title of the
	 * word list tab, so showing this card key selects a list view.
	 */
	private final String listTitle = messages.getMessage("sheet.list");
    // 主窗口宽度
	public static final int SCREEN_WIDTH = GVDql.appFrame.getWidth();
    public static final int SCREEN_HEIGHT = GVDql.appFrame.getHeight();

	/**
	 * 当前的词库配置
	 */
	private LexiconConfig lexiconConfig;
	/**
	 * 数据是否修改，是否需要重新检查与保存
	 */
	private boolean dataModified = false;

	/**
	 * 当前选中的词节点
	 */
	private DqlTreeNode selectedWordNode = null;

	/**
	 * 当前选中的数据结构节点
	 */
	private DqlTreeNode selectedDataStructNode = null;

	/**
	 * Data-structure tab: the structure tree on the left, dataStructCardPanel on the right.
	 */
	private JSplitPane dataStructSplit = new JSplitPane();
	/**
	 * 词树与右边JPanle之间的分隔条
	 */
	private JSplitPane wordSplit = new JSplitPane();
	/**
	 * Panel edits reach lexiconConfig only when validateDataStructNode commits them; dataChanged
	 * only marks the sheet as modified.
	 */
	private PanelFieldViewConfig fieldViewConfigPanel = new PanelFieldViewConfig() {
		@Override
		public void dataChanged(){
			setDataChanged(true);
		}
	};
	/**
	 * Tree of the data-structure tab: the root has the measure schema node at child 0 and the
	 * table config folder at child 1, whose children are type 4 nodes holding one FieldViewConfig
	 * each.
	 */
	private DataStructTree dataStructTree = new DataStructTree(){
		@Override
		public void dataChanged(){
			setDataChanged(true);
		}
		public void selectNode(DqlTreeNode node, TreePath path) {
			// If the panel still showing the previous node fails validation, the new node is not
			// shown; validateDataStructNode has already reselected the node that is still being
			// edited.
			if(!isValidInput()) return;
			showDataStructNode(node, true);
		}
		public void resetNode(DqlTreeNode node) {
		}
		public void selectView(String id,byte type) {
		}
		// A new PopupLexicon is built for every request, so the menu always reflects the node it
		// was opened on.
		public JPopupMenu getPopupMenu(DqlTreeNode node) {
			PopupLexicon pop = new PopupLexicon();
			return pop.getPopupMenu(node);
		}
	};

	/**
	 * Folder tree of the word tab: the root's children are folders whose names match the GCDql
	 * word titles and the card names in wordCardPanel.
	 */
	private WordTree wordTree = new WordTree() {
		@Override
		public void dataChanged(){
			setDataChanged(true);
		}
		public void selectNode(DqlTreeNode node, TreePath path) {
			// Always true, so a click in the tree records the node as selectedWordNode and
			// highlights its path.
			boolean refreshNode = true;
			if(!isValidInput()) return;
			showWordNode(node, refreshNode);
		}
		public void resetNode(DqlTreeNode node) {
		}
		public JPopupMenu getPopupMenu(DqlTreeNode node) {
			PopupLexicon pop = new PopupLexicon();
			return pop.getPopupMenu(node);
		}
		public void selectView(String id,byte type) {
		}
	};
	/**
	 * Tab of all words; jumping from a listed word opens its editor on the tab that holds it.
	 */
	private PanelWordList wordListPanel = new PanelWordList() {
		@Override
		public void switch2Word(Word word) {
			// The tab is changed with the listener muted, so this jump neither validates nor
			// commits the tab being left; lastTabIndex is then set to the new tab so that later
			// validation commits the panel edited there. Measure words are
			// edited on the data structure tab (index 0); all other words are on the word editing
			// tab (index 1).
			tabSwitching = true;
			if (word instanceof MeasureWord) {
				tabbedPane.setSelectedIndex(0);
			} else {
				tabbedPane.setSelectedIndex(1);
			}
			tabSwitching = false;
			lastTabIndex = tabbedPane.getSelectedIndex();

			// The folder is selected first so showWordNode fills the panel with that folder's
			// list; selectWord can then find the word in it. DimWord and ConstWord are both edited
			// in the dimension panel.
			if (word instanceof TableWord) {
				selectWordFolder(GCDql.TITLE_TABLE_WORD);
				tableWordPanel.selectWord(word);
			} else if (word instanceof FieldWord) {
				selectWordFolder(GCDql.TITLE_FIELD_WORD);
				fieldWordPanel.selectWord(word);
			} else if (word instanceof DimWord
					|| word instanceof ConstWord) {
				selectWordFolder(GCDql.TITLE_DIM_WORD);
				dimWordPanel.selectWord(word);
			} else if (word instanceof AggrWord) {
				selectWordFolder(GCDql.TITLE_AGGR_WORD);
				aggrWordPanel.selectWord(word);
			} else if (word instanceof RelationWord) {
				selectWordFolder(GCDql.TITLE_RELATION_WORD);
				relationWordPanel.selectWord(word);
			} else if (word instanceof VerbWord) {
				selectWordFolder(GCDql.TITLE_VERB_WORD);
				verbWordPanel.selectWord(word);
			} else if (word instanceof UselessWord) {
				selectWordFolder(GCDql.TITLE_USELESS_WORD);
				uselessWordPanel.selectWord(word);
			} else if (word instanceof MacroWord) {
				selectWordFolder(GCDql.TITLE_MACRO_WORD);
				macroWordPanel.selectWord(word);
			} else if (word instanceof ConjWord) {
				selectWordFolder(GCDql.TITLE_CONJ_WORD);
				conjWordPanel.selectWord(word);
			} else if (word instanceof SortWord) {
				selectWordFolder(GCDql.TITLE_SORT_WORD);
				sortWordPanel.selectWord(word);
			} else if (word instanceof MeasureWord) {
				selectMeasureSchemaNode();
				measureSchemaPanel.selectWord(word);
			} else {
				// For any other word type the tab has already been switched, but no node or row is
				// selected.
				return;
			}
		}
	};

	/**
	 * Items come from getListData: FieldViewConfig objects under the table folder, or the two
	 * fixed titles under the structure root.
	 */
	private ListView dataStructListView = new ListView() {
		public void select(Object o) {
			if (o instanceof FieldViewConfig){
				// findTableNode returns null for an unknown name, and showDataStructNode then
				// returns after resetting the menus.
				DqlTreeNode node = findTableNode(((FieldViewConfig)o).getTableName());
				showDataStructNode(node, true);
			}else{
				DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree.getModel();
				DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
				DqlTreeNode node;
				// These indexes follow the order of the children of the structure root, which is
				// the same order getListData uses for the structure root's list.
				if (GCDql.TITLE_MEASURE_SCHEMA_CONFIG.equals(o)) {
					node = (DqlTreeNode) root.getChildAt(0);
				} else if (GCDql.TITLE_TABLE_CONFIG.equals(o)) {
					node = (DqlTreeNode) root.getChildAt(1);
				} else {
					return;
				}
				showDataStructNode(node, true);
			}
		}
	};

	/**
	 * Items are the folder titles from GCDql.ALL_WORD_TITLES; findWordFolder matches them against
	 * each folder node's user object.
	 */
	private ListView wordListView = new ListView() {
		public void select(Object o) {
			DqlTreeNode node = findWordFolder((String) o);
			showWordNode(node, true);
		}
	};
	private PanelTableWord tableWordPanel = new PanelTableWord() {
		@Override
		public void dataChanged(){
			setDataChanged(true);
		}
	};
	private PanelFieldWord fieldWordPanel = new PanelFieldWord() {
		@Override
		public void dataChanged(){
			setDataChanged(true);
		}
	};
	private PanelDimWord dimWordPanel = new PanelDimWord() {
		@Override
		public void dataChanged(){
			setDataChanged(true);
		}
	};
	private PanelAggrWord aggrWordPanel = new PanelAggrWord() {
		@Override
		public void dataChanged(){
			setDataChanged(true);
		}
	};
	private PanelRelationWord relationWordPanel = new PanelRelationWord() {
		@Override
		public void dataChanged(){
			setDataChanged(true);
		}
	};
	private PanelConjWord conjWordPanel = new PanelConjWord() {
		@Override
		public void dataChanged(){
			setDataChanged(true);
		}
	};
	private PanelMeasureSchema measureSchemaPanel = new PanelMeasureSchema() {
		@Override
		public void dataChanged(){
			setDataChanged(true);
		}
	};
	private PanelVerbWord verbWordPanel = new PanelVerbWord() {
		@Override
		public void dataChanged(){
			setDataChanged(true);
		}
	};
	private PanelSortWord sortWordPanel = new PanelSortWord() {
		@Override
		public void dataChanged(){
			setDataChanged(true);
		}
	};
	private PanelMacroWord macroWordPanel = new PanelMacroWord() {
		@Override
		public void dataChanged(){
			setDataChanged(true);
		}
	};
	private PanelUselessWord uselessWordPanel = new PanelUselessWord() {
		@Override
		public void dataChanged(){
			setDataChanged(true);
		}
	};

	/**
	 * Cards are keyed by listTitle, TITLE_MEASURE_SCHEMA_CONFIG and TITLE_FIELD_VIEW_CONFIG;
	 * showDataStructNode picks one by node type.
	 */
	private CardLayout dataStructCardLayout = new CardLayout();
	private JPanel dataStructCardPanel = new JPanel(
			dataStructCardLayout);
	/**
	 * Cards are keyed by listTitle and one GCDql word title per panel; showWordNode shows the card
	 * named after the selected folder.
	 */
	private CardLayout wordCardLayout = new CardLayout();
	private JPanel wordCardPanel = new JPanel(wordCardLayout);
	private JTabbedPane tabbedPane = new JTabbedPane();
	
	/**
	 * These indexes must match the order in which initComponents adds the three tabs.
	 */
	private final byte TAB_DATA_STRUCT = 0;
	private final byte TAB_EDIT = 1;
	private final byte TAB_WORD_LIST = 2;
	/**
	 * Tab whose panel isValidInput validates; it changes only after a switch has passed
	 * validation, so a rejected switch returns here.
	 */
	private int lastTabIndex = 0;
	/**
	 * While true, the tab change listener ignores events, so switches made by code neither
	 * validate nor record the tab.
	 */
	private boolean tabSwitching = false;
	
	// 合并方式：0替换，2改名后新增，其他放弃
	private byte mergeType = 1;
	/**
	 * Once the merge dialog's "all" choice is set, confirmMergeOption stops asking and reuses
	 * mergeType for every later conflict in the same merge; merge resets it to false each time.
	 */
	private boolean mergeAll = false;
	/**
	 * Search text passed to the next search test dialog, so the previous query is shown again.
	 */
	private String searchText = null;
	/**
	 * Set by the search dialog's updateWords callback when the user accepts a change to the words;
	 * openSearchTest then redisplays the word panel.
	 */
	private boolean searchModified = false;
	private boolean updateExisting = true;//导入词库时，是否更新现有词库
	/**
	 * Passed to createLexiconConfig and offered again as the default in the next import dialog.
	 */
	private boolean deleteNotExist = true;
	/**
	 * When null, tableNames falls back to the table names in the field view configs and dimNames
	 * returns null.
	 */
	private transient LogicMetaData logicMetaData = null;
	private transient Dictionary dictionary = null;
	private transient Visibility visibility = null;
	/**
	 * Metadata file shared by the import dialog and the search test dialog, each of which may
	 * change it.
	 */
	private String lmdFilePath = null;
	/**
	 * 构建词库面板
	 * @param filePath
	 * @param lc
	 * @throws Exception
	 */
	public SheetLexicon(String filePath, LexiconConfig lc) throws Exception {
		// initComponents must run before refreshTrees, because refreshTrees shows the root nodes
		// in panels and card layouts that initComponents builds.
		super(filePath);
		this.filePath = filePath;
		lexiconConfig = lc;
	    setTitle(this.filePath);
		initComponents();
		refreshTrees();
		// 4013 is the save-as command (see executeCmd); it is enabled only for local files (type
		// 0).
		if(GVDql.appMenu != null)
			GVDql.appMenu.setEnable(new short[]{4013},type==0);
	}

	/**
	 * Builds the sheet from a stream; unlike the other constructor it leaves the save-as menu
	 * state alone.
	 */
	public SheetLexicon(String filePath,InputStream in) throws Exception {
		super(filePath);
		this.filePath = filePath;
		lexiconConfig = IOUtil.readLexiconConfig(in);
	    setTitle(this.filePath);
		initComponents();
		refreshTrees();
	}

	/**
	 * Refreshes the enabled commands for the current tab and node, then lets the dimension panel
	 * reset its own state.
	 */
	public void resetEnv() {
		refreshMenu();
		dimWordPanel.resetEnv();
		// 刷新界面表达式备选
	}

	/**
	 * 初始化界面组件
	 */
	private void initComponents() {
		// 词树与右边面板的分隔条
		wordSplit.setOneTouchExpandable(true);
		// Each divider starts at 20% of the main frame width; for a 1000-pixel frame, 200 pixels.
		wordSplit.setDividerSize(9);
		wordSplit.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		wordSplit.setDividerLocation( (int) (SCREEN_WIDTH * 0.2));

		dataStructSplit.setOneTouchExpandable(true);
		dataStructSplit.setDividerSize(9);
		dataStructSplit.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		dataStructSplit.setDividerLocation( (int) (SCREEN_WIDTH * 0.2));

		// Tab order sets the indexes that TAB_DATA_STRUCT, TAB_EDIT and TAB_WORD_LIST name.
		getContentPane().add(tabbedPane, BorderLayout.CENTER);

		tabbedPane.addTab(GCDql.TITLE_DATA_STRUCT, dataStructSplit);
		tabbedPane.addTab(messages.getMessage("sheetlexicon.edit"),
				wordSplit);
		tabbedPane.addTab(listTitle, wordListPanel);

		// Before any tab is shown, the panel of the tab being left (lastTabIndex) is validated and
		// committed; if that fails, the listener selects the old tab again, muted by tabSwitching
		// so it does not call itself.
		tabbedPane.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				if(tabSwitching) return;
				int index = tabbedPane.getSelectedIndex();
				switch(index){	
					case TAB_DATA_STRUCT:
						if(!isValidInput()) {
							tabSwitching = true;
							tabbedPane.setSelectedIndex(lastTabIndex);
							tabSwitching = false;
							return;
						}
						// False redisplays the remembered node without changing the tree selection
						// or selectedDataStructNode.
						showDataStructNode(selectedDataStructNode, false);
						break;
					case TAB_EDIT:
						if(!isValidInput()) {
							tabSwitching = true;
							tabbedPane.setSelectedIndex(lastTabIndex);
							tabSwitching = false;
							return;
						}
						showWordNode(selectedWordNode, false);
						break;
					case TAB_WORD_LIST:
						if(!isValidInput()) {
							tabSwitching = true;
							tabbedPane.setSelectedIndex(lastTabIndex);
							tabSwitching = false;
							return;
						}
						// Rebuilt from lexiconConfig after the previous tab's edits have been
						// committed, so the list shows them.
						wordListPanel.setWordList(lexiconConfig.getWordList());
						// The list tab has no table or row editor, so the table and row commands
						// are turned off (4113, add table, is left alone).
						setMenuEnabled(new short[]{4115, 4119, 4120, 4121, 4123, 4125, 4127},false);
						break;
					default:
				}
				lastTabIndex = index;
			}
		});
		wordSplit.add(new JScrollPane(wordTree), JSplitPane.LEFT);
		wordSplit.add(wordCardPanel, JSplitPane.RIGHT);
		// CardLayout shows the first card added, so each right-hand side starts on its list view.
		wordCardPanel.add(listTitle, new JScrollPane(wordListView));
		wordCardPanel.add(GCDql.TITLE_DIM_WORD, dimWordPanel);
		wordCardPanel.add(GCDql.TITLE_TABLE_WORD, tableWordPanel);
		wordCardPanel.add(GCDql.TITLE_FIELD_WORD, fieldWordPanel);
		wordCardPanel.add(GCDql.TITLE_AGGR_WORD, aggrWordPanel);
		wordCardPanel.add(GCDql.TITLE_RELATION_WORD,
				relationWordPanel);
		wordCardPanel.add(GCDql.TITLE_SORT_WORD, sortWordPanel);
		wordCardPanel.add(GCDql.TITLE_VERB_WORD, verbWordPanel);
		wordCardPanel.add(GCDql.TITLE_USELESS_WORD,
				uselessWordPanel);
		wordCardPanel.add(GCDql.TITLE_MACRO_WORD,
				macroWordPanel);
		wordCardPanel.add(GCDql.TITLE_CONJ_WORD,
				conjWordPanel);

		dataStructSplit.add(new JScrollPane(dataStructTree), JSplitPane.LEFT);
		dataStructSplit.add(dataStructCardPanel, JSplitPane.RIGHT);
		dataStructCardPanel.add(listTitle, new JScrollPane(dataStructListView));
		dataStructCardPanel.add(GCDql.TITLE_MEASURE_SCHEMA_CONFIG,
				measureSchemaPanel);
		dataStructCardPanel.add(GCDql.TITLE_FIELD_VIEW_CONFIG, fieldViewConfigPanel);
		// Because closing is set to do nothing, the frame closes only through this listener, which
		// hands the sheet to the application frame's closeSheet.
		this.addInternalFrameListener(new SheetFrameListener(this));
		this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		// Both trees build their nodes from the same config object that the panels write back
		// into.
		wordTree.setLexiconConfig(lexiconConfig);
		dataStructTree.setLexiconConfig(lexiconConfig);
	}

	@Override
	public String getSheetTitle() {
		// The file path doubles as the sheet title and as the key for the live and recent file
		// menus.
		return filePath;
	}
	
	/**
	 * Validation also commits the current panel into lexiconConfig, so the data written by save
	 * includes the latest edits.
	 */
	private boolean isValidForSave(){
		if(!isValidInput()) return false;

		return true;
	}
	@Override
	public boolean save() {
		if(!isValidForSave()) return false;
		// A new, unsaved lexicon or a path not ending in glxc goes to saveAs, which picks a file
		// name and then calls save again.
		if(!GMDql.isNewGrid(filePath, GCDql.NEW_LEXICON) 
				&& filePath.toLowerCase().endsWith("glxc")){
			if (type == 1) {// 保存到云端
				// For a cloud path the text before the first ':' is the server; for example
				// "srv:\dir\a.glxc" gives server "srv" and, after the next steps, file name
				// "dir/a.glxc".
				String serverName = filePath.substring(0, filePath.indexOf(':'));
				if (!StringUtils.isValidString(serverName)) {
					return false;
				}
				String fileName = filePath.substring(filePath.indexOf(':') + 1);
				// The regex "\\\\" matches one backslash, so every backslash becomes a forward
				// slash before the leading slash is stripped.
				fileName = fileName.replaceAll("\\\\", "/");
				if (fileName.startsWith("/")) {
					fileName = fileName.substring(1);
				}
				try {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// The JSON is built in memory so that the whole byte array can be passed
						// to the cloud client in one call.
						JsonUtils.writeJsonToStream(out, lexiconConfig.toJSONString());
						if (type == 1) {
							ICloudClientDql cloud = FileTree.getCloud(serverName);
							if (cloud == null) {
								return false;
							}
							cloud.save(fileName, out.toByteArray(), (byte) 1);
						} else {
							return false;
						}

					// The modified flag is cleared only after the upload call has returned without
					// an exception.
					setDataChanged(false);
					
					return true;
				} catch (Exception e) {
					// Returning false tells callers such as confirmSaveChanges that nothing was
					// saved, so the sheet stays open.
					GMDql.showException(GV.appFrame, e);
					return false;
				}
			} else {//本地文件
				try {
					File fi = new File(filePath);
					// A read-only file is reported and left untouched instead of being deleted or
					// renamed.
					if(fi.exists() && !fi.canWrite()){
						String msg = IdeDqlMessage.get().getMessage("public.readonly", fi.getName());
						JOptionPane.showMessageDialog(GVDql.appFrame, msg);
						return false;
					}
					// With backup on, any old .bak file is deleted and the current file is renamed
					// to .bak; the renamed file then no longer exists under filePath, so the
					// delete below is skipped.
					if(ConfigOptions.bAutoBackup){
						String saveFile = filePath + ".bak";
						File fb = new File(saveFile);
						fb.delete();
						fi.renameTo(fb);
					}
					// Without a backup the old file is deleted before writing, so the file is
					// rebuilt from scratch.
					if(fi.exists() && fi.isFile()){
						fi.delete();
					}
					IOUtil.writeLexiconConfig(filePath, lexiconConfig);

					GVDql.appMenu.refreshRecentFile(filePath);
					
					setDataChanged(false);
					
					return true;
				} catch (Exception ex) {
					GMDql.showException(GV.appFrame, ex);
					return false;
				}
			}
		}else{
			return saveAs();
		}
	}
	
	/**
	 * Turns off all table and row commands, then turns on those that fit the tab and node: on the
	 * structure tab add table (4113) is always on, a measure node (type 5) adds the row commands
	 * and a table node (type 4) adds both table and row commands; on the word tab any folder below
	 * the root turns on the row commands.
	 */
	public void refreshMenu(){
		setMenuEnabled(new short[]{4113, 4115, 4119, 4120, 4121, 4123, 4125, 4127},false);
		if(tabbedPane.getSelectedIndex() == TAB_DATA_STRUCT){
			setMenuEnabled(new short[]{4113},true);
			if(selectedDataStructNode != null){
				if(selectedDataStructNode.getType() == 5){
					setMenuEnabled(new short [] {4121, 4123, 4125, 4127},true);
				} else if(selectedDataStructNode.getType() == 4){
					setMenuEnabled(new short[]{4115, 4119, 4120, 4121, 4123, 4125, 4127},true);
				}
				wordSplit.setDividerLocation(wordSplit.getDividerLocation());
			}
		} else if(tabbedPane.getSelectedIndex() == TAB_EDIT){
			if(selectedWordNode != null){
				if(!selectedWordNode.isRoot()) 
					setMenuEnabled(new short [] {4121, 4123, 4125, 4127},true);
				wordSplit.setDividerLocation(wordSplit.getDividerLocation());
			}
		}
	}
	
	/**
	 * Works out a default name, asks for a target .glxc file, renames the sheet to it and then
	 * saves through save.
	 */
	public boolean saveAs() {
		File saveFile = null;
		// StringTokenizer splits on whitespace, so only the part of the path before its first
		// space is used for the default name.
		StringTokenizer st = new StringTokenizer(filePath);
		String defaultName = filePath;
		if(st.hasMoreTokens()){
			defaultName = st.nextToken();
		}
		// The default is the base name without extension: for "C:\d\lex.glxc" with '\' as
		// separator it is "lex"; without a separator or a dot it is empty.
		int slash = defaultName.lastIndexOf(File.separator);
		int dot = defaultName.lastIndexOf(".");
		if(slash > -1 && dot > -1){
			defaultName = defaultName.substring(slash+1, dot);
		} else {
			defaultName = "";
		}
		saveFile = GMDql.dialogSelectFile(GV.appFrame, "glxc", GVDql.lastDirectory
				, messages.getMessage("public.save"), defaultName
				);
		if (saveFile == null)
			return false;
		String sfile = saveFile.getAbsolutePath();
		GVDql.lastDirectory = saveFile.getParent();
		// Only the end "glxc" is checked, so a chosen name "a" becomes "a.glxc", while "a.glxc" is
		// kept as it is.
		if (!sfile.toLowerCase().endsWith("glxc")) {
			saveFile = new File(saveFile.getParent(), saveFile.getName() + ".glxc");
			sfile = saveFile.getAbsolutePath();
		}
		if (!GMDql.canSaveAsFile(sfile)) {
			return false;
		}
		
		// The sheet is renamed before saving so that save writes to the new path; the check in
		// save then sees a path ending in glxc.
		changeFileName(filePath, sfile);
		
		return save();
	}
	
	/**
	 * Moves the live menu entry from the old path to the new one, then updates the title, the tool
	 * window and the main window title.
	 */
	public void changeFileName(String oldFile, String newFile){
		GVDql.appMenu.removeLiveMenu(oldFile);
		GVDql.appMenu.addLiveMenu(newFile);

		filePath = newFile;
		setTitle(newFile);
		GVDql.toolWin.changeFileName(this,newFile);
		GVDql.getDQL().resetTitle();
	}

	/**
	 * 数据是否修改，是否需要重新检查与保存
	 * @param changed
	 */
	public void setDataChanged(boolean changed) {
		// 4011 is the save command (see executeCmd); its menu item and toolbar button follow this
		// flag.
		dataModified = changed;
		GVDql.appMenu.setEnable(new short[]{4011},dataModified);
		GVDql.appTool.setButtonEnabled((short) 4011, dataModified);
	}

	/**
	 * 生成一个不重复的表名
	 */
	
	private String newTableName(List<FieldViewConfig> list){
		// Appends the first positive number not yet used; if prefix1 and prefix2 are taken, the
		// result is prefix3.
		String prefix = GMDql.trimNameBlank(GCDql.TITLE_TABLE);
		int index = 1;
		while(tableNameExists(list,prefix + index)){
			index ++;
		}
		return prefix + index;
	}
	/**
	 * Compares names exactly, case included.
	 */
	private boolean tableNameExists(List<FieldViewConfig> list,String name){
		for(FieldViewConfig fvc : list){
			if(name.equals(fvc.getTableName())){
				return true;
			}
		}
		return false;
	}
	

	/**
	 * 选择度量模式
	 */
	private void selectMeasureSchemaNode() {
		// Relies on the measure schema node being child 0 of the structure root.
		DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree.getModel();
		DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
		DqlTreeNode node = (DqlTreeNode) root.getChildAt(0);
		showDataStructNode(node, true);
	}

	/**
	 * Matches a folder by its name; if no folder matches, nothing is selected or shown.
	 */
	private void selectWordFolder(String name) {
		DefaultTreeModel treeModel = (DefaultTreeModel) wordTree.getModel();
		DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
		int size = root.getChildCount();
		for (int i = 0; i < size; i++) {
			DqlTreeNode child = (DqlTreeNode) root.getChildAt(i);
			if (name.equals(child.getName())) {
				showWordNode(child, true);
				return;
			}
		}
	}

	/**
	 * 显示数据结构节点的内容
	 * 
	 * @param node
	 * @param selectPath
	 */
	private void showDataStructNode(DqlTreeNode node, boolean selectPath){
		// The table and row commands are reset before the null check, so even a null node leaves
		// only add table enabled.
		setMenuEnabled(new short[]{4115, 4119, 4120, 4121, 4123, 4125, 4127},false);
		setMenuEnabled(new short[]{4113},true);
		if (node == null)
			return;
		
		// Only a selecting call updates the tree and selectedDataStructNode; validation later
		// commits whichever node is remembered there.
		if(selectPath){
			TreeNode[] path = node.getPath();
			dataStructTree.setSelectionPath(new TreePath(path));
			selectedDataStructNode = node;
		}

		DqlTreeNode parentNode;
		// Node types used here: 0 folder, 4 table config, 5 measure schema; other types only reset
		// the divider.
		switch (node.getType()) {
			case 0:// 文件夹节点
				dataStructListView.setListData(getListData(node));
				dataStructCardLayout.show(dataStructCardPanel, listTitle);
				break;
			case 4:// 表节点
				parentNode = (DqlTreeNode) node.getParent();
				// The names of the other tables, leaving out this one, are passed to the panel
				// together with the measure word names.
				List<String> existTableNames = new ArrayList<String>();
				for (int i=0;i<parentNode.getChildCount();i++){
					DqlTreeNode subNode = (DqlTreeNode)parentNode.getChildAt(i);
					if(node != subNode){
						// Every child of the table folder is expected to hold a FieldViewConfig,
						// which addFieldViewConfig keeps true.
						FieldViewConfig fvc = (FieldViewConfig) subNode.getUserObject();
						existTableNames.add(fvc.getTableName());
					}
				}
				
				fieldViewConfigPanel.setFieldViewConfig((FieldViewConfig) node.getUserObject(),
						existTableNames,measureSchemaNames());
				dataStructCardLayout.show(dataStructCardPanel, GCDql.TITLE_FIELD_VIEW_CONFIG);
				setMenuEnabled(new short[]{4115, 4119, 4120, 4121, 4123, 4125, 4127},true);
				break;
			case 5:// 度量字段节点
				setMenuEnabled(new short [] {4121, 4123, 4125, 4127},true);
				// The panel is handed the whole list of measure schema configs, and
				// validateDataStructNode takes it back as a whole.
				measureSchemaPanel.setMeasureSchemaConfigList(lexiconConfig.getMeasureSchemaConfigList());
				dataStructCardLayout.show(dataStructCardPanel, GCDql.TITLE_MEASURE_SCHEMA_CONFIG);
				break;
			default:
		}
		
		dataStructSplit.setDividerLocation(dataStructSplit.getDividerLocation());
	}
	
	/**
	 * Collects the names of the measure words of all schema configs, in order, each word list
	 * first passed through LexiconConfig.splitWordList; configs or lists that are null are
	 * skipped.
	 */
	private Vector<String> measureSchemaNames(){
		Vector<String> names = new Vector<String>();
		List<MeasureSchemaConfig> configList = lexiconConfig.getMeasureSchemaConfigList();
		if(configList != null){
			for(MeasureSchemaConfig config : configList){
				List<MeasureWord> wordList = config.getMeasureWordList();
				if(wordList != null){
					wordList = (List<MeasureWord>) LexiconConfig.splitWordList(wordList);
					for(MeasureWord word : wordList){
						names.add(word.getName());
					}
				}
			}
		}
		return names;
	}

	/**
	 * 显示词节点的内容
	 * 
	 * @param node
	 * @param updatePath
	 */
	private void showWordNode(DqlTreeNode node, boolean updatePath) {
		// The word tab has no table commands, so all of them, add table included, are turned off
		// before the row commands may be turned on again.
		setMenuEnabled(new short[]{4113, 4115, 4119, 4120, 4121, 4123, 4125, 4127},false);
		if (node == null)
			return;
		
		if(updatePath){
			TreeNode[] path = node.getPath();
			wordTree.setSelectionPath(new TreePath(path));
			selectedWordNode = node;
		}
		String title;
		switch (node.getType()) {
			// Only folder nodes (type 0) show anything; the root shows the list of folder titles,
			// any other folder loads its word list into the matching panel.
			case 0:
				if(node.isRoot()){
					wordListView.setListData(getListData(node));
					wordCardLayout.show(wordCardPanel, listTitle);
				} else {
					// The folder name selects both which list is loaded and which card is shown,
					// so each folder name must equal a card name added in initComponents.
					title = node.getName();
					if (title.equals(GCDql.TITLE_TABLE_WORD)) {
						tableWordPanel.setTableWordList(lexiconConfig.getTableWordList(), tableNames());
					} else if (title.equals(GCDql.TITLE_FIELD_WORD)) {
						fieldWordPanel.setFieldWordList(lexiconConfig.getFieldWordList(), fieldIds());
					} else if (title.equals(GCDql.TITLE_DIM_WORD)) {
						// dimNames is null when no logic metadata has been loaded, so the
						// dimension panel may get null instead of a list of names.
						dimWordPanel.setDimConfigList(lexiconConfig.getDimConfigList(), dimNames());
					} else if (title.equals(GCDql.TITLE_AGGR_WORD)) {
						aggrWordPanel.setAggrWordList(lexiconConfig.getAggrWordList());
					} else if (title.equals(GCDql.TITLE_RELATION_WORD)) {
						relationWordPanel.setRelationWordList(lexiconConfig.getRelationWordList());
					} else if (title.equals(GCDql.TITLE_SORT_WORD)) {
						sortWordPanel.setSortWordList(lexiconConfig.getSortWordList(), fieldIds());
					} else if (title.equals(GCDql.TITLE_VERB_WORD)) {
						verbWordPanel.setVerbWordList(lexiconConfig.getVerbWordList(),fieldClusterIds());
					} else if (title.equals(GCDql.TITLE_USELESS_WORD)) {
						uselessWordPanel.setUselessWordList(lexiconConfig.getUselessWordList());
					} else if (title.equals(GCDql.TITLE_MACRO_WORD)) {
						macroWordPanel.setMacroWordList(lexiconConfig.getMacroWordList());
					} else if (title.equals(GCDql.TITLE_CONJ_WORD)) {
						conjWordPanel.setConjWordList(lexiconConfig.getConjWordList());
					}
					// Shown after the panel has been filled, so the card appears with current
					// data.
					wordCardLayout.show(wordCardPanel, title);
					setMenuEnabled(new short[]{4121, 4123, 4125, 4127},true);
				}
				break;
			default:
		}
		wordSplit.setDividerLocation(wordSplit.getDividerLocation());
	}
	
	/**
	 * Either the menu or the toolbar may be missing, and only a ToolBarLexicon knows these button
	 * ids.
	 */
	private void setMenuEnabled(short[] ids, boolean en){
		if(GVDql.appMenu != null)
			GVDql.appMenu.setEnable(ids, en);
		if(GVDql.appTool != null) {
			if(GVDql.appTool instanceof ToolBarLexicon)
				((ToolBarLexicon)GVDql.appTool).setButtonsEnabled(ids,en);
		}
	}

	/**
	 * Prefers the table list of the loaded logic metadata; without it, the table names already
	 * present in the field view configs are offered.
	 */
	private Vector<String> tableNames() {
		Vector<String> tableNames = new Vector<String>();
		if(logicMetaData != null){
			TableList tl = logicMetaData.getTableList();
			if(tl != null){
				for(Table t : tl){
					tableNames.add(t.getName());
				}
			}
		} else {
			List<FieldViewConfig> list = lexiconConfig.getFieldViewConfigList();
			if(list != null){
				for(FieldViewConfig fvc : list){
					tableNames.add(fvc.getTableName());
				}
			}
		}
		return tableNames;
	}

	/**
	 * Returns null, not an empty list, when no metadata is loaded, so callers can tell that the
	 * names are unknown.
	 */
	private Vector<String> dimNames() {
		if(logicMetaData == null) return null;
		Vector<String> names = new Vector<String>();
		if(logicMetaData != null){
			TableList tl = logicMetaData.getDimList();
			if(tl != null){
				for(Table t : tl){
					names.add(t.getName());
				}
			}
		}
		return names;
	}

	/**
	 * Field view ids of all tables in list order; duplicates across tables are kept.
	 */
	private Vector<String> fieldIds() {
		Vector<String> ids = new Vector<String>();
		List<FieldViewConfig> list = lexiconConfig.getFieldViewConfigList();
		if(list == null) return ids;
		for(FieldViewConfig fvc : list){
			List<FieldView> fvl = fvc.getFieldList();
			if(fvl != null){
				for(FieldView fv : fvl){
					ids.add(fv.getId());
				}
			}
		}
		return ids;
	}
	/**
	 * Field cluster ids of all tables in list order; a null config list gives an empty result.
	 */
	private Vector<String> fieldClusterIds(){
		Vector<String> ids = new Vector<String>();
		List<FieldViewConfig> list = lexiconConfig.getFieldViewConfigList();
		if(list == null) return ids;
		for(FieldViewConfig fvc : list){
			List<FieldCluster> fcl = fvc.getFieldClusterList();
			if(fcl != null){
				for(FieldCluster fc : fcl){
					ids.add(fc.getId());
				}
			}
		}
		return ids;
	}

	/**
	 * 增加一个表结构配置
	 */
	private boolean addFieldViewConfig() {
		// Validation first commits the panel being edited, since selecting the new node replaces
		// that panel's content.
		if(!isValidInput()) return false;
		List<FieldViewConfig> list = lexiconConfig.getFieldViewConfigList();
		if(list == null){
			list = new ArrayList<FieldViewConfig>();
			lexiconConfig.setFieldViewConfigList(list);
		}
		FieldViewConfig fvc = new FieldViewConfig();
		String newName = newTableName(list);
		fvc.setTableName(newName);
		list.add(fvc);
		
		//增加数据结构树中的节点
		DqlTreeNode node = new DqlTreeNode(fvc, (byte) 4);
		DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree.getModel();
		DqlTreeNode tableRoot = getTableRootNode();
		// The node is appended at the same position the config took in the list, keeping tree
		// order equal to list order; deleteFieldViewConfig and moveNode rely on this.
		tableRoot.add(node);
		// Tells the tree model the children changed so the new node is drawn.
		treeModel.nodeStructureChanged(tableRoot);
		
		showDataStructNode(node, true);
		dataStructTree.scrollPathToVisible(new TreePath(node.getPath()));
		this.setDataChanged(true);
		return true;
	}
	
	/**
	 * Relies on the table folder being child 1 of the structure root.
	 */
	private DqlTreeNode getTableRootNode(){
		DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree.getModel();
		DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
		DqlTreeNode tableRoot = (DqlTreeNode) root.getChildAt(1);
		return tableRoot;
	}

	/**
	 * Acts only on a selected table node: after the user confirms, the config is removed from the
	 * list and the tree child at the same index is removed, since both have the same order.
	 */
	private boolean deleteFieldViewConfig() {
		int index = -1;
		int newIndex = -1;
		switch(selectedDataStructNode.getType()){
			case 4:// 表结构节点
				List<FieldViewConfig> fvcl = lexiconConfig.getFieldViewConfigList();
				if(selectedDataStructNode.getType() == 4){
					FieldViewConfig fvc = (FieldViewConfig) selectedDataStructNode.getUserObject();
					index = fvcl.indexOf(fvc);
				} else {
					index = dataStructListView.getSelectedIndex();
				}
				if(index < 0) return false;
				int option = JOptionPane.showOptionDialog(GVDql.appFrame,
					IdeDqlMessage.get().getMessage( "sheetlexicon.querydeletetable"),
					IdeDqlMessage.get().getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, null, null);
				if (option != JOptionPane.YES_OPTION)
					return false;
				fvcl.remove(index);
				// Selection moves to the previous table, or to the new first one when the first
				// was deleted, or to the folder when none are left; deleting B from [A, B, C]
				// selects A.
				if(fvcl.size() == 0) newIndex = -1;
				else newIndex = index == 0 ? 0 : index -1;
				break;
			default:
		}

		if(index < 0) return false;
		DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree.getModel();
		DqlTreeNode tableRoot = getTableRootNode();
		tableRoot.remove(index);
		treeModel.nodeStructureChanged(tableRoot);
		
		showDataStructNode(newIndex == -1 ? tableRoot : (DqlTreeNode)tableRoot.getChildAt(newIndex), true);
		this.setDataChanged(true);
		return true;
	}
	
	/**
	 * Swaps a table config with its neighbour in the list and moves the tree node the same way,
	 * keeping both orders equal; the move commands are enabled only while a table node is
	 * selected.
	 */
	private boolean moveNode(boolean isUp){
		if(selectedDataStructNode == null) return false;
		if(!isValidInput()) return false;
		
		List<FieldViewConfig> list = lexiconConfig.getFieldViewConfigList();
		
		DqlTreeNode pNode = (DqlTreeNode)selectedDataStructNode.getParent();
		
		int index = pNode.getIndex(selectedDataStructNode);
		if(isUp){
			if(index == 0) return false;
			swapWithPrevious(list, index);
			// DefaultMutableTreeNode.insert first removes the node from its parent; moving B up in
			// [A, B, C] removes it and inserts it at 0, giving [B, A, C].
			pNode.insert(selectedDataStructNode, index-1);
		}
		else{
			int count = pNode.getChildCount();
			if(index == count-1) return false;
			moveDown(list, index);
			// After removal the next sibling shifts down to index, so inserting at index+1 places
			// the node after it: moving A down in [A, B, C] gives [B, A, C].
			pNode.insert(selectedDataStructNode, index+1);
		}

		DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree.getModel();
		treeModel.nodeStructureChanged(pNode);
		this.setDataChanged(true);
		TreePath path = new TreePath(selectedDataStructNode.getPath());
		dataStructTree.setSelectionPath(path);
		dataStructTree.scrollPathToVisible(path);
		showDataStructNode(selectedDataStructNode, false);

		return true;
	}
	/**
	 * Swaps entries index-1 and index and returns the new index, or -1 when index is 0 or outside
	 * the list.
	 */
	private int swapWithPrevious(List list, int index) {
		if (index < list.size() && index > 0) {
			Object tmp = list.get(index);
			list.set(index, list.get(index - 1));
			list.set(index - 1, tmp);
			return index - 1;
		}
		return -1;
	}

	/**
	 * Swaps entries index and index+1 and returns the new index, or -1 when index is the last
	 * position or outside the list.
	 */
	public int moveDown(List list, int index) {
		if (index < list.size() - 1 && index >= 0) {
			Object tmp = list.get(index);
			list.set(index, list.get(index + 1));
			list.set(index + 1, tmp);
			return index + 1;
		}
		return -1;
	}
	
	/**
	 * Runs a row command on the panel being shown; the sheet is marked modified only when the
	 * panel reports that the row operation took place.
	 */
	private void executeRowCommand(short cmd){
		IPanelDql pl = getActivePanel();
		if (pl == null)
			return;
		switch(cmd){
			case 4121:// 增加行
				if(!pl.addRow()) return;
				break;
			case 4123:// 删除行
				if(!pl.removeRow()) return;
				break;
			case 4125:// 上移行
				if(!pl.rowUp()) return;
				break;
			case 4127:// 下移行
				if(!pl.rowDown()) return;
				break;
			default:
		}
		setDataChanged(true);
		
	}
	/**
	 * Maps the current tab and remembered node to its editor panel: word folders to their word
	 * panels, table nodes and measure nodes to the structure panels; the root, other node types
	 * and the list tab give null.
	 */
	private IPanelDql getActivePanel() {
		if (tabbedPane.getSelectedIndex() == TAB_EDIT) {
			DqlTreeNode node = selectedWordNode;
			if (node == null || node.isRoot()) return null;
			String title;
			switch (node.getType()) {
			case 0:// 词信息
				title = node.getName();
				if (title.equals(GCDql.TITLE_TABLE_WORD)) {
					return tableWordPanel;
				} else if (title.equals(GCDql.TITLE_FIELD_WORD)) {
					return fieldWordPanel;
				}else if (title.equals(GCDql.TITLE_DIM_WORD)) {
					return dimWordPanel;
				} else if (title.equals(GCDql.TITLE_AGGR_WORD)) {
					return aggrWordPanel;
				} else if (title.equals(GCDql.TITLE_RELATION_WORD)) {
					return relationWordPanel;
				} else if (title.equals(GCDql.TITLE_VERB_WORD)) {
					return verbWordPanel;
				} else if (title.equals(GCDql.TITLE_USELESS_WORD)) {
					return uselessWordPanel;
				} else if (title.equals(GCDql.TITLE_MACRO_WORD)) {
					return macroWordPanel;
				} else if (title.equals(GCDql.TITLE_CONJ_WORD)) {
					return conjWordPanel;
				} else if (title.equals(GCDql.TITLE_SORT_WORD)) {
					return sortWordPanel;
				} else {
					return null;
				}
			default:
			}
		} else if (tabbedPane.getSelectedIndex() == TAB_DATA_STRUCT) {
			DqlTreeNode node = selectedDataStructNode;
			if (node == null || node.isRoot()) return null;
			switch (node.getType()) {
			case 4:// 字段结构信息
				return fieldViewConfigPanel;
			case 5:// 度量字段节点
				return measureSchemaPanel;
			default:
			}
		}
		return null;
	}
	
	/**
	 * Dispatches menu and toolbar command ids; it returns null for every command.
	 */
	public Object executeCmd(short cmd){
		switch(cmd){
		case 4011:// 保存
			save();
			break;
		case 4013:// 另存为
			saveAs();
			break;
		case 4113:// 增加表
			addFieldViewConfig();
			break;
		case 4115:// 删除表
			deleteFieldViewConfig();
			break;
		case 4119:// 上移表
			moveNode(true);
			break;
		case 4120:// 下移表
			moveNode(false);
			break;
		case 4121:
		case 4123:
		case 4125:
		case 4127:
			executeRowCommand(cmd);
			break;
		case 4415:// 导入词库
			importLexicon();
			break;
		case 4455:// 合并词库
			merge();
			break;
		case 4465:// 搜索测试
			openSearchTest();
			break;
		default:
			return null;
		}
		return null;
	}
	
	/**
	 * Merges into a deep clone, so if the user cancels a conflict dialog partway through,
	 * lexiconConfig is left as it was; the clone replaces it only after every chosen file has
	 * merged.
	 */
	public void merge(){
		File[] files = GMDql.dialogSelectFiles(GV.appFrame, "glxc");
		if (files == null || files.length == 0) {
			return;
		}
		try{
			mergeAll = false;
			// The clone is also why both trees are bound to the new object afterwards.
			LexiconConfig lc1 = (LexiconConfig) lexiconConfig.deepClone();// 用原词库深克隆一个当前词库
			for(int i=0;i<files.length;i++){
				if(!mergeFile(lc1, files[i].getAbsolutePath())) return;
			}
			
			lexiconConfig = lc1;
			wordTree.setLexiconConfig(lexiconConfig);
			dataStructTree.setLexiconConfig(lexiconConfig);
			refreshTrees();
			
			setDataChanged(true);
		}catch(Exception ex){
			GMDql.showException(GV.appFrame, ex);
		}
	}
	/**
	 * Merges one file into lc1 in this order: measure schemas, field views, dimension configs,
	 * then each word category; false means the user cancelled and stops the whole merge.
	 */
	private boolean mergeFile(LexiconConfig lc1, String path2) throws Exception{
		List list1,list2;
		LexiconConfig lc2 = IOUtil.readLexiconConfig(path2);
		// A file from which no config could be read is skipped and does not stop the other files.
		if(lc2 == null) return true;
		if (!mergeMeasureSchemas(lc1, lc2, path2)) return false;
		if (!mergeFieldViews(lc1, lc2, path2)) return false;
		if (!mergeDimConfigs(lc1, lc2, path2)) return false;

		list1 = lc1.getTableWordList();
		list2 = lc2.getTableWordList();
		// When the target has no list of this kind, the incoming list is taken as it is, with no
		// conflict checks.
		if (list1 == null) {
			lc1.setTableWordList(list2);
		} else if (!mergeWordLists(list1, list2, path2, GCDql.TITLE_TABLE_WORD)) {
			return false;
		}

		list1 = lc1.getFieldWordList();
		list2 = lc2.getFieldWordList();
		if (list1 == null) {
			lc1.setFieldWordList(list2);
		} else if (!mergeWordLists(list1, list2, path2, GCDql.TITLE_FIELD_WORD)) {
			return false;
		}

		list1 = lc1.getRelationWordList();
		list2 = lc2.getRelationWordList();
		if (list1 == null) {
			lc1.setRelationWordList(list2);
		} else if (!mergeWordLists(list1, list2, path2, GCDql.TITLE_RELATION_WORD)) {
			return false;
		}

		list1 = lc1.getSortWordList();
		list2 = lc2.getSortWordList();
		if (list1 == null) {
			lc1.setSortWordList(list2);
		} else if (!mergeWordLists(list1, list2, path2, GCDql.TITLE_SORT_WORD)) {
			return false;
		}

		list1 = lc1.getVerbWordList();
		list2 = lc2.getVerbWordList();
		if (list1 == null) {
			lc1.setVerbWordList(list2);
		} else if (!mergeWordLists(list1, list2, path2, GCDql.TITLE_VERB_WORD)) {
			return false;
		}

		list1 = lc1.getAggrWordList();
		list2 = lc2.getAggrWordList();
		if (list1 == null) {
			lc1.setAggrWordList(list2);
		} else if (!mergeWordLists(list1, list2, path2, GCDql.TITLE_AGGR_WORD)) {
			return false;
		}

		list1 = lc1.getConjWordList();
		list2 = lc2.getConjWordList();
		if (list1 == null) {
			lc1.setConjWordList(list2);
		} else if (!mergeWordLists(list1, list2, path2, GCDql.TITLE_CONJ_WORD)) {
			return false;
		}

		list1 = lc1.getMacroWordList();
		list2 = lc2.getMacroWordList();
		if (list1 == null) {
			lc1.setMacroWordList(list2);
		} else if (!mergeWordLists(list1, list2, path2, GCDql.TITLE_MACRO_WORD)) {
			return false;
		}

		list1 = lc1.getUselessWordList();
		list2 = lc2.getUselessWordList();
		if (list1 == null) {
			lc1.setUselessWordList(list2);
		} else if (!mergeWordLists(list1, list2, path2, GCDql.TITLE_USELESS_WORD)) {
			return false;
		}

		return true;
	}
	
	/**
	 * Schema configs are matched by schema type; an unmatched config is appended whole, and a
	 * matched one merges its measure words by name.
	 */
	private boolean mergeMeasureSchemas(LexiconConfig lc1, LexiconConfig lc2, String path2){
		MeasureSchemaConfig config1,config2;
		MeasureSchema ms;
		List<MeasureWord> wordList1, wordList2;
		MeasureWord word2;
		String newName;
		int index;
		List<MeasureSchemaConfig> list1 = lc1.getMeasureSchemaConfigList();
		List<MeasureSchemaConfig> list2 = lc2.getMeasureSchemaConfigList();
		if(list2 == null) return true;
		if(list1 == null){
			lc1.setMeasureSchemaConfigList(list2);
			return true;
		} else {
			for(int i=0;i<list2.size();i++){
				config2 = list2.get(i);
				if(config2 == null) continue;
				ms = config2.getMeasureSchema();
				config1 = findMeasureSchemaConfig(list1, ms.getType());
				if(config1 == null){
					list1.add(config2);
					continue;
				}
				wordList1 = config1.getMeasureWordList();
				wordList2 = config2.getMeasureWordList();
				if(wordList2 == null) continue;
				if(wordList1 == null) {
					config1.setMeasureWordList(wordList2);
					continue;
				}
				for(int j=0;j<wordList2.size();j++){
					word2 = wordList2.get(j);
					// For a name already in the target the user chooses per conflict: with "sales"
					// present, newWordName proposes "sales_1" (or the next free number); type 2
					// inserts the renamed word right after the existing one, type 0 replaces it,
					// any other value keeps the existing word and drops the incoming one.
					index = indexOfWord(wordList1, word2.getName());
					if(index < 0) {
						wordList1.add(word2);
					} else {
						newName = newWordName(wordList1, word2.getName());
						if(!confirmMergeOption(path2, word2.getName(),newName, GCDql.TITLE_MEASURE_WORD)) return false;
						switch(mergeType){
						case 2:// 改名后新增
							word2.setName(newName);
							wordList1.add(index+1, word2);
							break;
						case 0:// 替换
							wordList1.set(index, word2);
							break;
						default:
						}
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Table configs are matched by table name and fields by id; an unmatched table is appended
	 * whole, and clashing ids get the same choice as words, with newFieldId proposing the name.
	 */
	private boolean mergeFieldViews(LexiconConfig lc1, LexiconConfig lc2, String path2){
		FieldViewConfig fvc1,fvc2;
		List<FieldView> fvl1,fvl2;
		FieldView fv2;
		int index;
		String tableName,newName;
		List<FieldViewConfig> fvcl1 = lc1.getFieldViewConfigList();
		List<FieldViewConfig> fvcl2 = lc2.getFieldViewConfigList();
		if(fvcl2 == null) return true;
		if(fvcl1 == null){
			lc1.setFieldViewConfigList(fvcl2);
			return true;
		} else {
			for(int i=0;i<fvcl2.size();i++){
				fvc2 = fvcl2.get(i);
				if(fvc2 == null) continue;
				tableName = fvc2.getTableName();
				fvc1 = findFieldViewConfig(fvcl1, tableName);
				if(fvc1 == null){
					fvcl1.add(fvc2);
					continue;
				}
				fvl1 = fvc1.getFieldList();
				fvl2 = fvc2.getFieldList();
				if(fvl2 == null) continue;
				if(fvl1 == null) {
					fvc1.setFieldList(fvl2);
					continue;
				}

				for(int j=0;j<fvl2.size();j++){
					fv2 = fvl2.get(j);
					index = indexOfFieldView(fvl1, fv2.getId());
					if(index<0){
						fvl1.add(fv2);
					}else{
						newName = newFieldId(fvl1, fv2.getId());
						if(!confirmMergeOption(path2, fv2.getId(),newName, GCDql.TITLE_FIELD_VIEW)) return false;
						switch(mergeType){
						case 2:// 改名后新增
							fv2.setId(newName);
							fvl1.add(index+1, fv2);
							break;
						case 0:// 替换
							fvl1.set(index, fv2);
							break;
						default:
						}
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Until "all" has been chosen, each conflict opens a dialog preset with the last choice;
	 * cancelling returns false, otherwise the chosen merge type and "all" flag are kept for the
	 * next conflicts.
	 */
	private boolean confirmMergeOption(String path2, String oldName, String newName, String objTitle){
		if(!mergeAll){
			DialogMergeOption dmo = new DialogMergeOption(new String[]{GCDql.TITLE_LEXICON, objTitle}, path2, oldName, newName);
			dmo.setAll(mergeAll);
			dmo.setType(mergeType);
			dmo.setVisible(true);
			if(dmo.getOption() != JOptionPane.OK_OPTION){
				return false;
			}
			mergeType = dmo.getMergeType();
			mergeAll = dmo.isAll();
		}
		return true;
	}
	
	/**
	 * Returns the first config whose type equals the given type, or null when either argument is
	 * null or none matches.
	 */
	private MeasureSchemaConfig findMeasureSchemaConfig(List<MeasureSchemaConfig> list, String type){
		if(list == null || type == null) return null;
		for(MeasureSchemaConfig config : list){
			if(type.equals(config.getType())) return config;
		}
		return null;
	}

	/**
	 * Returns the first config with exactly this table name, or null.
	 */
	private FieldViewConfig findFieldViewConfig(List<FieldViewConfig> fvcl, String tableName){
		if(fvcl == null || tableName == null) return null;
		for(FieldViewConfig fvc : fvcl){
			if(tableName.equals(fvc.getTableName())) return fvc;
		}
		return null;
	}
	/**
	 * Returns the first field view with exactly this id, or null.
	 */
	private FieldView findFieldView(List<FieldView> fvl, String id){
		if(fvl == null || id == null) return null;
		for(FieldView fv : fvl){
			if(id.equals(fv.getId())) return fv;
		}
		return null;
	}
	
	/**
	 * Position of the first field view with this id, skipping null entries; -1 when absent or
	 * either argument is null.
	 */
	private int indexOfFieldView(List<FieldView> list, String name){
		if(list == null || name == null) return -1;
		int size = list.size();
		FieldView fv;
		for(int i=0;i<size;i++){
			fv = list.get(i);
			if(fv != null && name.equals(fv.getId())) return i;
		}
		return -1;
	}
	
	/**
	 * Position of the first word with this name, skipping null entries; the list may hold any Word
	 * subtype.
	 */
	private int indexOfWord(List list, String name){
		if(list == null || name == null) return -1;
		int size = list.size();
		Word word;
		for(int i=0;i<size;i++){
			word = (Word)list.get(i);
			if(word != null && name.equals(word.getName())) return i;
		}
		return -1;
	}
	
	/**
	 * Dimension configs are matched by dimension name; for a match, dimension words and constant
	 * words are merged as two separate word lists.
	 */
	private boolean mergeDimConfigs(LexiconConfig lc1, LexiconConfig lc2, String path2){
		DimConfig dc1,dc2;
		List<DimWord> dwl1,dwl2;
		List<ConstWord> cwl1,cwl2;
		String dimName;
		List<DimConfig> dcl1 = lc1.getDimConfigList();
		List<DimConfig> dcl2 = lc2.getDimConfigList();
		if(dcl2 == null) return true;
		if(dcl1 == null){
			lc1.setDimConfigList(dcl2);
			return true;
		} else {
			for(int i=0;i<dcl2.size();i++){
				dc2 = dcl2.get(i);
				if(dc2 == null) continue;
				dimName = dc2.getDimName();
				dc1 = findDimConfig(dcl1, dimName);
				if(dc1 == null){
					dcl1.add(dc2);
					continue;
				}
				
				dwl1 = dc1.getDimWordList();
				dwl2 = dc2.getDimWordList();
				// A null target list takes the incoming list, which may itself be null.
				if(dwl1 == null) {
					dc1.setDimWordList(dwl2);
				} else if(!mergeWordLists(dwl1, dwl2, path2,GCDql.TITLE_DIM_WORD)) return false;
				
				cwl1 = dc1.getConstWordList();
				cwl2 = dc2.getConstWordList();
				if(cwl1 == null) {
					dc1.setConstWordList(cwl2);
				} else if(!mergeWordLists(cwl1, cwl2, path2, GCDql.TITLE_CONST_WORD)) return false;
			}
		}
		
		return true;
	}
	
	private DimConfig findDimConfig(List<DimConfig> dcl, String dimName){
		if(dcl == null || dimName == null) return null;
		for(DimConfig dc : dcl){
			if(dimName.equals(dc.getDimName())) return dc;
		}
		return null;
	}
	
	/**
	 * Generic merge of two word lists by name; list1 grows as words are added, so a renamed word
	 * added earlier can clash with a later incoming word of that name.
	 */
	private boolean mergeWordLists(List list1, List list2, String path2, String objTitle){
		if(list2 == null) return true;
		int size = list2.size();
		int index;
		String newName;
		Word word2;
		for(int i=0;i<size;i++){
			word2 = (Word)list2.get(i);
			if(word2 == null) continue;
			index = indexOfWord(list1,word2.getName());
			if(index<0){
				list1.add(word2);
			}else{
				newName = newWordName(list1, word2.getName());
				if(!confirmMergeOption(path2, word2.getName(),newName, objTitle)) return false;
				switch(mergeType){
				case 2:// 改名后新增
					word2.setName(newName);
					list1.add(index+1, word2);
					break;
				case 0:// 替换
					list1.set(index, word2);
					break;
				default:
				}
			}
		}
		return true;
	}
	
	private String newFieldId(List<FieldView> list, String id){
		int index = 1;
		// Tries id_1, id_2 and so on; with "amt" and "amt_1" present the result is "amt_2".
		while (findFieldView(list, id + "_" + index) != null)
			index++;
		return id + "_" + index;
	}
	
	/**
	 * Tries name_1, name_2 and so on until no word in the list has that name.
	 */
	private String newWordName(List list, String name){
		int index = 1;
		while (indexOfWord(list, name + "_" + index) > -1)
			index++;
		return name + "_" + index;
	}

	/**
	 * SneakyThrows lets checked exceptions from building the dialog escape without a throws
	 * clause.
	 */
	@SneakyThrows
	private void openSearchTest(){
		if(!isValidInput()) return;
		searchModified = false;
		// Validation runs first so the dialog tests the lexicon with the panel's latest edits
		// committed.
		DialogSearchTest ds = new DialogSearchTest(lexiconConfig, searchText){
			public void updateWords(String message, Object[] matches){
				if (matches == null || matches.length == 0) return;
				// Only a confirmed update changes the words, and only then is the word panel
				// redisplayed afterwards.
				if (JOptionPane.showConfirmDialog(GVDql.appFrame, message) == JOptionPane.YES_OPTION) {
					GMDql.updateWordList(lexiconConfig.getWordList(), matches);
					searchModified = true;
				}
			}
		};
		String lexiconFile = filePath;
		// For a cloud sheet the "server:" prefix is stripped, leaving the path the dialog is
		// given.
		if(type == 1){
			lexiconFile = filePath.substring(filePath.indexOf(':') + 1);
		}
		ds.setLexiconFile(lexiconFile);
		ds.setLmdFile(lmdFilePath);
		ds.setVisible(true);
		// The metadata file and the search text are kept for the next search test.
		lmdFilePath = ds.getLmdFile();
		searchText = ds.getSearch();
		if(searchModified) 
			showWordNode(selectedWordNode, false);
	}
	
	/**
	 * Also hands the metadata to the field view panel, which import does as well.
	 */
	public void setLogicMetaData(LogicMetaData lmd){
		logicMetaData = lmd;
		fieldViewConfigPanel.setLogicMetaData(lmd);
	}

	public void setDictionary(Dictionary dict){
		dictionary = dict;
	}

	public void setVisibility(Visibility vsb){
		visibility = vsb;
	}

	/**
	 * 从底表导入
	 */
	@SneakyThrows
	private void importLexicon() {
		// Validation commits the current panel first, since a successful import replaces
		// lexiconConfig and rebinds both trees.
		if(!isValidInput()) return;
		DialogLoadLexicon dll = new DialogLoadLexicon(){
			private static final long serialVersionUID = 1L;

			@Override
			public LinkedHashMap<String, String[]> getTableFieldMap(String lmdFile) throws Exception {
				// Feeds the dialog's table and field choices; a file that can't be loaded gives an
				// empty map instead of null.
				LogicMetaData lmd = loadLogicMetaData(lmdFile);
				LinkedHashMap<String, String[]> tableFieldMap = null;
				if(lmd != null) {
					tableFieldMap = GMDql.getTableFields(lmd);
				}
				if (tableFieldMap == null)
					tableFieldMap = new LinkedHashMap<String, String[]>();
				return tableFieldMap;
			}
		};
		// Both options start from the choices of the last import on this sheet.
		dll.setUpdate(updateExisting);
		dll.setDeleteNotExist(deleteNotExist);
		dll.setVisible(true);
		if (dll.getOption() != JOptionPane.OK_OPTION) return;

		lmdFilePath = dll.getFileMD();
		// Metadata, dictionary and visibility are each cleared before their file is read, so a
		// blank path leaves the source null and a missing or unreadable file aborts the import
		// with that source null.
		logicMetaData = null;
		Map<String, String[]> selectedMap = dll.getSelectedMap();
		try {
			if (StringUtils.isValidString(lmdFilePath)) {
				logicMetaData = loadLogicMetaData(lmdFilePath);
			}
		} catch (Throwable ex) {
			GMDql.showException(GV.appFrame, ex);
			return;
		}
		
		String dictFile = dll.getFileDictionary();
		dictionary = null;
		try {
			if (StringUtils.isValidString(dictFile)) {
				File fi = new File(dictFile);
				if (fi == null || !fi.isFile()) {
					JOptionPane.showMessageDialog(GVDql.appFrame, 
							messages.getMessage("public.filenotexist", dictFile));
					return;
				}
				dictFile = GMDql.getAbsolutePath(dictFile);
				dictionary = IOUtil.readDictionary(dictFile);
			}
		} catch (Throwable ex) {
			GMDql.showException(GV.appFrame, ex);
			return;
		}

		String vsbFile = dll.getFileVisibility();
		visibility = null;
		try {
			if (StringUtils.isValidString(vsbFile)) {
				File fi = new File(vsbFile);
				if (fi == null || !fi.isFile()) {
					JOptionPane.showMessageDialog(GVDql.appFrame, 
							messages.getMessage("public.filenotexist", vsbFile));
					return;
				}
				vsbFile = GMDql.getAbsolutePath(vsbFile);
				visibility = IOUtil.readVisibility(vsbFile);
			}
		} catch (Throwable ex) {
			GMDql.showException(GV.appFrame, ex);
			return;
		}
		
		// The field view panel gets the new metadata even when the lexicon itself is not rebuilt
		// below.
		fieldViewConfigPanel.setLogicMetaData(logicMetaData);
		updateExisting = dll.isUpdate();
		// With update off, the files are loaded but lexiconConfig stays as it is, and the delete
		// option is stored as off.
		if(!updateExisting){//不更新词库，则无需删除
			deleteNotExist = false;
			return;
		}
		deleteNotExist = dll.deleteNotExist();
		// Builds a new config from the loaded sources, the current config and the tables and
		// fields selected in the dialog; a null result leaves the sheet unchanged.
		LexiconConfig tmp = GMDql.createLexiconConfig(logicMetaData, dictionary, visibility, lexiconConfig, selectedMap, deleteNotExist);
		if(tmp == null) return;
		lexiconConfig = tmp;
		wordTree.setLexiconConfig(lexiconConfig);
		dataStructTree.setLexiconConfig(lexiconConfig);
		refreshTrees();
		this.setDataChanged(true);
	}
	
	/**
	 * Resolves the path, reads the metadata and prepares it with the shared context; a missing
	 * file or a metadata that is not ready after preparing is reported and gives null instead of
	 * an exception.
	 */
	private LogicMetaData loadLogicMetaData(String lmdFile) throws Exception{
		lmdFile = GMDql.getAbsolutePath(lmdFile);
		File fi = new File(lmdFile);
		if (fi == null || !fi.isFile()) {
			JOptionPane.showMessageDialog(GVDql.appFrame, 
					messages.getMessage("public.filenotexist", lmdFile));
			return null;
		}
		LogicMetaData lmd = IOUtil.readLogicMetaData(lmdFile);

		List<ErrorData> errors = lmd.prepare(GVDql.context);
		if (!lmd.getReady()) {
			GMDql.showException(GV.appFrame, DQLUtil.getErrorString(errors));
			return null;
		}
		return lmd;
	}

	/**
	 * Selects both tree roots, so after a rebind both tabs show their top-level list and the
	 * remembered nodes are the roots.
	 */
	private void refreshTrees(){
    	DqlTreeNode root = (DqlTreeNode)wordTree.getModel().getRoot();
    	showWordNode(root, true);

    	root = (DqlTreeNode)dataStructTree.getModel().getRoot();

    	showDataStructNode(root, true);
	}
	
	private boolean confirmSaveChanges(){
		boolean close = true;
		// An unmodified sheet closes without asking.
		if (dataModified) { // 是否保存改动
			String t1 = IdeCommonMessage.get().getMessage("public.querysave", 
					IdeCommonMessage.get().getMessage("public.file"),
					filePath);
			String t2 = IdeCommonMessage.get().getMessage("public.save");
			int option = JOptionPane.showConfirmDialog(GVDql.appFrame, t1, t2,
					JOptionPane.YES_NO_CANCEL_OPTION);
			// Yes closes only if the save succeeds, No closes without saving, and Cancel or
			// closing the dialog keeps the sheet open.
			switch (option) {
			case JOptionPane.YES_OPTION:
				close = save();
				break;
			case JOptionPane.NO_OPTION:
				close = true;
				break;
			default:
				close = false;
			}
		}
		return close;
	}
	
	public boolean close(){
		boolean closed = confirmSaveChanges();
		if(closed) {
			// The window size is stored before the frame is disposed.
			GMDql.setWindowDimension(this);
			dispose();
		}
		return closed;
	}

	/**
	 * Only folders (type 0) report their children; every other node type counts as having none.
	 */
	private int getWordChildCount(DqlTreeNode node){
		switch(node.getType()){
		case 0:
			return node.getChildCount();
		default:
			return 0;
		}
	}
	
	/**
	 * Checks the tab that was last active, not the one now selected, because the panel being left
	 * is the one holding unsaved edits; the word list tab has nothing to commit.
	 */
	private boolean isValidInput(){
		if(lastTabIndex == TAB_DATA_STRUCT) return validateDataStructNode();
		else if(lastTabIndex == TAB_EDIT) return validateWordNode();
		else return true;
	}
	
	
	/**
	 * 校验当前数据结构节点
	 * @return
	 */
	private boolean validateDataStructNode() {
		// Nothing remembered means nothing to commit; folder nodes also pass through untouched.
		if (selectedDataStructNode == null)
			return true;
		List<MeasureSchemaConfig> configList;
		switch (selectedDataStructNode.getType()) {
		case 4:// 字段结构节点
			// On failure the tree selection goes back to the node being edited, so the tree
			// highlights the node whose panel is still shown.
			if (!fieldViewConfigPanel.isValidData()) {
				TreePath path = new TreePath(selectedDataStructNode.getPath());
				dataStructTree.setSelectionPath(path);
				return false;
			}
			// When the panel saves, ids it reports as renamed are applied to the field words and
			// verb words that refer to them, and the node is redrawn since its table name may have
			// changed.
			if (fieldViewConfigPanel.save()) {
				Map<String,String> map = fieldViewConfigPanel.getFieldViewIDChangedMap();
				replaceFieldIds(map);
				map = fieldViewConfigPanel.getFieldClusterIDChangedMap();
				replaceClusterIds(map);
				DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree.getModel();
				treeModel.nodeStructureChanged(selectedDataStructNode);
			}

			break;
		case 5:// 树度量字段节点
			if (!measureSchemaPanel.isValidData()) {
				TreePath path = new TreePath(selectedDataStructNode.getPath());
				dataStructTree.setSelectionPath(path);
				return false;
			}
			// The measure panel's whole config list replaces the one in lexiconConfig.
			configList = measureSchemaPanel.getMeasureSchemaConfigList();
			lexiconConfig.setMeasureSchemaConfigList(configList);
			DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree
					.getModel();
			treeModel.nodeStructureChanged(selectedDataStructNode);
			break;
		default:
		}
		return true;
	}
	
	/**
	 * Applies the panel's map of changed field view ids to each field word's field id list through
	 * GMDql.replaceNames; a null or empty map does nothing.
	 */
	private void replaceFieldIds(Map<String,String> map){
		if(map == null || map.isEmpty()) return;
		List<FieldWord> fwl = lexiconConfig.getFieldWordList();
		if(fwl != null){
			for(FieldWord word : fwl){
				GMDql.replaceNames(word.getFieldIDList(), map);
			}
		}
	}
	
	/**
	 * Applies the panel's map of changed cluster ids to each verb word's cluster id list in the
	 * same way.
	 */
	private void replaceClusterIds(Map<String,String> map){
		if(map == null || map.isEmpty()) return;
		List<VerbWord> vwl = lexiconConfig.getVerbWordList();
		if(vwl != null){
			for(VerbWord word : vwl){
				GMDql.replaceNames(word.getFieldClusterIDList(), map);
			}
		}
	}

	/**
	 * Commits the panel of the remembered word folder: when it is valid its list replaces the
	 * matching list in lexiconConfig; when not, the folder is reselected in the tree and false is
	 * returned.
	 */
	private boolean validateWordNode() {
		if (selectedWordNode == null)
			return true;
		List list;
		String title;
		// Built before the switch so every failing branch can reselect the same folder.
		TreePath path = new TreePath(selectedWordNode.getPath());
		switch (selectedWordNode.getType()) {
		case 0:
			title = selectedWordNode.getName();
			if (title.equals(GCDql.TITLE_TABLE_WORD)) {
				if (!tableWordPanel.isValidData()){
					wordTree.setSelectionPath(path);
					return false;
				}
				list = tableWordPanel.getTableWordList();
				lexiconConfig.setTableWordList(list);
			} else if (title.equals(GCDql.TITLE_FIELD_WORD)) {
				if (!fieldWordPanel.isValidData()) {
					wordTree.setSelectionPath(path);
					return false;
				}
				list = fieldWordPanel.getFieldWordList();
				lexiconConfig.setFieldWordList(list);
			} else if (title.equals(GCDql.TITLE_DIM_WORD)) {
				if (!dimWordPanel.isValidData()) {
					wordTree.setSelectionPath(path);
					return false;
				}
				list = dimWordPanel.getDimConfigList();
				lexiconConfig.setDimConfigList(list);
			} else if (title.equals(GCDql.TITLE_AGGR_WORD)) {
				if (!aggrWordPanel.isValidData()) {
					wordTree.setSelectionPath(path);
					return false;
				}
				list = aggrWordPanel.getAggrWordList();
				lexiconConfig.setAggrWordList(list);
			} else if (title.equals(GCDql.TITLE_RELATION_WORD)) {
				if (!relationWordPanel.isValidData()) {
					wordTree.setSelectionPath(path);
					return false;
				}
				list = relationWordPanel.getRelationWordList();
				lexiconConfig.setRelationWordList(list);
			} else if (title.equals(GCDql.TITLE_VERB_WORD)) {
				if (!verbWordPanel.isValidData()) {
					wordTree.setSelectionPath(path);
					return false;
				}
				List<VerbWord> mwl = verbWordPanel.getVerbWordList();
				lexiconConfig.setVerbWordList(mwl);
			} else if (title.equals(GCDql.TITLE_USELESS_WORD)) {
				if (!uselessWordPanel.isValidData()) {
					wordTree.setSelectionPath(path);
					return false;
				}
				list = uselessWordPanel.getUselessWordList();
				lexiconConfig.setUselessWordList(list);
			} else if (title.equals(GCDql.TITLE_MACRO_WORD)) {
				if (!macroWordPanel.isValidData()) {
					wordTree.setSelectionPath(path);
					return false;
				}
				list = macroWordPanel.getMacroWordList();
				lexiconConfig.setMacroWordList(list);
			} else if (title.equals(GCDql.TITLE_CONJ_WORD)) {
				if (!conjWordPanel.isValidData()) {
					wordTree.setSelectionPath(path);
					return false;
				}
				list = conjWordPanel.getConjWordList();
				lexiconConfig.setConjWordList(list);
			} else if (title.equals(GCDql.TITLE_SORT_WORD)) {
				if (!sortWordPanel.isValidData()) {
					wordTree.setSelectionPath(path);
					return false;
				}
				list = sortWordPanel.getSortWordList();
				lexiconConfig.setSortWordList(list);
			}
			break;
		default:
		}
		return true;
	}
	
	/**
	 * Searches only the children of the table folder by exact table name; null when no table
	 * matches.
	 */
	private DqlTreeNode findTableNode(String name){
		DqlTreeNode root = getTableRootNode();
		for(int i=0;i<root.getChildCount();i++){
			DqlTreeNode node = (DqlTreeNode)root.getChildAt(i);
			FieldViewConfig config = (FieldViewConfig)node.getUserObject();
			if(name.equals(config.getTableName())) return node;
		}
		return null;
	}
	
	/**
	 * Matches on the folder's user object, which must equal the title shown in the word list view.
	 */
	private DqlTreeNode findWordFolder(String name){
		DqlTreeNode root = (DqlTreeNode)wordTree.getModel().getRoot();
		for(int i=0;i<root.getChildCount();i++){
			DqlTreeNode folder = (DqlTreeNode)root.getChildAt(i);
			if(name.equals(folder.getUserObject())) return folder;
		}
		return null;
	}


	/**
	 * Items for a folder's list view: the lexicon root lists the word category titles, the table
	 * folder lists its configs, and the structure root lists its two child titles in child order;
	 * other nodes give null.
	 */
	private Object[] getListData(DqlTreeNode node) {
		if(node == null || node.getType() != 0) return null;
		String folder = (String)node.getUserObject();
		Object[] data = null;
		if(folder.equals(GCDql.TITLE_LEXICON)){// 词库
			data = GCDql.ALL_WORD_TITLES;
		}else if(folder.equals(GCDql.TITLE_FIELD_VIEW_CONFIG)){// 字段表结构
			List<FieldViewConfig> list = lexiconConfig.getFieldViewConfigList();
			if (list == null) return null;
			data = new Object[list.size()];
			for (int i = 0; i < list.size(); i++) {
				FieldViewConfig fvc = list.get(i);
				data[i] = fvc;
			}
		}else if(folder.equals(GCDql.TITLE_DATA_STRUCT)){// 数据结构
			data = new Object[]{GCDql.TITLE_MEASURE_SCHEMA_CONFIG,GCDql.TITLE_TABLE_CONFIG};
		}
		return data;
	}

	/**
	 * The content pane is used as the sheet's panel.
	 */
	public JPanel getContainPanel() {
		return (JPanel) this.getContentPane();
	}

	/**
	 * Makes this the active sheet and switches to the lexicon menu and toolbar; setDataChanged is
	 * called again so the new save button matches this sheet.
	 */
	public void sheetActivated() {
		GVDql.activeSheet = this;
		GVDql.getDQL().switchMenu(new MenuLexicon(), new ToolBarLexicon());
		GVDql.appMenu.addLiveMenu(getSheetTitle());
		this.refreshMenu();
		setDataChanged(dataModified);
		GVDql.getDQL().resetTitle();
		GVDql.toolWin.refreshSheet(this);
	}

	/**
	 * Closing goes through the same save prompt as close.
	 */
	public boolean closeSheet() {
		return close();
	}

	/**
	 * The listener registered in initComponents; activation work is queued with invokeLater so it
	 * runs after the current event has been handled.
	 */
	class SheetFrameListener extends InternalFrameAdapter{
		ISheetDql sheet;
		final SheetLexicon owner;
		public SheetFrameListener(SheetLexicon owner){
			super();
			this.owner = owner;
			this.sheet = owner;
		}	
		@Override
		public void internalFrameActivated(InternalFrameEvent e){
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVDql.activeSheet = sheet;
					GVDql.getDQL().switchMenu(new MenuLexicon(), new ToolBarLexicon());
					GVDql.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetLexicon)sheet).refreshMenu();
					owner.setDataChanged(owner.dataModified);
					GVDql.getDQL().resetTitle();
					GVDql.toolWin.refreshSheet(sheet);
					
					// Save-as is enabled only for local sheets, the same rule the first
					// constructor applies.
					if(GVDql.appMenu != null)
						GVDql.appMenu.setEnable(new short[]{4013},owner.type==0);
				}
			});
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) { 
			((DQL)GVDql.appFrame).closeSheet(sheet);
		}	
	}
	
	/**
	 * Does the same work as SheetFrameListener, but reads dataModified and type from the enclosing
	 * sheet instead of a stored owner.
	 */
	class Listener extends InternalFrameAdapter{
		ISheetDql sheet;
		public Listener(SheetLexicon owner){
			this.sheet = owner;
		}	
		@Override
		public void internalFrameActivated(InternalFrameEvent e){
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVDql.activeSheet = sheet;
					GVDql.getDQL().switchMenu(new MenuLexicon(), new ToolBarLexicon());
					GVDql.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetLexicon)sheet).refreshMenu();
					setDataChanged(dataModified);
					GVDql.getDQL().resetTitle();
					GVDql.toolWin.refreshSheet(sheet);
					
					if(GVDql.appMenu != null)
						GVDql.appMenu.setEnable(new short[]{4013},type==0);
				}
			});
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) { 
			((DQL)GVDql.appFrame).closeSheet(sheet);
		}	
	}

	/**
	 * Validates and commits the current panel, reselects the remembered word folder and refreshes
	 * its panel, then writes the config to the stream; the recent file list is updated only when
	 * resetFilePath is true.
	 */
	@Override
	public boolean saveOutStream(OutputStream os, boolean resetFilePath)throws Exception {
		if(!isValidInput()) return false;
		if(selectedWordNode != null){
			wordTree.setSelectionPath(new TreePath(selectedWordNode.getPath()));
			showWordNode(selectedWordNode, false);
		}
		try {
			// The modified flag is cleared only after the write has returned without an exception.
			IOUtil.writeLexiconConfig(os, lexiconConfig);

			if(resetFilePath){	
				GVDql.appMenu.refreshRecentFile(filePath);
			}
			setDataChanged(false);

			return true;
		} catch (Exception ex) {
			GMDql.showException(GV.appFrame, ex);
			return false;
		}
	}
}
