package com.quatafen.ecloud.vm.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/jdbc")
public class JDBCDispatchController {

	// Handler that does nothing.
	@RequestMapping("/cursor")
	@ResponseBody
	public void service(HttpServletRequest request,HttpServletResponse response) {
	}

}
