/*
 * Runs a script on this node for a web request: the params string becomes a Sequence, SPLService
 * runs the script and returns CSV text, which is logged and sent back as is. Any failure is
 * answered with an error JSON string instead.
 */
package com.quatafen.ecloud.vm.controller;

import com.quatafen.common.Logger;
import com.quatafen.dm.Sequence;
import com.quatafen.ecloud.vm.service.SPLService;
import com.quatafen.ecloud.vm.util.ResultJson;
import com.quatafen.ecloud.vm.util.SPLFileUtil;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/*
 * web直接执行节点上的spl脚本
 */
@Controller
@RequestMapping("/splx")
public class WebRunController {
	@Autowired
	SPLService splservice;
	
	@RequestMapping(value = "/run", produces = "text/html;charset=UTF-8")
	@ResponseBody
	public String runSpl(HttpServletRequest request, String splx, String params,String userId, String token,String storeOptionJson){
		try{
			Sequence p = SPLFileUtil.paramStringToSequence(params);
			// The token and store options are passed on to the service unchanged; this controller
			// does no token check of its own.
			String csvText = this.splservice.httpRunSplx(splx,p,token,storeOptionJson);
			Logger.info("\n"+csvText);
			
			return csvText;
		}catch(Exception e){
			e.printStackTrace();
			return ResultJson.createErrorJson(e.getMessage());
		}
	
	}
	
	
}
