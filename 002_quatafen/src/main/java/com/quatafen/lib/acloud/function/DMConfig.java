/*
 * Reads or writes the DM configuration record of a named table: one argument reads it, two
 * arguments write it. On a QVS node, reported by ComputeEnv, it calls DmManager directly. On a
 * client it goes through QvsUtil, which passes the record as JSON. Every read returns a copy made
 * by cloneRecord. It also logs a time mark through DMTest and the name of the calling program cell
 * set.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Logger;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.vm.util.DMTest;
import com.quatafen.ecloud.vm.util.QvsUtil;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.maintain.DmManager;
import com.quatafen.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;

public class DMConfig  extends Function {
    public Object calculate(Context ctx) {
    	ICellSet cellSet = this.getCellSet();
    	DMTest.getInstance().logTime();
		if (cellSet != null) {
			if (cellSet instanceof PgmCellSet) {
				PgmCellSet pgm = (PgmCellSet)cellSet;
				
				String name = pgm.getName();
				Logger.info("in "+name);
			}
		}
    	
    	
    	boolean qvsmode = ComputeEnv.instance().isOnQvs();
    	IParam tblparam=null;
    	if(qvsmode) {
	    	// The table argument must evaluate to a String or the cast throws. A QVS write stores
	    	// the record and returns null.
	    	if(param.isLeaf()) {//d=DMConfig("deal")
	    		tblparam = param;
		        String tbl = (String)tblparam.getLeafExpression().calculate(ctx);
		        Record re = DmManager.getInstance().getDMConfgRecord(tbl);
		        
		        // to avoid exception: Record is already assigned to the set when dc.DMConfig is in the set.
		        // so we need to clone a new Record and then return it.
		        return cloneRecord(re);
	    	}else {
	    		//DMConfig("deal", d) 
	    		tblparam = param.getSub(0);
		        String tbl = (String)tblparam.getLeafExpression().calculate(ctx);
		        IParam vparam = param.getSub(1);
		        Record re = (Record)vparam.getLeafExpression().calculate(ctx);
		        DmManager.getInstance().setDMConfg(tbl, re);
		        return null;
	    	}
    	}
    	
    	//on client mode
    	if(param.isLeaf()) {
    		tblparam = param;
            String tbl = (String)tblparam.getLeafExpression().calculate(ctx);

             Map<String, String> map = new HashMap<String, String>();
             map.put("tbl", tbl);
             map.put("action", "getDMConfig");
             
             try {
             	// The JSON is parsed into a sequence and the record at position 1 is copied. Any
             	// failure is only logged at debug level, and null is returned.
             	String readJson = QvsUtil.getDMConfig(tbl);
            	 Sequence recordSeq = DmManager.getInstance().json2Seq(readJson);
            	 return cloneRecord((Record)recordSeq.get(1));
            } catch (Exception e) {
            	Logger.debug(e);
            } 
            
            return null;
    	}else {
	    	//DMConfig("deal", d) 
    		tblparam = param.getSub(0);
	        String tbl = (String)tblparam.getLeafExpression().calculate(ctx);
	        IParam vparam = param.getSub(1);
	        Record re = (Record)vparam.getLeafExpression().calculate(ctx);
	        // The record is wrapped in a one-item sequence so it matches the form that json2Seq
	        // parses on the read path. Unlike the QVS branch, a client write returns true and
	        // rethrows failures as RuntimeException.
	        Sequence se = new Sequence();
	        se.add(re);
	        String json = JSONUtil.toJSON(se);
	        try {
	        	QvsUtil.setDMConfig(tbl, json);
	        }catch(Exception e) {
	        	throw new RuntimeException(e);
	        }
	        return true;
    	}
    }
    
    /**
     * Builds a new record with the same field names and copies src's values starting at field 0,
     * so the copy belongs to no sequence.
     */
    Record cloneRecord(Record src) {
    	DataStruct dataStruct = new DataStruct(src.getFieldNames());
		Record r = new Record(dataStruct);

		r.setStart(0, src);
		return r;
    }
}
