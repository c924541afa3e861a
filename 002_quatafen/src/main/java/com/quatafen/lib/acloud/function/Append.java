/*
 * Implements the append member function for a composite table whose file is held in a cache over
 * remote storage. calculate checks the single parameter, opens the base table and turns the
 * argument into a cursor. With option y it returns an in-memory group over the table and writes
 * nothing. Otherwise, holding the table's lock, it routes file access through a temporary local
 * file, appends, closes, uploads through finish and then drops the local cached copy.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.IFile;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dw.ColPhyTable;
import com.quatafen.dw.ComTable;
import com.quatafen.dw.IPhyTable;
import com.quatafen.dw.PhyTable;
import com.quatafen.dw.PhyTableGroup;
import com.quatafen.ecloud.dw.TemporaryAccessFile2;
import com.quatafen.ecloud.env.CacheFile;
import com.quatafen.ecloud.env.FileCache;
import com.quatafen.expression.FileFunction;
import com.quatafen.resources.EngineMessage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * func 的 append 成员函数
 * func.append(cs)
 */
public class Append extends FileFunction {
	public Object calculate(Context ctx) {
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("append" + mm.getMessage("function.missingParam"));
		} else if (!param.isLeaf()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("append" + mm.getMessage("function.invalidParam"));
		}

		// A column table that is not in the pure format is rejected before any data is read.
		PhyTable table = ComTable.openBaseTable(file, ctx);
		if (table instanceof ColPhyTable) {
			ColPhyTable colTable = (ColPhyTable)table;
			if (!colTable.getGroupTable().isPureFormat()) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("dw.oldVersion2"));
			}
		}
		
		Object obj = param.getLeafExpression().calculate(ctx);
		ICursor cursor;
		if (obj instanceof ICursor) {
			cursor = (ICursor) obj;
		} else if (obj instanceof Sequence) {
			cursor = ((Sequence)obj).cursor();
		} else {
			// A null argument appends nothing and returns the opened table.
			if (obj == null) return table;
			
			MessageManager mm = EngineMessage.get();
			throw new RQException("append" + mm.getMessage("function.paramTypeError"));
		}
		
		File file = null;
		try {
			synchronized(table) {
				// With y, all rows are fetched into memory and attached to a PhyTableGroup, so no
				// file is touched.
				if (option != null && option.indexOf('y') != -1) {
					PhyTableGroup tg = new PhyTableGroup(null, new IPhyTable[]{(IPhyTable)table}, 
							null, null, ctx);
					Sequence seq = cursor.fetch();
					tg.setMemoryTable(seq);
					return tg;
				}
				
				ComTable comTable = ((PhyTable)table).getGroupTable();
				FileObject fo = comTable.getFileObject();
				
				// 重新建一个本地临时文件存放追加的数据
				file = FileObject.createTempFileObject().getLocalFile().file();
				RandomAccessFile raf = comTable.getRaf();
				TemporaryAccessFile2 taf = new TemporaryAccessFile2(file, raf, fo, null, comTable.getBlockSize());
				// The raf is replaced before append, so the append runs against a
				// TemporaryAccessFile2 that wraps both the temporary file and the original raf.
				comTable.setRaf(taf);
				((IPhyTable)table).append(cursor, option);
				((IPhyTable)table).close();
				
				// upload到服务器
				taf.finish();
				
				// 删除本地缓存文件
				CacheFile cf = (CacheFile)this.file.getFile();
				FileCache fc = cf.getCache();
				fc.deleteLocalFile();
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			if (file != null) {
				file.delete();
			}
		}
		
		return this.file;
	}
	
	/**
	 * Accepts only file objects backed by a CacheFile, which calculate later casts to without
	 * checking.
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
