/*
 * Builds JavaScript source text that declares global string variables holding localized messages,
 * for a page to embed. Each method appends one var line per entry, of the form name = "message",
 * to a StringBuffer and returns the whole text. getEcloudJsVar reads only the ecloud bundle, while
 * getQvsJsVar mixes a few ecloud entries with websplx ones.
 */
package com.quatafen.ecloud.util;

import com.quatafen.common.MessageManager;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.websplx.WebsplxMessage;

public class ReadResourceMsgForJS {

	public static String getEcloudJsVar() {
		MessageManager mm = EcloudMessage.get();
		StringBuffer sb = new StringBuffer();
		// Message text is inserted as is between double quotes, so each value must already be
		// valid inside a JavaScript double-quoted string.
		sb.append("var _addVm = \"" + mm.getMessage("ecloudJs.addvm") + "\";\n");
		sb.append("var _modifyVm = \"" + mm.getMessage("ecloudJs.modifyvm")
				+ "\";\n");
		sb.append("var _idPrompt = \"" + mm.getMessage("ecloudJs.idPrompt")
				+ "\";\n");

		sb.append("var _pubipPrompt = \"" + mm.getMessage("ecloudJs.pubipPrompt")
				+ "\";\n");

		sb.append("var _priipPrompt = \"" + mm.getMessage("ecloudJs.priipPrompt")
				+ "\";\n");

		sb.append("var _prompt = \"" + mm.getMessage("ecloudJs.prompt")
				+ "\";\n");
		sb.append("var _instance = \"" + mm.getMessage("ecloudJs.instance")
				+ "\";\n");
		sb.append("var _startOk = \"" + mm.getMessage("ecloudJs.startOk")
				+ "\";\n");
		sb.append("var _shutdown = \"" + mm.getMessage("ecloudJs.shutdown")
				+ "\";\n");
		sb.append("var _ask = \"" + mm.getMessage("ecloudJs.ask") + "\";\n");
		sb.append("var _askDelVm = \"" + mm.getMessage("ecloudJs.askDelVm")
				+ "\";\n");
		sb.append("var _delOk = \"" + mm.getMessage("ecloudJs.delOk") + "\";\n");
		sb.append("var _releaseVm = \"" + mm.getMessage("ecloudJs.releaseVm")
				+ "\";\n");
		sb.append("var _releaseOk = \"" + mm.getMessage("ecloudJs.releaseOk")
				+ "\";\n");
		sb.append("var _askCancelTask = \""
				+ mm.getMessage("ecloudJs.askCancelTask") + "\";\n");
		sb.append("var _taskCanceled = \""
				+ mm.getMessage("ecloudJs.taskCanceled") + "\";\n");
		sb.append("var _startDatePrompt = \""
				+ mm.getMessage("ecloudJs.startDatePrompt") + "\";\n");
		sb.append("var _endDatePrompt = \""
				+ mm.getMessage("ecloudJs.endDatePrompt") + "\";\n");
		sb.append("var _webTimeout = \"" + mm.getMessage("ecloudJs.webTimeout")
				+ "\";\n");
		// The variable _listingVm reads key ecloudJs.listVm; variable names and keys do not always
		// match.
		sb.append("var _listingVm = \"" + mm.getMessage("ecloudJs.listVm")
				+ "\";\n");
		sb.append("var _startingVm = \"" + mm.getMessage("ecloudJs.startingVm")
				+ "\";\n");
		sb.append("var _shutdownVm = \"" + mm.getMessage("ecloudJs.shutdownVm")
				+ "\";\n");
		return sb.toString();
	}

	/**
	 * Declares _prompt, _ask and _webTimeout from the same keys as getEcloudJsVar, so both scripts
	 * give those names the same text.
	 */
	public static String getQvsJsVar() {
		MessageManager ecloudMm = EcloudMessage.get();
		StringBuffer sb = new StringBuffer();
		sb.append("var _prompt = \"" + ecloudMm.getMessage("ecloudJs.prompt")
				+ "\";\n");
		sb.append("var _ask = \"" + ecloudMm.getMessage("ecloudJs.ask")
				+ "\";\n");
		sb.append("var _webTimeout = \""
				+ ecloudMm.getMessage("ecloudJs.webTimeout") + "\";\n");
		// The websplx keys carry no ecloudJs. prefix and come from a separate bundle.
		MessageManager websplxMm = WebsplxMessage.get();
		sb.append("var _needsave = \"" + websplxMm.getMessage("needsave")
				+ "\";\n");
		sb.append("var _inputfilename = \""
				+ websplxMm.getMessage("inputFilename") + "\";\n");
		return sb.toString();
	}

}
