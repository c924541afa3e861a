/*
 * Runs SPL scripts that have been loaded as PgmCellSet objects, and converts their results for
 * callers. Script parameters are filled either by name (mergeParams, used by executeStoreSPL and
 * executeSPL_multiResultSet) or by position (buildParams, used through runCellSet by executeSPL
 * and jdbcExecuteSPL). In both cases they are set on the Context before the cell set runs. Most
 * runs get a JobSpace attached to the context, which is closed once the run ends. The results are
 * either returned as objects or turned into JSON, CSV or JSON-array text by the splResultTo
 * methods, which recurse into nested sequences.
 */
package com.quatafen.ecloud.vm.service;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.JobSpace;
import com.quatafen.dm.JobSpaceManager;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.vm.QVM;
import com.quatafen.ecloud.vm.common.entity.WrappedArgs;
import com.quatafen.ecloud.vm.util.FileUtils;
import com.quatafen.ecloud.vm.util.SPLFileUtil;
import com.quatafen.expression.fn.CreateUUID;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * SPL脚本执行处理类
 *
 */
@Component
public class SPLService {


	/**
	 * 执行存储中的SPL脚本文件
	 * @param splFile
	 * @param ctx
	 * @param inputParams
	 * @param provider
	 * @param config
	 * @return
	 * @throws Exception
	 */
	public Object executeStoreSPL(String splFile, Context ctx, ParamList inputParams,
                                  StoreProvider provider, StoreOption config) throws Exception {
		// The cell set is read through the store provider and option. Parameters and the context
		// are applied only when ctx is given; with a null ctx, the cell set keeps its own context
		// and parameter defaults.
		PgmCellSet cellSet = SPLFileUtil.toCellSet(provider, config, splFile);
		if (ctx != null) {
			cellSet.setContext(ctx);
			ParamList prepareParams = mergeParams(inputParams, cellSet.getParamList());
			ctx.setParamList(prepareParams);
		}
		// A new job space, named from the current time, is created for each run. The finally block
		// closes it whether execution returns or throws.
		JobSpace js = JobSpaceManager.getSpace("inner_"+System.currentTimeMillis());
		if (ctx != null) {
			ctx.setJobSpace(js);
		}
		try {
			Object execute = cellSet.execute();
			return execute;
		} finally {
			JobSpaceManager.closeSpace(js.getID());
		}
	}

	/**
	 * 执行SPL脚本文件，返回JSON对象
	 * @param wa
	 * @return
	 * @throws Exception
	 */
	public JSONObject runSPL_log_(WrappedArgs wa) throws Exception {
		String file = wa.get(0, String.class);//file path
		ParamList inputParams = wa.get(1, ParamList.class);//params
		String id = wa.get(2, String.class);

		// An invalid string is only logged, and the method carries on with it.
		boolean validString = StringUtils.isValidString(file);
		if(!validString){
			Logger.info("invalid content string"+file);
		}
		// A leading slash is dropped so the path is read as relative. After normalizing, an
		// absolute path or one that climbs above its base is refused; for example, "a/../../b"
		// normalizes to "../b" and is rejected.
		if(file.startsWith("/")){
			file = file.substring(1);
		}
		Path normalized = Paths.get(file).normalize();
		if(normalized.isAbsolute() || normalized.startsWith("..")){
			throw new IllegalArgumentException("invalid file path: "+file);
		}
		List<Object> result = null;
		// The job space id joins the caller's id with the current time. The space's resources, and
		// then the space itself, are closed in the finally block.
		String jsid = "webdirect_"+id+"_"+System.currentTimeMillis();
		JobSpace js = JobSpaceManager.getSpace(jsid);
		try{
			Context ctx = new Context();
			ctx.setJobSpace(js);
			result = this.executeSPL_multiResultSet(file, ctx, inputParams);
			if(result==null){
				return null;
			}
			// With several results, the whole ArrayList goes to the List branch of
			// splResultToString, which nests each converted result under "results".
			if(result.size()>1){//多个结果，比如一个脚本有多个return语句
				return this.splResultToString(result);
			}else if(result.size()==1){//一个结果，比如一个脚本仅有一个return语句
				return this.splResultToString(result.get(0));
			}else{
				return null;
			}
		}catch(Exception e){
			// Any failure is printed and rethrown inside a RuntimeException, so callers only see
			// an unchecked exception.
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			js.closeResource();
			js.close();
		}
	}

