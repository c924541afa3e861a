/*
 * Closes the given input stream when run, on its own thread when started, and ignores any
 * exception; a null stream is skipped.
 */
package com.quatafen.ecloud.util;

import java.io.InputStream;

public class ImCloseThread extends Thread {
    InputStream ins;
    public ImCloseThread(InputStream is) {
    	this.ins = is;
    }
    public void run() {
        try {
        	if(ins != null) {
        		ins.close();
        		ins = null;
        	}
        }catch(Exception e) {
        }
    }
}
