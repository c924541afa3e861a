/*
 * Serves /jdbc/cursor: reads one Java-serialized ServerAsk from the request body, checks its token
 * with QVM, and passes the named cursor id, method and arguments to RemoteCursorProxyManager. The
 * outcome goes back through ReplyUtil, either as a map holding the result or as the caught
 * throwable.
 */
package com.quatafen.ecloud.vm.controller;

import com.quatafen.common.Logger;
import com.quatafen.ecloud.vm.QVM;
import com.quatafen.ecloud.vm.jdbc.server.RemoteCursorProxyManager;
import com.quatafen.ecloud.vm.util.ReplyUtil;
import com.quatafen.ide.custom.server.ServerAsk;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/jdbc")
public class JDBCDispatchController {

	/**
	 * A call on a cursor that a JDBC task left on this VM (CloudClient.executeMethod): the
	 * serialized ServerAsk names the cursor, the method and its arguments; the reply carries what
	 * the method returns under "result".
	 */
	@RequestMapping("/cursor")
	@ResponseBody
	public void service(HttpServletRequest request,HttpServletResponse response) {
		ObjectInputStream ois = null;
		try {
			// resolveClass is consulted for each class in the stream, so any class name that
			// JDBCTaskController.isAllowedClass rejects stops the read with InvalidClassException
			// before that class is loaded.
			ois = new ObjectInputStream(new BufferedInputStream(request.getInputStream())) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!JDBCTaskController.isAllowedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "class not allowed");
					}
					return super.resolveClass(desc);
				}
			};
			ServerAsk ask = (ServerAsk) ois.readObject();
			// Checked before the attributes are read, so a bad token never reaches a cursor.
			QVM.instance().checkTokenMatch(ask.getToken());
			// A missing "Cursor id" unboxes null and throws NullPointerException, and a wrong type
			// throws ClassCastException; both end in the error reply below.
			int cursorId = (Integer) ask.getAttr("Cursor id");
			String methodName = (String) ask.getAttr("Method name");
			Object[] argValues = (Object[]) ask.getAttr("Arg values");
			Object result = RemoteCursorProxyManager.instance().execute(cursorId, methodName, argValues);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("result", result);
			ReplyUtil.commonReply(response, map);
		} catch (Throwable e) {
			Logger.info(e);
			ReplyUtil.commonReply(response, null, e);
		}
	}

}
