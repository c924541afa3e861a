/*
 * Registers script function names with FunctionLib, each mapped to the fully qualified name of its
 * implementing class. They come in three groups that a caller loads separately: the main file,
 * move, load and sort set, the client connection set, and the maintenance set.
 */
package com.quatafen.ecloud.util;

import com.quatafen.expression.FunctionLib;

public class InitialUtil {
	/**
	 * Global names are added with addFunction and member-call names with addMemberFunction;
	 * ClassNotFoundException is passed on to the caller.
	 */
	public static void loadAcloudFunctions() throws ClassNotFoundException{
		FunctionLib.addFunction("Qfile", "com.quatafen.lib.acloud.function.ImFile");
		FunctionLib.addFunction("Qconfig", "com.quatafen.lib.acloud.function.ImConfig");
		FunctionLib.addFunction("Qmove", "com.quatafen.lib.acloud.function.ImMove");
		FunctionLib.addFunction("Qload", "com.quatafen.lib.acloud.function.ImLoad");
        FunctionLib.addFunction("Qdirectory", "com.quatafen.lib.acloud.function.ImDirectory");
    	FunctionLib.addFunction("Qclose", "com.quatafen.lib.acloud.function.ImClose");
    	FunctionLib.addFunction("Qenv", "com.quatafen.lib.acloud.function.ImEnv");
    	FunctionLib.addFunction("Qlock", "com.quatafen.lib.acloud.function.ImLock");
    	FunctionLib.addFunction("Qsortx", "com.quatafen.lib.acloud.function.ImSortx");

    	//member functions
    	FunctionLib.addMemberFunction("append", "com.quatafen.lib.acloud.function.Append");
    	FunctionLib.addMemberFunction("create", "com.quatafen.lib.acloud.function.Create");
	}
	
	/**
	 * Client group: Qconnect plus the exec, close and load member names.
	 */
	public static void loadClientAcloudFunctions() throws ClassNotFoundException{
		FunctionLib.addFunction("Qconnect", "com.quatafen.lib.acloud.function.QConnect");
		
		//member functions
		FunctionLib.addMemberFunction("exec", "com.quatafen.lib.acloud.function.Exec");
		FunctionLib.addMemberFunction("close", "com.quatafen.lib.acloud.function.Close");
		FunctionLib.addMemberFunction("load", "com.quatafen.lib.acloud.function.Load");
	}
	
	/**
	 * Maintenance group: the dm functions and Qopen, Qupdate, Qwrite and Qmerge, all registered as
	 * global functions.
	 */
	public static void loadQvmMaintainFunctions() throws ClassNotFoundException{
		FunctionLib.addFunction("dmConfig", "com.quatafen.lib.acloud.function.DMConfig");
		FunctionLib.addFunction("dmSystem", "com.quatafen.lib.acloud.function.DMSystem");
		FunctionLib.addFunction("Qopen", "com.quatafen.lib.acloud.function.Qopen");
		FunctionLib.addFunction("Qupdate", "com.quatafen.lib.acloud.function.Qupdate");
		FunctionLib.addFunction("Qwrite", "com.quatafen.lib.acloud.function.Qwrite");
		FunctionLib.addFunction("Qmerge", "com.quatafen.lib.acloud.function.Qmerge");
	}
	
}
