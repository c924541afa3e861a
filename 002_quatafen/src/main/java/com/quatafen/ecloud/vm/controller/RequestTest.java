/*
 * Answers /requestTest with the fixed text "ok", so callers can check that the service responds.
 */
package com.quatafen.ecloud.vm.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/")
public class RequestTest {
	@RequestMapping("/requestTest")
	@ResponseBody
	public String handleTest() {
		return "ok";
	}
}
