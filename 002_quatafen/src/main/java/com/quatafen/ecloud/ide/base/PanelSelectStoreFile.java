/*
 * Swing panel that browses the file store of the current ComputeEnv as a lazily loaded tree and
 * lets the user pick one directory or check a set of files. Listings come from
 * FileService.getStoreFileInfos through loadCloudFileTree, which also loads one level below the
 * node it lists. Deeper levels load when a node is about to expand, when setSelectedDir walks a
 * path, or when getSelectedFiles collects checked files. In file mode each node has a check state
 * (0 unchecked, 1 checked, 2 partly checked), which mouse handlers push down to loaded descendants
 * and roll up to ancestors. isInit keeps the expansion listener idle during construction and
 * setSelectedDir.
 */
package com.quatafen.ecloud.ide.base;

import com.quatafen.app.common.AppUtil;
import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.resources.IdeCloudMessage;
import com.quatafen.ecloud.server.debug.file.FileService;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.base.FileTreeNodeEE;
import com.quatafen.ide.spl.base.FileTreeRender;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/**
 * 选择存储文件或目录面板
 *
 */
public class PanelSelectStoreFile extends JPanel {
    private static final long serialVersionUID = 1L;
    private boolean selectDir = false; // 是选择文件还是目录
    /**
     * Starts true so that the will-expand listener stays idle while initUI builds the tree and
     * loads the root.
     */
    private boolean isInit = true; // 是否正在初始化中
    private Component parentComponent; // 父容器
    private JTree cloudTree; // 树结构
    private FileTreeNode root; // 树结构的根节点
    private JScrollPane jSPTree; // 滚动条容器

    /**
     * 构造函数
     * 
     * @param parent    父面板
     * @param selectDir true选取目录，false选取文件
     */
    public PanelSelectStoreFile(Component parent, boolean selectDir) {
        super(new BorderLayout());
        parentComponent = parent;
        this.selectDir = selectDir;
        try {
            initUI();
        } finally {
            // The finally block clears the flag even if initUI throws, so later expansions still
            // load their nodes.
            isInit = false;
        }
    }

    /**
     * 设置选中目录
     * 
     * @param filePath 目录全路径
     */
    public void setSelectedDir(String filePath) {
        // A null or invalid path leaves the current selection as it is.
        if (!StringUtils.isValidString(filePath)) {
            return;
        }
        try {
            isInit = true;
            // Each "/"-separated segment is matched against the titles of the current node's
            // children. For "a/b", the root child titled "a" is found and loaded if needed, and
            // then its children are searched for "b". A leading or doubled slash gives an empty
            // segment, which stops the walk with nothing selected.
            String[] paths = filePath.split("/");
            FileTreeNode pNode = root, selectNode = null;
            for (String path : paths) {
                if (!StringUtils.isValidString(path)) {
                    selectNode = null;
                    break;
                }
                selectNode = null;
                for (int i = 0; i < pNode.getChildCount(); i++) {
                    FileTreeNode childNode = (FileTreeNode) pNode.getChildAt(i);
                    if (!path.equals(childNode.getTitle())) {
                        continue;
                    }
                    if (childNode.isDir() && !childNode.isLoaded()) {
                        // Listing the matched directory fills in its children, which the next
                        // segment is matched against.
                        loadCloudFileTree(childNode, true);
                    }
                    selectNode = childNode;
                    break;
                }
                // When no child matches, the walk stops and the existing selection is kept.
                if (selectNode == null) {
                    break;
                }
                pNode = selectNode;
            }

            if (selectNode != null) {
                // Selecting the path can expand its ancestors. isInit is still true here, so the
                // listener does not load during that expansion.
                cloudTree.setSelectionPath(new TreePath(selectNode.getPath()));
            }
        } finally {
            isInit = false;
        }
    }

    /**
     * 获取选中的目录
     * 
     * @return 目录全路径
     */
    public String getSelectedDir() {
        // The root is selected from the start. For the root this returns "", since the root holds
        // a String rather than a FileInfo.
        FileTreeNode node = (FileTreeNode) cloudTree.getSelectionPath().getLastPathComponent();
        String filePath = getFullPath(node);
        return filePath;
    }

    /**
     * 获取选中的文件集合
     * 
     * @return List<String> 选中的文件集合
     */
    public List<String> getSelectedFiles() {
        // Collection starts at the root's children whatever the root's own state is. Each entry is
        // built by getFullPath, for example "a/b/f.txt".
        List<String> files = new ArrayList<>();
        getSelectedFiles(root, files);
        return files;
    }

