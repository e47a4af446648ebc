/*
 * Starts a KettleKjbRunnerThread for one job file with the given heap sizes, port and session, and
 * returns without waiting for it.
 */
package com.quaralia.dxp.util;

import com.quaralia.dxp.runkjb.thread.KettleKjbRunnerThread;

public class DxpKettleDebugUtil {

    public static void execute(String path,String fileName,String transGuid,String sessionId,int port,String batchNumber,String hdpType,String livyPath,int xms,int xmx) {
        Process process = null;
        
        // The job path is path+fileName joined as is, so path must end with a separator; the
        // process handle passed in is always null.
        KettleKjbRunnerThread thread = new KettleKjbRunnerThread( xms, xmx, path+fileName ,port,hdpType,transGuid,batchNumber,process,sessionId,livyPath);
        thread.start();
    }    
}
