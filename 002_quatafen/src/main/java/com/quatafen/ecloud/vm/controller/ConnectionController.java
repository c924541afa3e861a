/*
 * Spring controller under /env whose three endpoints set up session state held on the process-wide
 * singletons QVM, ComputeEnv and Consts. createSecretKey checks the caller's remote address, gets
 * a key from DesService and stores it with the given user id and token. getSecretKey returns the
 * stored key after QVM accepts the token. setStoreOption decrypts its settings with DesService and
 * stores them. Failures come back as an error JSON string built from the exception message, not as
 * an HTTP error status.
 */
package com.quatafen.ecloud.vm.controller;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.env.ComputeEnv;
import com.quatafen.ecloud.vm.QVM;
import com.quatafen.ecloud.vm.common.ResumableStreamController;
import com.quatafen.ecloud.vm.config.Consts;
import com.quatafen.ecloud.vm.service.DesService;
import com.quatafen.ecloud.vm.util.ResultJson;

import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/env")
public class ConnectionController {
	@Autowired
	private DesService des;
	
	@RequestMapping("/createSecretKey")
	@ResponseBody
	public String createDesPriKey(HttpServletRequest req, String userId, String token) {
		try {
			// The address check comes first, so if it throws, no key, user id or token is stored.
			Consts.instance().checkQvaHost(req.getRemoteAddr());
			String key = des.getKey();
			QVM.instance().setDesPriKey(key);
			QVM.instance().setUserId(userId);
			ComputeEnv.instance().setQvaToken(token);
			Logger.info("key create");
			ResumableStreamController.printLocalFiles();
			return ResultJson.ok();
		} catch (NoSuchAlgorithmException | RuntimeException e) {
			Logger.info(e);
			return ResultJson.createErrorJson(e.getMessage());
		}
	}
	
	@RequestMapping("/getSecretKey")
	@ResponseBody
	public String getDesPriKey(String token) {
		try {
			// A token mismatch returns the error JSON at once, without being logged by the outer
			// catch.
			try {
				QVM.instance().checkTokenMatch(token);
			} catch (Exception e) {
				return ResultJson.createErrorJson(e.getMessage()).toString();
			}
			String key = QVM.instance().getDesPriKey();
			Logger.info("key get");
			ResumableStreamController.printLocalFiles();
			return key;
		} catch (Exception e) {
			Logger.info(e);
			return ResultJson.createErrorJson(e.getMessage());
		}
	}
	
	@RequestMapping("/setStoreOption")
	@ResponseBody
	public String setStoreOption(String token,String verify,String option,String type, String qvsurl, String pubkey) {
		try {
			Logger.info("setStoreOption");
			ResumableStreamController.printLocalFiles();
			QVM.instance().checkTokenMatch(token);
			
			// Option and verify are both decrypted before any setting is written, so a decrypt
			// failure here leaves stored settings unchanged.
			String decryptStoreOption = des.decrypt(option);
			String decryptVerify = des.decrypt(verify);
			
			// A null qvsurl keeps the current QVS address.
			if (qvsurl!=null) {
				String decryptQvsurl = des.decrypt(qvsurl);
				ComputeEnv.instance().setQvs(decryptQvsurl);
			}
			
			Consts.instance().setStoreType(type);
			QVM.instance(decryptStoreOption);
			// Unlike the other parameters, the public key is stored as received, without
			// decryption.
			ComputeEnv.instance().setQvsPublicKey(pubkey);
			ComputeEnv.instance().setQvsVerify(decryptVerify);
			Logger.info("setStoreOption done");
			ResumableStreamController.printLocalFiles();
			return ResultJson.ok();
		} catch (Exception e) {
			Logger.info(e);
			return ResultJson.createErrorJson(e.getMessage());
		} catch (Throwable e) {
			Logger.info(e);
			return ResultJson.createErrorJson(e.getMessage());
		}
	}
}
