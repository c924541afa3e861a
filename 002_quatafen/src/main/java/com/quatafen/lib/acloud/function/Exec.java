/*
 * Runs a function on a computing unit through the inherited qvs connection. It sorts the parameter
 * into a function string, an optional argument Sequence and a timeout. The parameter comes in
 * three shapes: a single expression, "func;timeout", or "func,arg1,arg2…". The evaluated pieces go
 * to qvs.exec together with the function option.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.IParam;
import com.quatafen.resources.EngineMessage;

/**
 * Exec执行一个计算单元上的函数
 *
 *
 */
public class Exec extends QVSFunction{

	
	
	
	@Override
	public Object calculate(Context ctx) {
		// 120 is the default passed to qvs.exec whenever no timeout parameter is given.
		Integer timeout = 120;
		IParam splx_p_Param =null;
		if(param.isLeaf()){//如果是集合中的元素
			timeout = 120;
			splx_p_Param = param;
		}else if(param.getType()==IParam.Semicolon){//如果是exec的参数,则获取第一个参数,获取计算单元服务的函数
			// The part before the semicolon may itself be a leaf or a comma list. The leaf-or-list
			// test below handles both.
			splx_p_Param = this.param.getSub(0); 
			if(param==null) {
				timeout = 120;
			}else {
				IParam timeoutParam = this.param.getSub(1);//获取参数，设置执行超时时间
				if(timeoutParam!=null) {
					Object ct = timeoutParam.getLeafExpression().calculate(ctx);
					// The timeout expression must evaluate to an Integer. Any other type fails
					// this cast.
					timeout = (Integer)ct;
				}else {
					timeout = 120;
				}

			}
		}else if(param.getType()==IParam.Comma){//函数的参数iParam是一个comma型,那么直接获取函数
			splx_p_Param = param;
		}
		
		//如果第一个参数为空，则抛出异常
		if(splx_p_Param==null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("connect"+mm.getMessage("function.invalidParam"));
		}

		// In the leaf form there are no separate arguments, so null is passed instead of a
		// Sequence.
		if(splx_p_Param.isLeaf()) {//如果是文件或模板函数，则直接返回计算结果
			Object obj = splx_p_Param.getLeafExpression().calculate(ctx);//解析出来格式是函数(参数)
			if(obj instanceof String){//如果是字符串
				String splx = (String)obj;
				try {
					return qvs.exec(splx,option,null,timeout);//qvs根据处理单元的样式执行对应的方法，并得到返回参数
				}catch (Exception e) {
					Logger.debug(e);
					// Failures here are logged at debug level and rethrown wrapped whole. The
					// comma path below keeps only the message.
					throw new RuntimeException(e);
				}
			}else {
				MessageManager mm = EngineMessage.get();
				throw new RQException("exec"+mm.getMessage("function.paramTypeError"));
			}		

		}else{
			IParam sub0 = splx_p_Param.getSub(0);
			Object obj = sub0.getLeafExpression().calculate(ctx);
			if(!(obj instanceof String)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("exec"+mm.getMessage("function.paramTypeError"));
			}
			String splx = (String)obj;	

			int size = splx_p_Param.getSubSize();

			Sequence q = new Sequence();
			// Arguments are taken from index 1 onward, in order. A null sub is skipped, so it adds
			// no placeholder and later arguments move down one position.
			for(int i=1;i<size;i++) {
				IParam sub = splx_p_Param.getSub(i);
				if(sub==null)continue;
				Object val = sub.getLeafExpression().calculate(ctx);
				q.add(val);
			}

			try {
				return qvs.exec(splx,option,q,timeout);//qvs根据处理单元的样式执行对应的方法，并得到返回参数
			}catch (Exception e) {
				throw new RQException(e.getMessage());	
			}
		}


	}

}