	/**
	 * 执行SPL脚本文件，返回结果集列表，元素可能是各种对象，依照结果而定
	 * @param file 脚本文件路径
	 * @param ctx 上下文
	 * @param inputParams 参数
	 * @return
	 * @throws Exception
	 */
	public List<Object> executeSPL_multiResultSet(String file, Context ctx, ParamList inputParams) throws Exception {
		// The script is loaded by path alone, and no job space is made here; runSPL_log_ sets one
		// on ctx before calling.
		PgmCellSet cs = SPLFileUtil.toCellSet2(file);
		if (ctx != null) {
			cs.setContext(ctx);
			ParamList prepareParams = mergeParams(inputParams, cs.getParamList());
			ctx.setParamList(prepareParams);
		}
		cs.execute();
		// Results are drained in order after execution, and an empty list means the script
		// returned nothing.
		ArrayList<Object> list = new ArrayList<>();
		while (cs.hasNextResult()) {
			Object nextResult = cs.nextResult();
			list.add(nextResult);
		}
		return list;
	}

	/**
	 * 参数合并
	 * @param input 输入参数
	 * @param srcpl 源参数
	 * @return input参数存在，则用其替换源参数
	 */
	private ParamList mergeParams(ParamList input, ParamList srcpl) {
		// With no input, the source list itself is returned rather than a new list.
		if(input==null){
			return srcpl;
		}
		ParamList combined = new ParamList();
		if (srcpl != null) {
			for (int i = 0; i < srcpl.count(); i++) {
				Param param = srcpl.get(i);
				String name = param.getName();
				// Only names declared by the script survive. An input value replaces the source
				// one when it is present and non-null, and input names the script lacks are
				// dropped; for example, source (a=1, b=2) with input (b=5, c=9) gives (a=1, b=5).
				Param ip = input.get(name);
				if(ip!=null && ip.getValue()!=null){
					Param p = new Param();
					p.setValue(ip.getValue());
					p.setName(name);
					combined.add(p);
				}else{
					//not setting param 
					combined.add(param);
				}
			}
		}
		return combined;
	}

	/**
	 * 把SPL执行结果转化为JSON对象
	 * @param result
	 * @return
	 * @throws Exception
	 */
	public JSONObject splResultToString(Object result) throws Exception {
		JSONObject jo = new JSONObject();
		if(result!=null){
			Logger.info(result.getClass());
		}
		// Null throws. Date, String and Number each give the same one-row shape: resultType,
		// fields [resultType, resultValue], and a value array holding one object with the class
		// name and the value.
		if (result == null) {
			throw new Exception("none return value");
		} else if (result instanceof Date) {
			jo.put("resultType", result.getClass().getName());
			JSONArray ja = new JSONArray();
			ja.put("resultType");
			ja.put("resultValue");
			jo.put("fields", ja);
			JSONArray ja2 = new JSONArray();
			JSONObject single = new JSONObject();
			single.put("resultType", result.getClass().getName());
			single.put("resultValue", result);
			ja2.put(single);
			jo.put("value", ja2);
		} else if (result instanceof String) {
			jo.put("resultType", result.getClass().getName());
			JSONArray ja = new JSONArray();
			ja.put("resultType");
			ja.put("resultValue");
			jo.put("fields", ja);
			JSONArray ja2 = new JSONArray();
			JSONObject single = new JSONObject();
			single.put("resultType", result.getClass().getName());
			single.put("resultValue", result);
			ja2.put(single);
			jo.put("value", ja2);
		} else if (result instanceof Number) {
			jo.put("resultType", result.getClass().getName());
			JSONArray ja = new JSONArray();
			ja.put("resultType");
			ja.put("resultValue");
			jo.put("fields", ja);
			JSONArray ja2 = new JSONArray();
			JSONObject single = new JSONObject();
			single.put("resultType", result.getClass().getName());
			single.put("resultValue", result);
			ja2.put(single);
			jo.put("value", ja2);
		} else if (result instanceof Table) {// or subclass
			// The fields are the table's field names, and each record becomes one object keyed by
			// them. A field holding a Sequence is converted recursively and sets seq_child "1" on
			// the outer object. A table without records gives an empty value array.
			jo.put("resultType", result.getClass().getName());
			Table t = (Table) result;
			String[] fieldNames = t.dataStruct().getFieldNames();
			JSONArray fieldja = new JSONArray();
			for (int i = 0; i < fieldNames.length; i++) {
				String name = fieldNames[i];
				fieldja.put(name);
			}
			jo.put("fields", fieldja);
			JSONArray ja2 = new JSONArray();
			boolean hasRecord = t.hasRecord();
			if (hasRecord) {
				for (int i = 1; i <= t.length(); i++) {
					JSONObject single = new JSONObject();
					BaseRecord record = t.getRecord(i);
					for (int j = 0; j < fieldNames.length; j++) {
						Object v = record.getFieldValue(fieldNames[j]);
						if (v instanceof Sequence) {
							jo.put("seq_child", "1");
							v = splResultToString(v);
						}
						single.put(fieldNames[j], v);
					}
					ja2.put(single);
				}
			}
			jo.put("value", ja2);
		} else if (result instanceof Sequence) {
			// Each member becomes an object with the single key "values".
			jo.put("resultType", result.getClass().getName());
			Sequence seq = (Sequence) result;
			JSONArray fieldja = new JSONArray();
			fieldja.put("values");
			jo.put("fields", fieldja);
			JSONArray ja2 = new JSONArray();
			for (int i = 1; i <= seq.length(); i++) {
				JSONObject single = new JSONObject();
				Object v = seq.get(i);
				// A nested sequence or record sets seq_child. If the first member is a record, the
				// whole sequence is copied into a Table built on that record's structure and
				// converted as a table instead, so a sequence of records comes out in table shape.
				if (v instanceof Sequence || v instanceof BaseRecord) {
					jo.put("seq_child", "1");
					if(i==1 && (v instanceof BaseRecord)){
						//cast to table
						BaseRecord r = (BaseRecord)v;
						Table t = new Table(r.dataStruct());
						for(int x=1; x<=seq.length(); x++){
							t.insert(x, seq.get(x));
						}
						return splResultToString(t);
					}
					v = splResultToString(v);
				}
				single.put("values", v);
				ja2.put(single);
			}
			jo.put("value", ja2);
		} else if (result instanceof List) {
			// Each list element is converted on its own and gathered under "results", without the
			// fields or value keys.
			jo.put("resultType", result.getClass().getName());
			JSONArray resultJa = new JSONArray();
			List list = (List) result;
			for (int i = 0; i < list.size(); i++) {
				Object object1 = list.get(i);
				JSONObject resultJo = splResultToString(object1);
				resultJa.put(resultJo);
			}
			jo.put("results", resultJa);
		}
		// A type matched by no branch, such as a Boolean, comes back as an object with no keys.
		return jo;
	}

