/*
 * Runs the task-history script with the system root as its "root" parameter and turns the "table"
 * value the script leaves in the parameter list into a table of taskid, spl, params and result.
 */
package com.quatafen.ecloud.vm.task;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.Context;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ecloud.vm.config.AutoConfig;
import com.quatafen.ecloud.vm.config.Consts;

public class SplHistory {
	/**
	 * Order matters: values are copied into each row by these indexes.
	 */
	public String[] fields = new String[] { "taskid", "spl", "params", "result"};
	public final int CODE_EXE = 1;
	public final int CODE_ERROR = 2;
	public final int CODE_DELETE = 3;
	public final int saveMax = 100;
	
	public Table read() throws Exception{
		AutoConfig server = (AutoConfig)Consts.instance().getBeanFactory().getBean(AutoConfig.class);
		PgmCellSet cs = Consts.instance().script_taskHistoryGetAll_Splx();
		Context ctx = new Context();
		ParamList pl = new ParamList();
		Param rootp = new Param();
		rootp.setName("root");
		rootp.setValue(server.getSYS_ROOT());
		pl.add(rootp);		
		ctx.setParamList(pl);
		
		if(ctx!=null)cs.setContext(ctx);
		try {
			cs.execute();
		}
		catch(Exception e) {
			// A failing script yields an empty table with these fields rather than an exception.
			Table t = new Table(fields);
			return t;
			
		}
		Object value = pl.get("table").getValue();
		if(value instanceof Sequence) {
			Sequence seq = (Sequence)value;
			// An empty sequence returns null, while a null value below returns an empty table, so
			// callers must handle both.
			if(seq.length() == 0) {
				return null;
			}
		}
		Sequence seq = (Sequence) pl.get("table").getValue();
		Table result = new Table(fields);
		if(seq==null){
			return result;
		}
		// Sequence positions start at 1, so this walks every record.
		for(int i = 1; i <=seq.length();i++){
			Record record = (Record) seq.get(i);
			Sequence row = new Sequence();
			row.add(record.getFieldValue(fields[0]));
			row.add(record.getFieldValue(fields[1]));
			row.add(record.getFieldValue(fields[2]));
			row.add(record.getFieldValue(fields[3]));
			result.record(0, row,"i");
		}
		
		return result;
	}
}