    /**
     * 设置可用或者禁用
     * 
     * @param bEnabled true:可用  false:禁用
     */
    public void setComEnabled(boolean bEnabled) {
        // In Swing, disabling a container does not disable its children, so the tree is switched
        // separately.
        super.setEnabled(bEnabled);
        cloudTree.setEnabled(bEnabled);
    }

    /**
     * 递归获取选中的文件集合
     * 
     * @param pNode 父节点
     * @param files 选中的文件集合
     */
    private void getSelectedFiles(FileTreeNode pNode, List<String> files) {
        // Directories in state 0 are skipped; those in states 1 and 2 are searched. Only files in
        // state 1 are collected, and directories not yet loaded are loaded before being visited.
        for (int i = 0; i < pNode.getChildCount(); i++) {
            FileTreeNode childNode = (FileTreeNode) pNode.getChildAt(i);
            if (childNode.isDir()) {
                // 0:未选中
                if (childNode.getSelectedState() == 0) {
                    continue;
                }
                if (!childNode.isLoaded()) {
                    // A directory loaded here gives its new children its own state only if that
                    // state is 1. A checked directory therefore yields checked files, which are
                    // then collected, while a partly checked one yields unchecked files.
                    loadCloudFileTree(childNode, false);
                }
                getSelectedFiles(childNode, files);
            } else {
                // 1:选中
                if (childNode.getSelectedState() != 1) {
                    continue;
                }
                files.add(getFullPath(childNode));
            }
        }
    }

    /**
     * 新建树节点
     * 
     * @param obj 节点元素
     * @return 新建的树节点
     */
    private FileTreeNode newFileTreeNode(Object obj) {
        // Check boxes appear only when picking files. In directory mode the nodes are plain.
        FileTreeNode node = new FileTreeNode(obj, (byte) 2);
        if (!selectDir) {
            node.setCheckNode(true);
        }
        return node;
    }

