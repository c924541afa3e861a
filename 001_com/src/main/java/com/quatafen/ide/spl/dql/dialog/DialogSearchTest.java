/*
 * Runs a test dialog that turns free search text into candidate DQL statements through a lexicon,
 * lists them, and can execute one and show its data. runSearch reads logic metadata from the
 * chosen file, or reuses the cached copy, builds the lexicon once, and fills listResults with one
 * entry per QueryInfo, keeping queryInfos index-aligned with the list. executeSelectedDql starts a
 * DQLQueryThread_2 that calls dqlQuery off the event thread and posts the table update back onto
 * it. A FilterThread_2, restarted on each edit of the filter box, narrows the word list from
 * getWordNames with a case-insensitive regular expression.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.ralbetix.dql.jdbc.DQLUtil;
import com.quatafen.app.common.AppUtil;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.query.dql.DQL;
import com.quatafen.dm.query.metadata.ErrorData;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.search.Lexicon;
import com.quatafen.dm.query.search.LexiconConfig;
import com.quatafen.dm.query.search.QueryInfo;
import com.quatafen.dm.query.utils.IOUtil;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.base.PanelValue;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * 搜索实验
 *
 */
public abstract class DialogSearchTest extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * The query thread now running, or null; the thread clears it in its finally block, and
	 * updateButtonState enables Stop only while it is set.
	 */
	private DQLQueryThread_2 queryThread = null;
	private final String LIST_CARD = "LIST";
	private final String DQL_CARD = "DQL";
	/**
	 * The last filter thread started; startFilter stops and joins it before starting a new one, so
	 * only one thread fills listWords at a time.
	 */
	private FilterThread_2 filterThread = null;
	private MessageManager messages = IdeDqlMessage.get();
	private JButton btnClose = new JButton(); //关闭窗口
	private JButton btnSelectLmd = new JButton(messages.getMessage("public.select"));
	private JButton btnSelectLxc = new JButton(messages.getMessage("public.select"));
	private JButton btnSearch = new JButton(); //查询
	private JButton btnCopySelected = new JButton(messages.getMessage("dialogsearch.copy")); //复制选择的dql
	private JButton btnToggle = new JButton();	//切换
	private JButton btnCopy = new JButton(messages.getMessage("button.copy"));	//复制
	private JButton btnClear = new JButton(messages.getMessage("button.clear"));	//清空
	private JLabel lblLmd = new JLabel(messages.getMessage("dialogsearch.lmdfile"));	//lmd文件名
	private JTextArea txtSearch = new JTextArea(); //查询串
	private JListEx listWords = new JListEx();//搜索的单词列表
	private JLabel lblStatus = new JLabel();//状态栏
	private JListEx listResults = new JListEx(); //搜索结果列表
	private JTextArea txtDql = new JTextArea();//DQL脚本
	protected JTextField textLmd = new JTextField();//逻辑元数据文件名
	private JTextField textLxc = new JTextField();//字典文件名

	private CardLayout cardLayout = new CardLayout();
	private JPanel panelCards = new JPanel(cardLayout);

	/**
	 * Tab indexes follow the order the tabs are added in initUI: word list 0, search result 1,
	 * data 2.
	 */
	private static final int TAB_RESULT = 1;
	private static final int TAB_DATA = 2; //数据页面
	private JTabbedPane tabs = new JTabbedPane();
	
	/**
	 * lexicon is built from this config on the first search and then reused, even when a different
	 * metadata file is later loaded.
	 */
	private LexiconConfig lexiconConfig;
	private Lexicon lexicon = null;
	/**
	 * searchTest fills this cache, and runSearch clears it when the metadata file name differs
	 * from lastLmdFile, so the file is read again.
	 */
	private LogicMetaData logicMetaData; // 上次查询用的元数据
	private PanelValue panelValue; // 查询结果面板
	/**
	 * Only setLmdFile assigns this, so a path typed by hand that differs from it makes every
	 * search reload the metadata.
	 */
	private String lastLmdFile = null;

	/**
	 * Starts at 100 rows, minimum 1; dqlQuery uses it as the most rows to fetch.
	 */
	private JSpinner spinnerRows = new JSpinner(new SpinnerNumberModel(100, 1, Integer.MAX_VALUE, 1)); // 数据行数
	private JLabel lblRows1 = new JLabel(IdeSplMessage.get().getMessage(
			"panelvalue.disprows1"));
	private JLabel lblRows2 = new JLabel(IdeSplMessage.get().getMessage(
			"panelvalue.disprows2"));
	/**
	 * The toggle button's text doubles as its state: textSelect means the list card is showing,
	 * textBack means the DQL card is showing.
	 */
	private final String textSelect = messages.getMessage("dialogsearch.select");
	private final String textBack = messages.getMessage("dialogsearch.back"); 
	/**
	 * Holds the last search results in the same order as listResults, so a list index picks its
	 * QueryInfo directly.
	 */
	private List<QueryInfo> queryInfos; 
	private JButton btnExecute = new JButton(); // 执行按钮
	private JButton btnStop = new JButton(); // 停止按钮
	private List<String> wordNames;
	private JTextField textFilter = new JTextField();

	/**
	 * 构造函数
	 * @param lc 字典配置
	 * @param search 待搜索的文本
	 */
	public DialogSearchTest(LexiconConfig lc,String search) {
		// Stores the config and word names before building the UI, because the window-open filter
		// run reads wordNames.
		super(GVDql.appFrame, "搜索实验", true);
		try {
			lexiconConfig = lc;
			wordNames = getWordNames();
			initUI();
			// Without a lexicon config both file fields are read-only and only a metadata file set
			// through setLmdFile can be used; with a config the dictionary field is disabled and
			// its select button hidden.
			if (lc == null){
				btnSelectLmd.setVisible(false);
				textLmd.setEditable(false);
				textLxc.setEditable(false);
			} else {
				btnSelectLxc.setVisible(false);
				textLxc.setEnabled(false);
			}
			txtSearch.setText(search);
			setTitle(messages.getMessage("dialogsearch.title")); // 窗口标题
			setSize(700, 600);
			// Makes Search the default button and binds Close as the cancel button for this
			// dialog.
			GMDql.setDialogDefaultButton(this, btnSearch, btnClose);
			setResizable(true);
		} catch (Exception e) {
			GMDql.showException(this, e);
		}

	}
	
	/** 
	 *  获取预定义的词名列表
	 * @return 词名列表
	 */
	public abstract List<String> getWordNames();
	
	/**
	 * 获取待搜索的文本
	 * @return 待搜索的文本
	 */
	public String getSearch(){
		return txtSearch.getText();
	}
	
	/**
	 * 选择文件
	 * @param jTF 文本输入框
	 * @param suf 文件后缀
	 */
	public void selectFile(JTextField jTF, String suf){
		// A cancelled file choice returns null and leaves the field's text unchanged.
		File f = GMDql.dialogSelectFile(this, suf);
		if (f == null)
			return;
		jTF.setText(f.getAbsolutePath());
	}

	/**
	 * 恢复按钮的启用状态
	 */
	private void updateButtonState() {
		// Execute needs a selected result; Stop also needs a running query thread.
		int index = listResults.getSelectedIndex();
		boolean enabled = index >= 0;
		btnExecute.setEnabled(enabled); // 执行
		btnStop.setEnabled(enabled && queryThread != null); // 停止
	}

	/**
	 * 搜索
	 * @param dql 待搜索文本
	 * @param lmdFile 模型元数据文件名，用绝对路径
	 * @param lmd 模型元数据
	 * @return 查询结果列表
	 * @throws Exception
	 */
	public List<QueryInfo> searchTest(String dql, String lmdFile, LogicMetaData lmd) throws Exception {
		// Reuses the passed metadata when present; otherwise reads the file, prepares it against
		// the shared context and caches it only if it reports ready.
		List<QueryInfo> queryInfos = null;
		// 模型元数据
		if (lmd == null) {
			lmdFile = GMDql.getAbsolutePath(lmdFile); // 逻辑元数据文件用绝对路径
			lmd = IOUtil.readLogicMetaData(lmdFile);
			List<ErrorData> errors = lmd.prepare(GVDql.context);
			// Metadata that failed to prepare is shown as an error string and null is returned,
			// which runSearch treats as no results.
			if (!lmd.getReady()) {
				GMDql.showException(this, DQLUtil.getErrorString(errors));
				return null;
			}
			logicMetaData = lmd;
		}

		// 准备词库
		if (lexicon == null) {
			lexicon = lexiconConfig.prepare(lmd);
		}
		queryInfos = lexicon.query(dql);
		return queryInfos;
	}

	/**
	 * 设置逻辑元数据文件名
	 * @param file 逻辑元数据文件名
	 */
	public void setLmdFile(String file) {
		// Recording the name here lets runSearch keep the cached metadata while the field still
		// shows this name.
		textLmd.setText(file);
		lastLmdFile = file;
	}

	/**
	 * 设置逻辑元数据对象
	 * @param lmd 逻辑元数据对象
	 */
	public void setLogicMetaData(LogicMetaData lmd) {
        logicMetaData = lmd;
    }
	
	/**
	 * 获取逻辑元数据文件名
	 * @return 逻辑元数据文件名
	 */
	public String getLmdFile() {
		return textLmd.getText();
	}

	/**
	 * 设置字典文件名
	 * @param file 字典文件名
	 */
	public void setLexiconFile(String file) {
		textLxc.setText(file);
	}

	/**
	 * 处理控件触发的消息
	 */
	public void actionPerformed(ActionEvent e) {
		// Dispatches on the event source; each button registers this dialog as its listener in
		// initUI.
		Object c = e.getSource();
		if (c == null)
			return;
		if (c.equals(btnClose)) {
			closeDialog();
		} else if (c.equals(btnCopy)) { //复制
			txtSearch.requestFocus();
			txtSearch.selectAll();
			GMDql.clipBoard(txtSearch.getText());
		} else if (c.equals(btnClear)) { //清空待搜索文本
			txtSearch.setText(null);
		} else if (c.equals(btnSelectLmd)) { // 选择逻辑元数据文件
			selectFile(textLmd, "glmd");
		} else if (c.equals(btnSelectLxc)) { // 选择字典文件
			selectFile(textLxc, "glxc");
		} else if (c.equals(btnSearch) || c.equals(txtSearch)) { //搜索
			runSearch();
		} else if (c.equals(btnToggle)) { //切换
			// With textSelect shown, the selected result's JSON replaces the list; otherwise the
			// list card returns.
			if (btnToggle.getText().equals(textSelect))
				showSelectedDql();
			else {
				cardLayout.show(panelCards, LIST_CARD);
				btnToggle.setText(textSelect);
			}
		} else if (c.equals(btnCopySelected)) {
			String dbSql;
			// In list mode the selected list text is copied; in DQL mode the JSON shown in txtDql
			// is copied.
			if (btnToggle.getText().equals(textSelect))
				dbSql = listResults.getSelectedItems();
			else
				dbSql = txtDql.getText();
			try {
				Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
				cb.setContents(new StringSelection(dbSql), null);
			} catch (HeadlessException e1) {
				GMDql.showException(this, e1);
			}
		} else if (c.equals(btnExecute)) {
			executeSelectedDql();
		} else if (c.equals(btnStop)) { // 中断
			stopQuery();
			btnExecute.setEnabled(true);
			btnStop.setEnabled(false);
		}
	}

	/**
	 * 执行所选择的DQL
	 */
	private void executeSelectedDql() {
		// The list index also indexes queryInfos because runSearch fills both in the same order.
		int index = listResults.getSelectedIndex();
		if (index < 0)
			return;
		btnExecute.setEnabled(false);
		btnStop.setEnabled(true);

		QueryInfo qi = queryInfos.get(index);
		String strDql = qi.getDql();

		// Any earlier query is stopped before a new thread is made, so queryThread refers to at
		// most one thread.
		stopQuery();
		queryThread = null;

		// A result with no DQL clears the data table and restores the buttons without starting a
		// thread.
		if (!StringUtils.isValidString(strDql)) {
			panelValue.tableValue.setValue(null);
			updateButtonState();
			return;
		}

		// The spinner model holds a Number, so its int value is taken as the row limit.
		queryThread = new DQLQueryThread_2(strDql, ((Number)spinnerRows.getValue()).intValue());
		queryThread.start();
	}

	/**
	 * 停止查询线程
	 */
	private void stopQuery() {
		AppUtil.destroyThread(queryThread);
	}

	/**
	 * 查询
	 */
	private void runSearch() {
		// Both the metadata file name and the search text must be non-empty before searching; each
		// missing one shows its own message.
		String lmdFile = textLmd.getText(); // 元数据文件
		if (!StringUtils.isValidString(lmdFile)) {
			JOptionPane.showMessageDialog(this, messages
					.getMessage("dialogsearch.selectlmdfile"));
			return;
		}
		
		String dql = txtSearch.getText(); // 待搜索文本
		if (!StringUtils.isValidString(dql)) {
			JOptionPane.showMessageDialog(this, messages
					.getMessage("dialogsearch.inputsearchword"));
			return;
		}

		// The comparison ignores case, so "A.glmd" and "a.glmd" keep the same cached metadata.
		if (!lmdFile.equalsIgnoreCase(lastLmdFile)) {
			// 文件名改变了
			logicMetaData = null;
		}
		// Earlier results, status, list selection and DQL text are cleared first, so a failed
		// search leaves nothing stale behind.
		queryInfos = null;
		lblStatus.setText(null);
		listResults.clearSelection();
		listResults.data.removeAllElements();
		txtDql.setText(null);
		try {
			// 根据待搜索文本进行搜索
			queryInfos = searchTest(dql, lmdFile, logicMetaData);
		} catch (Exception e) {
			GMDql.showException(this, e);
			return;
		}
		// Null means the metadata could not be prepared; the error was already shown in
		// searchTest.
		if (queryInfos != null) {
			int size = queryInfos.size();
			Object[] datas = new Object[size];
			for(int i = 0; i < size; i++){
				QueryInfo qi = queryInfos.get(i);
				// The first result carrying an error message is shown and the method returns
				// before the list, toggle or tab are updated.
				if (StringUtils.isValidString(qi.getErrorMessage())){
					JOptionPane.showMessageDialog(this, qi.getErrorMessage());
					return;
				}
				datas[i] = qi.getDisplayStatement();
			}
			listResults.setListData(datas);
			cardLayout.show(panelCards, LIST_CARD);
		}

		// After a search the list card is in front, so the toggle goes back to textSelect and is
		// enabled only when there are results.
		btnToggle.setText(textSelect);
		btnToggle.setEnabled(listResults.data.size() > 0);
		if (listResults.data.size() > 0)
			listResults.setSelectedIndex(0);

		btnCopySelected.setEnabled(!listResults.isSelectionEmpty());
		if (tabs.getSelectedIndex() != TAB_RESULT) 
			tabs.setSelectedIndex(TAB_RESULT);

		updateButtonState();
	}

	/**
	 * 显示所选择的DQL脚本
	 */
	private void showSelectedDql() {
		// Needs both a selection and current results; queryInfos is null between the start of a
		// search and its completion.
		if (listResults.isSelectionEmpty() || queryInfos == null) {
			return;
		} else {
			int index = listResults.getSelectedIndex();
			QueryInfo qi = queryInfos.get(index);
			// The selected QueryInfo is shown as JSON, not as its bare DQL text.
			String dql = qi.toJSON();
			txtDql.setText(dql);
			cardLayout.show(panelCards, DQL_CARD);
			btnToggle.setText(textBack);
			btnToggle.setEnabled(true);
			btnCopySelected.setEnabled(true);
		}
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		// The search field and configuration sit above a split, the three tabs below it, and the
		// main buttons on the east side.
		this.getContentPane().setLayout(new BorderLayout());

		// PanelValue shows the executed query's data; its own toolbar is hidden because the row
		// count spinner stands in for it.
		panelValue = new PanelValue(); //数据页面
		//无需显示上面的工具条
		panelValue.valueBar.setVisible(false);

		btnClose.addActionListener(this);
		btnClose.setText(messages.getMessage("dialogsearch.close")); // 关闭（X）
		btnClose.setMnemonic('X');

		 // 复制（C）
		btnCopy.setMnemonic('C');

		// 清空（R）
		btnClear.setMnemonic('R');

		btnCopy.addActionListener(this);
		btnClear.addActionListener(this);

		btnSelectLmd.addActionListener(this);
		btnSelectLxc.addActionListener(this);

		btnSearch.addActionListener(this);
		btnSearch.setText(messages.getMessage("dialogsearch.search")); // 搜索（S）
		btnSearch.setMnemonic('S');

		// 配置信息
		// 上
		JPanel panelTop = new JPanel(new GridBagLayout());
		panelTop.add(new JLabel(messages.getMessage("dialogdqlconfig.lxcfile")), GMDql.getGBC(0, 0));
		panelTop.add(textLxc, GMDql.getGBC(0, 1, true));
		panelTop.add(lblLmd, GMDql.getGBC(1, 0));
		panelTop.add(textLmd, GMDql.getGBC(1, 1, true));
		panelTop.add(btnSelectLmd, GMDql.getGBC(1, 2));
		panelTop.add(new JLabel(messages.getMessage("dialogsearch.searchword")), GMDql
				.getGBC(2, 0));
		//下
		GridBagConstraints gbc = GMDql.getGBC(3, 0, true, true);
		gbc.gridwidth = 3;
		// 文本输入框，显示搜索框
		JScrollPane jSPSearch = new JScrollPane(txtSearch);
		panelTop.add(jSPSearch, gbc);

		// The divider starts 260 pixels down, giving the top panel that height at first.
		JSplitPane jSPMain = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		jSPMain.setOneTouchExpandable(true);
		jSPMain.setDividerSize(9);
		jSPMain.setDividerLocation(260);
		jSPMain.setTopComponent(panelTop);
		jSPMain.setBottomComponent(tabs);

		this.getContentPane().add(jSPMain, BorderLayout.CENTER);

		VFlowLayout vf = new VFlowLayout(0);
		JPanel panelEast = new JPanel(vf);
		panelEast.add(btnSearch);
		panelEast.add(btnClose);
		panelEast.add(new JPanel());
		panelEast.add(btnCopy);
		panelEast.add(btnClear);
		this.getContentPane().add(panelEast, BorderLayout.EAST);

		lblStatus.setForeground(Color.RED);
		JScrollPane jSPWord = new JScrollPane(listWords); // 搜索列表
		
		// 搜索结果页面
		JPanel panelBottom = new JPanel(new GridBagLayout());
		// 搜索结果描述信息
		panelBottom.add(lblStatus, GMDql.getGBC(0, 0, true, false, 20));
		// 复制
		panelBottom.add(btnCopySelected, GMDql.getGBC(0, 1));
		// 切换
		panelBottom.add(btnToggle, GMDql.getGBC(0, 2));
		// 执行
		panelBottom.add(btnExecute, GMDql.getGBC(0, 3));
		// 停止
		panelBottom.add(btnStop, GMDql.getGBC(0, 4));

		// The card panel spans all five status-row columns below it.
		gbc = GMDql.getGBC(1, 0, true, true);
		gbc.gridwidth = 5;
		// 搜索结果列表及DQL
		panelBottom.add(panelCards, gbc);

		JPanel panelData = new JPanel(new GridBagLayout()); // 数据页面
		JPanel panelDataTop = new JPanel(new GridBagLayout());
		panelDataTop.add(lblRows1, GMDql.getGBC(0, 2, false, false, 2));
		panelDataTop.add(spinnerRows, GMDql.getGBC(0, 3, false, false,
				0));
		panelDataTop.add(lblRows2, GMDql.getGBC(0, 4, false, false, 2));
		panelDataTop.add(new JPanel(), GMDql.getGBC(0, 5, true));
		//数据页上面
		panelData.add(panelDataTop, GMDql.getGBC(0, 0, true));
		//数据面板
		panelData.add(panelValue, GMDql.getGBC(1, 0, true, true));

		JPanel panelWordList = new JPanel(new GridBagLayout()); //单词列表页面
		gbc = GMDql.getGBC(0, 1, true, true);
		gbc.gridwidth = 2;
		//单词列表
		panelWordList.add(jSPWord, gbc);
		//过滤器标签
		panelWordList.add(new JLabel(messages.getMessage("panelwordlist.labelfilter")), GMDql
				.getGBC(1, 1));
		//过滤器输入框
		panelWordList.add(textFilter, GMDql.getGBC(1, 2, true));
		// The add order fixes the indexes that TAB_RESULT and TAB_DATA refer to.
		tabs.add(messages.getMessage("dialogsearchtest.wordlist"), panelWordList); //单词列表
		tabs.add(messages.getMessage("dialogsearchtest.searchresult"), panelBottom);//查找结果
		tabs.addTab(messages.getMessage("dialogtranssql.browserdata"), panelData); //数据

		// Both cards are registered under the names actionPerformed and runSearch switch between.
		panelCards.add(new JScrollPane(listResults), LIST_CARD); //卡片布局：包含查找结果列表
		panelCards.add(new JScrollPane(txtDql), DQL_CARD); //卡片布局：包含所选DQL
		cardLayout.show(panelCards, LIST_CARD);
		
		btnToggle.setText(textSelect); //设置切换按钮文本
		btnToggle.setEnabled(false); //切换按钮禁用
		btnToggle.addActionListener(this);

		btnCopySelected.setEnabled(false);
		btnCopySelected.addActionListener(this);

		listResults.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A left double-click on a result shows its JSON, the same as pressing the toggle in list
		// mode.
		listResults.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1)
					if (e.getClickCount() == 2) showSelectedDql();
			}			
		});

		txtDql.setLineWrap(true);

		textLmd.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1)
					if (e.getClickCount() == 2) selectFile(textLmd, "glmd");
			}
		});

		//鼠转到字典文件输入框后，左双击触发文件选择对话框的显示
		textLxc.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1)
					if (e.getClickCount() == 2) selectFile(textLxc, "glxc");
			}
		});

		listWords.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A left double-click on a word adds that word to the search text; empty lists, empty
		// selections and empty strings are ignored.
		listWords.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {//双击左键
					if (listWords.getModel().getSize() <= 0) return;
					if (listWords.isSelectionEmpty()) return;
					String str = listWords.getSelectedItems();
					if (!StringUtils.isValidString(str)) return;
					GMDql.addText(txtSearch, str);
				}
			}
		});

		// Every edit of the filter text, insert or delete, restarts the filter thread from
		// scratch.
		textFilter.getDocument().addDocumentListener(new DocumentListener(){
			public void insertUpdate(DocumentEvent e) {
				startFilter();
			}
			public void removeUpdate(DocumentEvent e) {
				startFilter();
			}
			public void changedUpdate(DocumentEvent e) {
				startFilter();
			}			
		});
		
		// The first filter run happens when the window opens, filling the word list with all words
		// while the filter is empty.
		this.addWindowListener(new WindowAdapter(){
			public void windowOpened(WindowEvent e) {
				try {
					startFilter();
				} catch (Exception ex) {
					GMDql.showException(DialogSearchTest.this, ex);
				}
			}

			public void windowClosing(WindowEvent e) {
				closeDialog();
			}			
		});
		
		//搜索执行按钮
		btnExecute.addActionListener(this);
		
		//搜索停止按钮
		btnStop.addActionListener(this);

		// 去掉括号
		String text = messages.getMessage("dialogsearchtest.executedql");
		int index = text.indexOf("(");
		if (index > 0) {
			text = text.substring(0, index);
		}
		btnExecute.setText(text);

		text = messages.getMessage("dialogdqlquery.stop");
		index = text.indexOf("(");
		if (index > 0) {
			text = text.substring(0, index);
		}
		btnStop.setText(text);

		txtDql.setEditable(false); //生成的DQL查询语句框不可编辑
		updateButtonState();
	}

	/**
	 * 关闭搜索对话框
	 */
	private void closeDialog() {
		// Window size is saved before disposing so it can be restored next time.
		GMDql.setWindowDimension(this);
		dispose();
	}

	/**
	 * DQL查询
	 * @param strDql DQL表达式
	 * @param dispRows 显示行数
	 */
	public Object dqlQuery(String strDql, int dispRows) {
		// The query runs in a child context of the shared context, using the metadata cached by
		// the last search.
		Context ctx = new Context();
		ctx.setParent(GVDql.context);
		DQL dql = new DQL(logicMetaData, ctx, strDql, null);
		Object data = dql.execute();
		if (data != null) {
			int endRow;
			// An empty Sequence becomes null; otherwise get(1, endRow + 1) is called, e.g. a
			// 100-row limit on 250 rows gives get(1, 101).
			if (data instanceof Sequence) {
				Sequence seq = (Sequence) data;
				if (seq.length() == 0) {
					data = null;
				} else {
					endRow = Math.min(dispRows, seq.length());
					data = seq.get(1, endRow + 1);
				}
			} else if (data instanceof ICursor) {
				ICursor cursor = (ICursor) data;
				data = cursor.fetch(dispRows);
			}
		}
		
		return data;
	}

	/**
	 * 启动过滤器线程
	 */
	private synchronized void startFilter() {
		// Join blocks the caller until the old thread exits; it checks its flag on each word, so
		// it stops quickly.
		if (filterThread != null) {
			filterThread.stopThread();
			try {
				// 等待线程结束
				filterThread.join();
			} catch (InterruptedException e) {
			}
		}
		filterThread = new FilterThread_2();
		filterThread.start();
	}

	/**
	 * DQL查询执行线程
	 *
	 */
	class DQLQueryThread extends Thread {
		private String strDql; // DQL表达式
		private int dispRows; // 显示行数

		/**
		 * 构造函数
		 * @param strDql DQL表达式
		 * @param dispRows 显示行数
		 */
		public DQLQueryThread(String strDql, int dispRows) {
			this.strDql = strDql;
			this.dispRows = dispRows;
		}

		/**
		 * 运行
		 */
		public void run() {
			try {
				//执行查询
				Object data = dqlQuery(strDql, dispRows);
				Object val = data;
				SwingUtilities.invokeLater(new Thread() {//运行结果在线程里显示
					public void run() {
						try {
							//前端显示
							panelValue.tableValue.setValue(val, true);
							tabs.setSelectedIndex(TAB_DATA);
						} catch (Exception ex) {
							SwingUtilities.invokeLater(new Thread() {
								public void run() {
									GMDql.showException(DialogSearchTest.this, ex);
								}
							});
						}
					}
				});
			} catch (Exception ex) {
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						GMDql.showException(DialogSearchTest.this, ex);
					}
				});
			} finally {
				queryThread = null;
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						updateButtonState();
					}
				});
			}
		}
	}

	/**
	 * 后台运行的过滤器线程
	 *
	 */
	class FilterThread extends Thread {
		private boolean isStopped = false;

		public FilterThread() {
		}

		/**
		 * 停止线程
		 */
		public void stopThread() {
			isStopped = true;
		}

		/**
		 * 启动线程
		 */
		public void run() {
			Pattern p = null;
			String filter = textFilter.getText();
			if (StringUtils.isValidString(filter)) {
				try {
					p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
				} catch (Throwable t) {
					GMDql.showException(DialogSearchTest.this, t);
				}
			}

			if (wordNames == null)
				return;
			List<String> filterWordNames = new ArrayList<String>();
			for (int i = 0; i < wordNames.size(); i++) {
				if (isStopped)
					return;
				if (p == null) {
					filterWordNames.add(wordNames.get(i));
				} else {
					Matcher m = p.matcher(wordNames.get(i));
					if (m.find()) {
						filterWordNames.add(wordNames.get(i));
					}
				}
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					listWords.setListData(filterWordNames);
				}
			});
		}
	}
	
	/**
	 * Reads the filter text when it starts; an invalid pattern shows the exception and leaves p
	 * null, so every word is listed.
	 */
	class FilterThread_2 extends Thread {
		private boolean stopped = false;

		public FilterThread_2() {
		}

		public void stopThread() {
			stopped = true;
		}

		@Override
		public void run() {
			Pattern p = null;
			String filter = textFilter.getText();
			if (StringUtils.isValidString(filter)) {
				try {
					p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
				} catch (Throwable t) {
					GMDql.showException(DialogSearchTest.this, t);
				}
			}

			if (wordNames == null)
				return;
			List<String> filterWordNames = new ArrayList<String>();
			// A stopped thread returns without touching listWords, so only the newest filter's
			// list is shown.
			for (int i = 0; i < wordNames.size(); i++) {
				if (stopped)
					return;
				if (p == null) {
					filterWordNames.add(wordNames.get(i));
				} else {
					// find matches anywhere in the word and ignores case, e.g. filter "ord" keeps
					// "Order".
					Matcher m = p.matcher(wordNames.get(i));
					if (m.find()) {
						filterWordNames.add(wordNames.get(i));
					}
				}
			}
			// The filtered list is set on the event thread, since Swing components are updated
			// there.
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					listWords.setListData(filterWordNames);
				}
			});
		}
	}
	
	/**
	 * DQL查询执行线程
	 *
	 */
	class DQLQueryThread_2 extends Thread {
		private String strDql; // DQL表达式
		private int dispRows; // 显示行数

		/**
		 * 构造函数
		 * @param strDql DQL表达式
		 * @param dispRows 显示行数
		 */
		public DQLQueryThread_2(String strDql, int dispRows) {
			this.strDql = strDql;
			this.dispRows = dispRows;
		}

		/**
		 * 运行
		 */
		public void run() {
			Object val;
			try {
				//执行查询
				Object data = dqlQuery(strDql, dispRows);
				val = data;
				// The table update and the switch to the data tab are posted to the event thread;
				// a display error is posted again as a separate task.
				SwingUtilities.invokeLater(new Thread() {//运行结果在线程里显示
					public void run() {
						try {
							//前端显示
							panelValue.tableValue.setValue(val, true);
							tabs.setSelectedIndex(TAB_DATA);
						} catch (Exception ex) {
							SwingUtilities.invokeLater(new Thread() {
								public void run() {
									GMDql.showException(DialogSearchTest.this, ex);
								}
							});
						}
					}
				});
			} catch (Exception ex) {
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						GMDql.showException(DialogSearchTest.this, ex);
					}
				});
			} finally {
				// Clearing queryThread here and then refreshing the buttons disables Stop after
				// success, failure or an interrupted run.
				queryThread = null;
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						updateButtonState();
					}
				});
			}
		}
	}
}