	/**
	 * 把SPL计算结果对象转换成字符串类型
	 * @param result
	 * @return
	 * @throws Exception
	 */
	public String splResultToString2(Object result) throws Exception {
		// Null stays null, and anything else uses its own toString.
		if (result == null) {
			return null;
		} else {
			return result.toString();
		}
	}

	/**
	 * 把SPL计算结果对象转换成CSV文本
	 * @param result
	 * @return
	 * @throws Exception
	 */
	public String splResultToCsvText(Object result) throws Exception {
		// Null gives the text "no return value" rather than null, while a type not listed below,
		// such as a Date, gives null.
		if (result == null) {
			return "no return value";
		} else if (result instanceof String) {
			return result.toString();
		} else if (result instanceof Number) {
			return result.toString();
		} else if (result instanceof Table) {// or subclass
			Table t = (Table) result;
			return FileUtils.toCsvText(t);
		} else if (result instanceof Sequence) {
			Sequence seq = (Sequence) result;
			return FileUtils.toCsvText(seq);
		} else if (result instanceof List) {
			List list = (List) result;
			return FileUtils.toCsvText(list);
		}
		return null;
	}

	/**
	 * 把SPL计算结果对象转换成JSON字符串类型
	 * @param result
	 * @return
	 */
	public String splResultToJsonString(Object result) {
		// Null becomes an empty JSON array, and a single String or Number is wrapped as a
		// one-element array; for example, the string a"b gives ["a\"b"]. Unlisted types give null.
		if (result == null) {
			return "[]";
		} else if (result instanceof String) {
			return "[" + JSONObject.quote(result.toString()) + "]";
		} else if (result instanceof Number) {
			return "[" + result.toString() + "]";
		} else if (result instanceof Table) {// or subclass
			Table t = (Table) result;
			return FileUtils.toJSONArrayText(t);
		} else if (result instanceof Sequence) {
			Sequence seq = (Sequence) result;
			return FileUtils.toJSONArrayText(seq);
		} else if (result instanceof List) {
			List list = (List) result;
			return FileUtils.toJSONArrayText(list);
		}
		return null;
	}