    /**
     * 初始化组件
     */
    private void initUI() {
        cloudTree = new JTree();
        // The root holds the message text rather than a FileInfo, so getFullPath gives "" for it,
        // and its listing is requested with an empty path.
        root = newFileTreeNode(IdeCloudMessage.get().getMessage("panelselectstorefile.root"));
        root.setTitle(IdeCloudMessage.get().getMessage("panelselectstorefile.root"));
        root.setDir(true);
        root.setExpanded(true);
        cloudTree.setModel(new DefaultTreeModel(root));
        cloudTree.setSelectionPath(new TreePath(root.getPath()));
        cloudTree.setCellRenderer(new FileTreeRender());
        cloudTree.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
        dtsm.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
        cloudTree.setSelectionModel(dtsm);
        cloudTree.addMouseListener(new mTree_mouseAdapter());
        cloudTree.addTreeWillExpandListener(new TreeWillExpandListener() {
            // Nothing is loaded while isInit is set or for a node already loaded. Otherwise the
            // node is listed and the structure is refreshed so that its new children appear.
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                if (isInit) {
                    return;
                }
                TreePath path = event.getPath();
                if (path == null) {
                    return;
                }
                FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
                if (node == null || node.isLoaded()) {
                    return;
                }
                loadCloudFileTree(node, true);
                node.setExpanded(true);
                nodeStructureChanged(node);
            }

            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                TreePath path = event.getPath();
                if (path == null) {
                    return;
                }
                FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
                if (node == null) {
                    return;
                }
                // Only the node's own expanded flag is cleared, and its loaded children stay in
                // place.
                node.setExpanded(false);
            }
        });
        jSPTree = new JScrollPane(cloudTree);
        add(jSPTree, BorderLayout.CENTER);
        // The root starts unchecked, so the children loaded next inherit state 0.
        root.setSelectedState((byte) 0);
        loadCloudFileTree(root, true);
        root.setExpanded(true);
        nodeStructureChanged(root);
        // The root is selected again after the structure refresh, so a selection path exists when
        // getSelectedDir is first called.
        cloudTree.setSelectionPath(new TreePath(root.getPath()));
    }

    /**
     * 根据指定的节点载入其下的目录或文件
     * 
     * @param pNode 父节点
     * @param first 如果是true：加载其下所有节点，false: 只加载当前节点
     */
    protected void loadCloudFileTree(FileTreeNode pNode, boolean first) {
        // Existing children are dropped first, so a reload replaces them, and any check states set
        // on them are lost.
        pNode.removeAllChildren();
        StoreProvider sp = ComputeEnv.instance().getStoreProvider();
        StoreOption so = ComputeEnv.instance().getStoreOption();
        // With no store provider or option, or when the listing is null or empty, the method
        // returns before setLoaded. The node then stays unloaded and is listed again on a later
        // expansion.
        if (sp == null || so == null) {
            return;
        }
        String nodePath = getFullPath(pNode);
        List<FileInfo> fileList = FileService.getStoreFileInfos(nodePath, null, sp, so);
        if (fileList == null || fileList.isEmpty()) {
            return;
        }

        // With first=true, each subdirectory is itself listed with first=false. Expanding "a"
        // therefore loads a's entries and each child directory's entries, while deeper directories
        // wait for their own expansion.
        for (FileInfo fi : fileList) {
            if (fi.isDirectory()) {
                FileTreeNode dirNode = newFileTreeNode(fi);
                dirNode.setTitle(fi.getFilename());
                dirNode.setDir(true);
                pNode.add(dirNode);
                // Only a checked parent (state 1) passes its state down. A partly checked parent
                // (state 2) gives its new children 0.
                dirNode.setSelectedState(pNode.getSelectedState() == 1
                        ? (byte) 1
                        : (byte) 0); // 下级文件与上级目录的选中一样
                if (first) {
                    loadCloudFileTree(dirNode, false);
                }
            } else {
                // In directory mode, files are left out of the tree entirely.
                if (selectDir) {
                    continue;
                }
                FileTreeNode node = newFileTreeNode(fi);
                node.setTitle(fi.getFilename());
                // Files are marked loaded because they have no listing of their own.
                node.setLoaded(true);
                node.setSelectedState(pNode.getSelectedState() == 1
                        ? (byte) 1
                        : (byte) 0); // 下级文件与上级目录的选中一样
                pNode.add(node);
            }
        }
        // The node is marked as loaded, so the next expansion or setSelectedDir keeps its
        // children and their check states.
        pNode.setLoaded(true);
    }

    /**
     * 获取节点的全路径
     * 
     * @param node 已知节点
     * @return 节点的全路径
     */
    public static String getFullPath(FileTreeNode node) {
        // Nodes whose object is not a FileInfo, such as the root, give "". For a FileInfo node,
        // the path is its getName() value preceded by the titles of its FileInfo ancestors below
        // the root, joined with "/". For example, a node named "f.txt" under directories titled
        // "a" and then "b" gives "a/b/f.txt".
        if (node == null)
            return "";
        if (node.getUserObject() instanceof FileInfo) {
            String path = node.getName();

            FileTreeNode pNode = (FileTreeNode) node.getParent();
            while (pNode != null && !pNode.isRoot()) {
                String p = pNode.getTitle();
                if (StringUtils.isValidString(p) && pNode.getUserObject() instanceof FileInfo) {
                    path = p + "/" + path;
                }
                pNode = (FileTreeNode) pNode.getParent();
            }
            return path;
        }
        return "";
    }

    /**
     * 设置子节点的选中状态
     * 
     * @param pNode 父节点
     * @param state 节点选中状态
     */
    private void setSubNodesSelected(FileTreeNode pNode, byte state) {
        // Recurses through loaded descendants only. Unloaded directories get their state when they
        // are loaded, through the inheritance in loadCloudFileTree.
        FileTreeNode subNode;
        for (int i = 0; i < pNode.getChildCount(); i++) {
            subNode = (FileTreeNode) pNode.getChildAt(i);
            subNode.setSelectedState(state);
            setSubNodesSelected(subNode, state);
        }
    }

    /**
     * 设置父节点的选中状态
     * 
     * @param node 子节点 
     */
    private void setParentNodesSelected(FileTreeNode node) {
        FileTreeNode subNode;
        FileTreeNode pNode;
        int i;
        // Walks up to and including the root, recomputing each ancestor from all its children. The
        // highest child state is taken, and a 1 not shared by every child becomes 2: {1,1} gives
        // 1, {1,0} gives 2, {2,1} gives 2 and {0,0} gives 0.
        while (node.getParent() instanceof FileTreeNode) {
            pNode = (FileTreeNode) node.getParent();
            byte tempState = 0;
            boolean allSelected = true;
            for (i = 0; i < pNode.getChildCount(); i++) {
                subNode = (FileTreeNode) pNode.getChildAt(i);
                if (subNode.getSelectedState() != 1) {
                    allSelected = false;
                }
                if (subNode.getSelectedState() > tempState) {
                    tempState = subNode.getSelectedState();
                }
            }
            if (tempState == 1) {
                if (!allSelected) {
                    // 2:部分选中
                    tempState = 2;
                }
            }
            pNode.setSelectedState(tempState);
            node = pNode;
        }
    }

    /**
     * 刷新所有层级节点
     * 
     * @param node 父节点
     */
    protected void nodeStructureChanged(FileTreeNode node) {
        // A structure change makes the tree re-read the node's children, while nodeChanged below
        // only refreshes the node itself.
        if (node != null) {
            ((DefaultTreeModel) cloudTree.getModel()).nodeStructureChanged(node);
        }
    }

    /**
     * 刷新当前节点
     * 
     * @param node 父节点
     */
    protected void nodeChanged(FileTreeNode node) {
        if (node != null) {
            ((DefaultTreeModel) cloudTree.getModel()).nodeChanged(node);
        }
    }

    /**
     * Mouse handling for the tree: a left double-click checks a row and its subtree, a press on a
     * row's check-box area toggles it, and a right-button release selects the nearest row.
     */
    class mTree_mouseAdapter implements MouseListener
    {
        public void mouseClicked(MouseEvent e)
        {
            if( e.getButton() != MouseEvent.BUTTON1 )return;

            // A double-click always sets state 1, also on nodes without a check box, and it uses
            // the row nearest to the click point.
            if( e.getClickCount() == 2 ){
                TreePath path = cloudTree.getClosestPathForLocation(e.getX(), e.getY());
                if( path == null ) return;

                FileTreeNode node = (FileTreeNode)path.getLastPathComponent();
                byte newState = 1; 
                node.setSelectedState(newState);
                setSubNodesSelected(node, newState);
                setParentNodesSelected(node);
                nodeChanged(node);
                cloudTree.setSelectionPath(path);
                return;
            }
        }

        public void mouseEntered(MouseEvent e){
        }
        public void mouseExited(MouseEvent e){
        }

        /**
         * Uses the exact row under the point, unlike the other handlers, and acts only on check
         * nodes. No mouse button test is made here.
         */
        public void mousePressed(MouseEvent e){
            JTree mTree = (JTree)e.getSource();
            TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
            if( path == null ) return;
            FileTreeNode node = (FileTreeNode)path.getLastPathComponent(); 
            if(!node.isCheckNode()){
                return;
            }
            int x = e.getX();
            int level = node.getLevel();
            // The check box counts as hit when x lies strictly between level*20 and level*20+22.
            // For a level-1 node that is x from 21 to 41.
            if( x < 22 + level * 20 && x > level * 20  ){
                byte oldState = node.getSelectedState();
                byte newState;
                // Unchecked becomes checked, and checked or partly checked becomes unchecked.
                switch(oldState){
                case 0:
                    newState = 1;
                    break;
                case 2:
                case 1:
                default:
                    newState = 0;
                }
                node.setSelectedState(newState);
                setSubNodesSelected(node, newState);
                setParentNodesSelected(node);
                nodeChanged(node);
            }
        }

        public void mouseReleased(MouseEvent e){
            // A right-button release only moves the selection to the nearest row and leaves check
            // states unchanged.
            if (e.getButton() != MouseEvent.BUTTON3)
                return;
            TreePath path = cloudTree.getClosestPathForLocation(e.getX(), e.getY());
            if (path == null)
                return;
            cloudTree.setSelectionPath(path);
        }
    }

    /**
     * An inner, non-static node class, so that getDispIcon can pass the panel's parentComponent to
     * the icon loader.
     */
    class FileTreeNode extends FileTreeNodeEE {
        private static final long serialVersionUID = 1L;

        public FileTreeNode(Object data, byte leaftype) {
            super(data, leaftype);
        }

        public ImageIcon getDispIcon() {
            String imgPath = "/com/quatafen/ide/common/resources/tree";
            // Icon names are formed by appending to the ".../tree" prefix, for example
            // ".../treefolder.gif". SPL files use a separate full path instead.
            if (getLevel() == 0) {
                // 根节点
                imgPath += "cloud.gif";
            } else if (isDir) {
                // 目录
                imgPath += "folder.gif";
            } else {
                // 文件
                Object data = getUserObject();
                String fileName;
                if (data instanceof FileInfo) {
                    fileName = ((FileInfo) data).getFilename();
                } else {
                    // Non-FileInfo data on a file node is cast to String to get a file name.
                    fileName = (String) data;
                }
                if (AppUtil.isSPLFile(fileName)) {
                    imgPath = "/com/quatafen/ide/common/resources/file_spl.png";
                } else {
                    imgPath += "new.gif";
                }
            }
            ImageIcon img = GMSpl.getImageIcon(parentComponent, imgPath);
            return img;
        }
    }
}
