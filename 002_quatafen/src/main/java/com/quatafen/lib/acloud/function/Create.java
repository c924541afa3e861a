/*
 * Implements create for a composite table file held in remote storage through a local cache.
 * calculate parses the columns, which may be followed by a distribution expression and a block
 * size. It builds an empty column table, or a row table with option r, over a ByteBufferAccessFile
 * on a local temp file. It then uploads that buffer to the default remote store and deletes the
 * temp file. Without option y an existing target is an error; with y the table is rebuilt and
 * uploaded anyway.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.IFile;
import com.quatafen.dw.ColComTable;
import com.quatafen.dw.ComTable;
import com.quatafen.dw.RowComTable;
import com.quatafen.ecloud.dw.ByteBufferAccessFile;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.expression.Expression;
import com.quatafen.expression.FileFunction;
import com.quatafen.expression.IParam;
import com.quatafen.resources.EngineMessage;

import java.io.File;

/**
 * func 的 Create 成员函数
 * 创建组表文件
 * funcCreate@y()
 */
public class Create extends FileFunction {
	public Object calculate(Context ctx) {
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("create" + mm.getMessage("function.missingParam"));
		}

		IParam colParam = param;
		Expression distributeExp = null;
		String distribute = null;
		Integer blockSize = null;
		// A ';' form is (cols; distribute) or (cols; distribute; blockSize), so it must have
		// exactly two or three sections. The distribution expression is kept as its text.
		if (param.getType() == ';') { // 有按值分段的参数
			int size = param.getSubSize();
			if (size != 2 && size != 3) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("create" + mm.getMessage("function.invalidParam"));
			}

			colParam = param.getSub(0);
			if (colParam == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("create" + mm.getMessage("function.invalidParam"));
			}

			IParam expParam = param.getSub(1);
			if (expParam != null) {
				distributeExp = expParam.getLeafExpression();
				distribute = distributeExp.toString();
			}
			
			if (size == 3) {
				IParam blockSizeParam = param.getSub(2);
				if (blockSizeParam != null) {
					// A value that does not parse as an integer is ignored, and blockSize stays
					// null.
					String b = blockSizeParam.getLeafExpression().calculate(ctx).toString();
					try {
						blockSize = Integer.parseInt(b);
					} catch (NumberFormatException e) {
					}
				}
			}
		}

		String[] cols;
		// Each column section must be an identifier, so (a,b,c) gives cols {a, b, c}, and a single
		// leaf gives one column.
		if (!colParam.isLeaf()) { // 新建的文件字段数多于一个
			int size = colParam.getSubSize();
			cols = new String[size];
			for (int i = 0; i < size; ++i) {
				IParam sub = colParam.getSub(i);
				if (sub == null) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("create" + mm.getMessage("function.invalidParam"));
				}

				cols[i] = sub.getLeafExpression().getIdentifierName();
			}
		} else {
			cols = new String[]{colParam.getLeafExpression().getIdentifierName()};
		}

		FileObject fo = file;
		String opt = option;
		boolean exist = fo.isExists();
		boolean append = opt != null && opt.indexOf('y') != -1;
		// Option y overwrites. Otherwise the file is created only if it does not exist yet.
		if (append || !fo.isExists()) {
			File file = null;
			if (append) {
				exist = fo.isExists();
			}
			
			try {
				// 在本地生成组表文件
				ComTable table = null;
				file = FileObject.createTempFileObject().getLocalFile().file();
				ByteBufferAccessFile raf = new ByteBufferAccessFile(file, null);
				// Only an r in the option string selects the row layout. No option, or any option
				// without r, gives the column layout.
				if (opt == null || opt.indexOf('r') == -1) {
					table = new ColComTable(file, raf, cols, distribute, opt, blockSize, ctx);
				} else {
					table = new RowComTable(file, raf, cols, distribute, opt, blockSize, ctx);
				}
				((ComTable)table).close();
				
				// upload到服务器
				CacheFile cf = (CacheFile)fo.getFile();
				FileCache fc = cf.getCache();
				String bucketName = fc.getBucketName();
				String objectName = fc.getObjectName();
				// The remote name is bucket/object. For example, bucket "b1" with object "t/x.ctx"
				// gives "b1/t/x.ctx". On a path store the object name is already the whole path.
				StoreProvider sp = RemoteStoreManager.instance().getDefault().getStoreProvider();
				String fname = ImFile.isPathStore(sp.getType()) ? objectName : bucketName + "/" + objectName;
				// The upload reads from raf's buffer after close, not from the temp file. The
				// final argument is passed as true.
				sp.upload(sp.getStoreOption(), fname, raf.getBuffer(), true);
				
				return this.file;
			} catch (Exception e) {
				throw new RQException(e.getMessage(), e);
			} finally {
				if (file != null) {
					file.delete();
				}
			}
		} else {
			MessageManager mm = EngineMessage.get();
			// The target exists and y was not given, so the error names the file.
			throw new RQException(mm.getMessage("file.fileAlreadyExist", fo.getFileName()));
		}
	}
	
	/**
	 * Accepts only file objects backed by a CacheFile, the type that calculate casts fo.getFile()
	 * to before reading the bucket and object names.
	 */
	public boolean isLeftTypeMatch(Object obj) {
		if (obj instanceof FileObject) {
			FileObject fo = (FileObject)obj;
			IFile f = fo.getFile();
			if (f instanceof CacheFile) {
				return true;
			}
		}
		
		return false;
	}
	
}
