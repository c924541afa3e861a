// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.spl;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.quatafen.common.Area;
import com.quatafen.common.CellLocation;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.custom.FileInfo;

/**
 * The IDE's view of a cloud client: the IDE reaches the client only through this interface, which
 * declares the public methods of the built implementation. An area is 0 the store, 1 the main
 * path.
 */
public interface ICloudClient {
	byte getType();

	String getName();

	String getAppName();

	String getAppUrl();

	void setConnectTimeout(Integer timeout);

	void setShowMessage(boolean showMessage);

	boolean login(String verify) throws Exception;

	void logout();

	// remote files
	List<FileInfo> listFiles(String path, byte area);

	List<FileInfo> listFiles(String path, String fileExts, byte area);

	void upload(String fileName, File localFile, boolean isCover, byte area);

	void save(String fileName, byte[] fileBytes, byte area);

	InputStream open(String fileName, byte area);

	void downloadFile(String fileName, File localFile, byte area);

	void downloadDir(String cloudDirPath, File localDir, boolean containsSubDir, boolean skipDupName, byte area);

	void remove(String filePath, byte area);

	void resumableUpload(String fileName, File localFile, boolean isCover, byte area) throws Exception;

	void resumableDownloadFile(String cloudFilePath, File localFile, byte area) throws Exception;

	void resumableDownloadDir(String cloudDirPath, File localDir, boolean containsSubDir, int option, byte area)
			throws Exception;

	void resumableDownloadDir(String cloudDirPath, File localDir, boolean containsSubDir, int option, byte area,
			IMessageHandler mh) throws Exception;

	void resumableDownloadAreaDir(String cloudDirPath, File localDir, boolean containsSubDir, int option, byte area,
			IMessageHandler mh) throws Exception;

	// remote debugger
	Integer createDebugger(String spl, byte area);

	void setContextParams(Integer debuggerId, ParamList pl);

	void setExp(Integer debuggerId, int row, int col, String exp);

	void setExps(Integer debuggerId, Map<String, String> expMap);

	List<String> insertCol(Integer debuggerId, int col, int count);

	void addCol(Integer debuggerId, int count);

	List<String> removeCol(Integer debuggerId, int col, int count);

	List<String> insertRow(Integer debuggerId, int row, int count);

	void addRow(Integer debuggerId, int count);

	List<String> removeRow(Integer debuggerId, int row, int count);

	List<String> cut(Integer debuggerId, Area fromArea, Area toArea);

	CellLocation run(Integer debuggerId);

	CellLocation runNext(Integer debuggerId);

	CellLocation runTo(Integer debuggerId, int row, int col, List<CellLocation> breakPoints);

	void runCell(Integer debuggerId, int row, int col);

	StepInfo stepInto(Integer debuggerId, int row, int col);

	Object calcReturnValue(Integer debuggerId, int row, int col);

	Object getValue(Integer debuggerId, int row, int col);

	Sequence getSegmentValue(Integer debuggerId, int row, int col, int from, int num);

	Sequence peek(Integer debuggerId, int row, int col, int n);

	Object calcExp(Integer debuggerId, String expStr);

	boolean hasReturn(Integer debuggerId);

	byte[][] getCellDispTypes(Integer debuggerId);

	void interrupt(Integer debuggerId);

	void stopRun(Integer debuggerId);

	void resetCellSet(Integer debuggerId);

	void resetGlobal(Integer debuggerId);

	ParamList getContextParamList(Integer debuggerId);

	HashMap<String, Param[]> getSpaceParams(Integer debuggerId);

	ParamList getEnvParamList(Integer debuggerId);

	Object[] bindParamsGet(Integer debuggerId);

	void closeSpace(Integer debuggerId);

	void close(Integer debuggerId);

	void closeDebugger();
}
