/*
 * Transfers a file through the QvsObject bound as the left operand. With only a local value it
 * uploads that path; otherwise it downloads the remote path to the local path. Each side may be a
 * two-part parameter whose second part is evaluated and passed along. The result is true on
 * success and false when the transfer throws.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.IParam;
import com.quatafen.resources.EngineMessage;

/**
 * load函数的实现.
 */
public class Load extends QVSFunction {

	public Object calculate(Context ctx) {
		IParam load_Param = null;
		{
			load_Param = this.param;
		}
		if (load_Param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("load" + mm.getMessage("function.invalidParam"));
		}
		IParam local_ = null;
		IParam remote_ = null;

		char type = load_Param.getType();
		int size = load_Param.getSubSize();
		// Accepts a single value or a two-part local pair as upload forms, and local,remote with
		// either side optionally paired; e.g. (a, b:z) downloads b to a, passing z.
		if (load_Param.isLeaf()) {
			local_ = load_Param;
		} else if (type == IParam.Colon && size == 2) {
			local_ = load_Param;
		} else if (type == IParam.Comma && size == 2) {
			local_ = load_Param.getSub(0);
			remote_ = load_Param.getSub(1);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("load" + mm.getMessage("function.invalidParam"));
		}
		IParam lz = null;
		IParam rz = null;
		if (local_ != null && local_.isLeaf() == false) {
			lz = local_.getSub(1);
			local_ = local_.getSub(0);
		}
		if (remote_ != null && remote_.isLeaf() == false) {
			rz = remote_.getSub(1);
			remote_ = remote_.getSub(0);
		}
		Object local_o = local_ == null ? null : local_.getLeafExpression().calculate(ctx);
		Object remote_o = remote_ == null ? null : remote_.getLeafExpression().calculate(ctx);
		Object obj = null;

		boolean upmode = false;
		if (local_o != null & remote_o == null) {
			upmode = true;
			obj = local_o;
		} else {
			obj = remote_o;
		}

		// The chosen value must be a String; any other type fails this cast before the try block
		// is reached.
		String path = (String) obj;

		Object zvalue = null;
		try {
			if (upmode) {
				if (lz != null) {
					zvalue = lz.getLeafExpression().calculate(ctx);
				}
				qvs.upload(path, zvalue);
			} else {
				if (rz != null) {
					zvalue = rz.getLeafExpression().calculate(ctx);
				}
				qvs.download(path, (String) local_o, zvalue);
			}
		} catch (Exception e) {
			Logger.debug(e);
			return false;
		}

		return true;
	}
}