	/**
	 * 执行SPL脚本文件
	 * @param splFile
	 * @param ctx
	 * @param params
	 * @param provider
	 * @param config
	 * @return
	 * @throws Exception
	 */
	public Object executeSPL(String splFile, Context ctx, Sequence params,
			StoreProvider provider, StoreOption config) throws Exception {
		PgmCellSet cellSet = SPLFileUtil.toCellSet(provider, config, splFile);
		// Zero results give null and one result is returned as it is; several come as the Sequence
		// of them, so a single Sequence result looks the same as several results.
		Sequence results = runCellSet(cellSet, ctx, params);
		return results.length() > 1 ? results : results.length() == 1 ? results.get(1) : null;
	}

	/**
	 * 按位置把入参设到源参数上，返回其副本
	 * @param input
	 * @param srcpl
	 * @return
	 */
	private ParamList buildParams(Sequence input, ParamList srcpl) {
		// Values are matched by position: member i+1 of the 1-based Sequence goes to script
		// parameter i, and a missing or null member keeps the script's default. For example, input
		// [10, null] on parameters (x, y, z) sets only x. A null input or a null parameter list
		// gives an empty ParamList.
		if(input==null || srcpl==null){
			return new ParamList();
		}
		if (srcpl != null) {
			for (int i = 0; i < srcpl.count(); i++) {
				Param param = srcpl.get(i);
				Object value = null;
				if(input.length()>i && input.get(i+1)!=null){
					value = input.get(i+1);
				}
				if(value!=null){
					// The script's own Param objects are changed in place, and the context
					// receives a deep clone of the list.
					param.setValue(value);
				}
			}
		}
		return (ParamList) srcpl.deepClone();
	}

	/**
	 * 通过QVM执行splx脚本，结果转换成JSON字符串
	 * @param splFile
	 * @param params
	 * @param token
	 * @param storeOption
	 * @return
	 */
	public String httpRunSplx(String splFile, Sequence params, String token, String storeOption){
		QVM instance = QVM.instance(storeOption);
		// Each call gets a new UUID as its task sequence id for QVM.execute.
		String taskSeq = new CreateUUID().calculate(null).toString();
		Object o = instance.execute(taskSeq, splFile, params, token, null);
		if(o==null){
			return null;
		}
		// A null result from QVM has already returned null above; any other result is rendered by
		// splResultToJsonString.
		o = splResultToJsonString(o);
			return o.toString();
	}


	/**
	 * 执行CellSet类型的SPL脚本，结果合并为序列
	 * @param cellSet
	 * @param ctx
	 * @param params
	 * @return
	 */
	private Sequence runCellSet(PgmCellSet cellSet, Context ctx, Sequence params) {
		// Parameters are filled by position only when ctx is present.
		if (ctx != null) {
			cellSet.setContext(ctx);
			ParamList preparedParams = buildParams(params, cellSet.getParamList());
			ctx.setParamList(preparedParams);
		}
		JobSpace js = JobSpaceManager.getSpace("inner_"+System.currentTimeMillis());
		if (ctx != null) {
			ctx.setJobSpace(js);
		}
		try {
			cellSet.execute();
		} catch (Exception e) {
			// On failure, the job space is closed before rethrowing. A cause whose class name
			// contains threaddeath, in any letter case, is reported as a stopped and possibly
			// cancelled task; any other failure is wrapped as it is.
			JobSpaceManager.closeSpace(js.getID());
			Logger.info(e);
			if (e.getCause() != null){
				if (e.getCause().getClass().getName().toLowerCase().indexOf("threaddeath") >= 0){

					throw new RuntimeException("Thread stoped."+"Task may be canceled.");
				}
			}
			throw new RuntimeException(e);
		}

		// The results are gathered in order into one Sequence: results x,y,z become [x,y,z].
		Sequence seq_result = new Sequence();
		while (cellSet.hasNextResult()) {
			seq_result.add(cellSet.nextResult());
		}

		if (seq_result.length() == 0) {
			Logger.info("no result");
		}

		// The space is closed only after every result has been read from the cell set.
		JobSpaceManager.closeSpace(js.getID());
		return seq_result;

	}


	/**
	 * 此处返回SPL脚本运行结果Object
	 * 
	 * @param splFile splx脚本文件
	 * @param ctx 上下文
	 * @param params 传递到splx脚本的参数
	 * @return Object
	 * @throws Exception
	 */
	public Object jdbcExecuteSPL(String splFile, Context ctx, Sequence params,
			StoreProvider storeProvider, StoreOption storeOption)
					throws Exception {
		// Unlike executeSPL, this returns the full result Sequence even for zero or one result,
		// and it loads the script through the JDBC loader.
		PgmCellSet cellSet = SPLFileUtil.jdbcToCellSet(storeProvider,
				storeOption, splFile);

		return runCellSet(cellSet, ctx, params);
	}

}
