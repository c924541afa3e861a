/*
 * Builds a one-row configuration record and returns either the whole record or one of its fields
 * by name. The record holds the data, buffer, unit and config paths, a verify code, a mode number
 * and a remote-store flag. When the code runs on the QVS host it reads these values from DmManager
 * and QvaManager. Otherwise it asks the QVS service over HTTP for a comma-separated line.
 * calculate evaluates the single parameter and passes it to doGet as text.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.server.QVS;
import com.quatafen.ecloud.server.Qva;
import com.quatafen.ecloud.server.QvaManager;
import com.quatafen.expression.Function;
import com.quatafen.maintain.DmManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取服务的运行环境
 * 
 *
 */
public class DMSystem  extends Function{

	public Object calculate(Context ctx) {
		// The value is converted with toString, so calculate always hands doGet a non-null name.
		// Only a direct doGet call with null gets the whole record.
		Object pname = this.param.getLeafExpression().calculate(ctx); //参数
		return doGet(pname.toString());
	}
	

	/**
	 * 在非Qvs模式下，通过Http方式获取Qvs的系统路径
	 * @return
	 */
	private String httpGetSystemPathConfig() {
		// Sent as the query "?action=getSystemConfig" on the QVS maintain path. Timeout 0 means
		// the read never times out.
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", "getSystemConfig");
		try {
			//远程模式下，通过QVS的系统体统服务，获取对应的运行系统路径变量，注意使用ComputeEnv的url地址
			String json = HttpUtil.requestString(ComputeEnv.instance().getQvs() + "/maintain", map, 0);
			return json;
		}catch(Exception e) {
			// Any failure, network or otherwise, comes back as an empty string instead of an
			// exception.
			return "";
		}
		
		
		
	}
    
	/**
	 * 按参数名获取系统配置，参数名为空时返回整条配置记录
	 * 
	 * @param pname
	 * @return
	 */
    public Object doGet(String pname){
    	boolean qvsmode = ComputeEnv.instance().isOnQvs();
      
    	DmManager dmm = DmManager.getInstance();
 		String dp = null;
 		String bp = null;
 		String sp = null;
 		String cp = null;
 		String verifyCode = "";
 		// The default mode is 3. It becomes 1 only on the QVS host when no verify record exists.
 		// In remote mode it is replaced by the sixth field of the reply.
 		Integer mode = 3;
 		boolean isRemoteStore = false;
 		RemoteStore rs = null;
 		
    	if(qvsmode){//系统运行在QVS服务的机器上
    		dp = dmm.getDataPath();
    		bp = dmm.getBufferPath();
    		sp = dmm.getSplPath();
    		cp = dmm.getConfigPath();
    		QvaManager qvaManager = QVS.getQvaManager();
   
    			Qva qva = qvaManager.getFirstVerify();//系统证书
    			if(qva!=null) {
    				verifyCode = qva.getVerify();//授权码
    			}else {
    				mode =1;//私有模式
    			}
    			
    			
    		
    		rs = DmManager.getInstance().getRemoteStore();
    	}else{//系统远程模式运行，不是运行在QVS的机器上
    		
    		String paths = httpGetSystemPathConfig();//向对应的qvs服务上访问
    		// The reply must have at least six fields in this order: data, buffer, unit, config,
    		// verify code, mode. For example "d,b,s,c,,3" splits into six items, and the empty
    		// fifth item leaves verifyCode as "".
    		String[] split = paths.split(",");
    		
    		dp = split[0];
       		bp = split[1];
    		sp = split[2];
    		cp = split[3];
    		if(split[4]!=null&&split[4].length()>0) {
        		verifyCode = split[4];
    		}
    		mode = Integer.parseInt(split[5]);
    		

    		rs = RemoteStoreManager.instance().getDefault();
    		
    	}
    	
    	
    	
    	Record systemconfig = null;
		// A store counts as remote only when it exists and also carries a store option.
		if(rs!=null&&rs.getStoreOption()!=null) {
			isRemoteStore = true;
		}
			
		
		//数据目录，缓存目录，计算单元目录，配置根目录，verifycode，模式，远程存储
		DataStruct ds = new DataStruct(new String[] {"dataPath","bufferPath","splPath","configPath","vcode","mode","isRemoteStore"});
		systemconfig = new Record(ds,new Object[] {dp,bp,sp,cp,verifyCode,mode,isRemoteStore});
		
    	if(pname==null)return systemconfig;
    	Object fieldValue = systemconfig.getFieldValue(pname);
    	 return fieldValue;
		
    }
	

}
