package com.quatafen.ecloud.util;

import java.io.File;

/**
* Remember the start and end block position to download or upload parts. 
* record the file part unique
*/ 
public class ImHelpInfo {
    /**
     * Plain holder with no logic. oFile and oClient are untyped, so users must cast them to the
     * concrete file and client types.
     */
    public  String storeType;
    public  String bucketName;
    public  String objectName;
    public  String fileName;
    public  File    localFile;
    public  String dataKey;
    public  int    bufSize;
    public  long   nStart;
    public  long   nEnd;
    public  int    index;
    public  long   nCurPos ;
    public  boolean bAppend;
    public  Object  oFile;
    public  Object  oClient;
}
