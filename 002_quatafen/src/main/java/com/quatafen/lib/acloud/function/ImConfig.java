/*
 * Implements im_config: it picks a cloud storage type, makes it the default remote store and fills
 * that provider's store option from the call arguments. The first argument names the type (s3 when
 * it is not a string), and the second holds the connection values, either as an array or as a flat
 * run of the remaining arguments. doQuery reshapes the arguments for the chosen type and hands
 * them to a do…Config method, which writes named keys into a fresh option. It then applies an
 * optional data key and sets the cache system's minimum free space before returning the provider.
 */
package com.quatafen.lib.acloud.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.ecloud.env.CacheSystem;
import com.quatafen.ecloud.env.RemoteStore;
import com.quatafen.ecloud.env.RemoteStoreManager;
import com.quatafen.ecloud.env.StoreOption;
import com.quatafen.ecloud.env.StoreProvider;
import com.quatafen.ecloud.util.ImUtils;
import com.quatafen.resources.EngineMessage;

import java.util.Arrays;

/**
 * im_config
 *
 */
public class ImConfig extends ImFunction {

    @Override
    protected Object doQuery(Object[] objs) {
        if (objs.length< 2) {
            MessageManager mm = EngineMessage.get();
            throw new RQException("ImConfig " + mm.getMessage("function.missingParam"));
        }

        // A non-string first argument keeps the s3 default, and the whole arguments then take the
        // S3 path.
        String sCloudType = "s3";
        if (objs[0] instanceof String) sCloudType = objs[0].toString();

        String dkey = null;
        // This early data key is kept for gcs, azure and oss. The nfs, mount and s3 branches may
        // clear it, and the hdfs flat form always does.
        if (objs.length > 2 && objs[2] instanceof String) dkey = objs[2].toString();

        Object conn = objs[1];
        // The new default store is registered before the provider is fetched on the next line.
        doRemoteStore(sCloudType);
        StoreProvider cls = ImUtils.getStoreProvider();
        if (objs.length > 2 && objs[2] instanceof Boolean) {//cache enabled.
            // This is a JVM-wide system property, and every do…Config method reads it. It is set
            // before the branch runs so the option built here sees it, and it stays set for later
            // calls that pass no Boolean.
            System.setProperty("cacheEnable", ((Boolean) objs[2]) ? "true" : "false");
        }
        String sPrompt = "AWS S3Client connect false.";
        if (sCloudType!=null && sCloudType.equalsIgnoreCase("gcs")) {
            String info = null;
            if(!(conn instanceof String)) {
                MessageManager mm = EngineMessage.get();
                throw new RQException("ImConfig Gcs " + mm.getMessage("function.paramTypeError"));
            }
            // The whole string is stored unchanged as the "credentials" entry.
            info = conn.toString();
            sPrompt = "Google GcsClient connect false.";
            doGcsConfig(cls, info);
        } else if (sCloudType!=null && sCloudType.equalsIgnoreCase("azure")) {
            if(!(conn instanceof Object[])) {
                MessageManager mm = EngineMessage.get();
                throw new RQException("ImConfig Azure " + mm.getMessage("function.paramTypeError"));
            }
            // For azure the array replaces the argument list: accountName, accountKey, then
            // optional endPoint and protocol.
            objs = (Object[]) conn;
            if (objs.length< 2) {
                MessageManager mm = EngineMessage.get();
                throw new RQException("ImConfig Azure " + mm.getMessage("function.missingParam"));
            }
            sPrompt = "Azure Client connect false.";
            doAzureConfig(cls, objs);
        } else if (sCloudType!=null && sCloudType.equalsIgnoreCase("oss")) {
            if(!(conn instanceof Object[])) {
                MessageManager mm = EngineMessage.get();
                throw new RQException("ImConfig Oss " + mm.getMessage("function.paramTypeError"));
            }
            // For oss the array supplies accessKey and secretKey, then an optional endPoint.
            objs = (Object[]) conn;
            if (objs.length< 2) {
                MessageManager mm = EngineMessage.get();
                throw new RQException("ImConfig Oss " + mm.getMessage("function.missingParam"));
            }
            sPrompt = "Ali OSS Client connect false.";
            doOssConfig(cls, objs);
        } else if (sCloudType!=null && sCloudType.equalsIgnoreCase("nfs")) {
            if(conn instanceof String){
                dkey = null;
                // In the flat form the type name is dropped and the rest shift down by one. For
                // example ("nfs","u","p","host","/d") becomes ["u","p","host","/d"]. The data key
                // is cleared because objs[2] was the password in this form.
                Object[] vs = new Object[objs.length-1];
                for (int i=1; i< objs.length; i++) {
                    vs[i-1] = objs[i];
                }
                objs = vs;
            }else if(conn instanceof Object[]) {
                objs = (Object[]) conn;
                if (objs.length< 2) {
                    MessageManager mm = EngineMessage.get();
                    throw new RQException("ImConfig nfs " + mm.getMessage("function.missingParam"));
                }
            } else if(!(objs instanceof Object[])) {
                MessageManager mm = EngineMessage.get();
                throw new RQException("ImConfig nfs " + mm.getMessage("function.paramTypeError"));
            }
            sPrompt = "Nfs Client connect false.";
            doNfsConfig(cls, objs);
        } else if ((sCloudType!=null && sCloudType.equalsIgnoreCase("nnfs")) || (sCloudType!=null && sCloudType.equalsIgnoreCase("mount"))) {
            if(conn instanceof String){
                dkey = null;
                // Same shift as nfs: (type, user, passwd, rootPath) becomes [user, passwd,
                // rootPath]. An array form here needs at least three items, because doMountConfig
                // reads index 2.
                Object[] vs = new Object[objs.length-1];
                for (int i=1; i< objs.length; i++) {
                    vs[i-1] = objs[i];
                }
                objs = vs;
            }else if(conn instanceof Object[]){
                objs = (Object[]) conn;
                if(objs.length<3) {
                    MessageManager mm = EngineMessage.get();
                    throw new RQException("ImConfig nfs " + mm.getMessage("function.missingParam"));
                }
            } else if(!(objs instanceof Object[])) {
                MessageManager mm = EngineMessage.get();
                throw new RQException("ImConfig nfs " + mm.getMessage("function.paramTypeError"));
            }
            sPrompt = "Mount Client connect false.";
            doMountConfig(cls, objs);
        } else if (sCloudType!=null && sCloudType.equalsIgnoreCase("hdfs")) {
            int paramSize = objs.length;
            if(!(conn instanceof Object[])) {
                if(!(objs instanceof Object[])) {
                    MessageManager mm = EngineMessage.get();
                    throw new RQException("ImConfig hdfs " + mm.getMessage("function.paramTypeError"));
                }
                // The flat hdfs form drops the type name, like nfs. paramSize keeps the outer
                // count for the data-key test below.
                Object[] vs = new Object[objs.length-1];
                for (int i=0; i< vs.length; i++) {
                    vs[i] = objs[i+1];
                }
                objs = vs;
            } else {
                objs = (Object[])conn;
                if(objs.length<1) {
                    MessageManager mm = EngineMessage.get();
                    throw new RQException("ImConfig hdfs " + mm.getMessage("function.missingParam"));
                }
            }
            int len = objs.length;
            // The data key is dropped in the flat form, where the inner count plus one equals the
            // outer count, since objs[2] was then a user field.
            if (len+1 == paramSize && !(conn instanceof Object[])) dkey = null;
            sPrompt = "Hdfs Client connect false.";
            doHdfsConfig(cls, objs);
        } else { //s3.
            // For S3 a data key is read only when the connection values come as an array.
            // Otherwise the values are given flat and shifted down by one, as for nfs.
            dkey = null;
            if (conn instanceof Object[]) {
                // The data key comes from the third outer argument, beside the array, not from
                // inside it.
                if (objs.length>= 3 && objs[2] instanceof String) dkey = objs[2].toString();
            }
            if(conn instanceof Object[]) {
                objs = (Object[]) conn;
                if (objs.length< 2) {
                    MessageManager mm = EngineMessage.get();
                    throw new RQException("ImConfig Aws " + mm.getMessage("function.missingParam"));
                }
            } else {
                // The flat form drops the type name. For example ("s3","ak","sk","us-east-1")
                // becomes ["ak","sk","us-east-1"].
                objs = Arrays.copyOfRange(objs, 1, objs.length);
            }
            doS3Config(cls, objs);
        }

        // This reads back the option that the do…Config call just created, so the data key is
        // added on top of the connection keys.
        StoreOption sopt = cls.getStoreOption();
        // The key is trimmed, and a blank key is not stored.
        if (dkey != null && !dkey.trim().isEmpty()) sopt.set("dataKey", dkey.trim());
        CacheSystem sys = cls.getCacheSystem();
        // Integer.MIN_VALUE is passed so the minimum free space is as low as an int can be.
        sys.setMinFreeSpace(Integer.MIN_VALUE);
        return cls;
    }

    public void doRemoteStore(String type) {
        RemoteStoreManager ins = RemoteStoreManager.instance();
        // A new store of the given type is created on every call and replaces the previous
        // default.
        RemoteStore rs = RemoteStoreManager.newRemoteStore(type);
        ins.setDefault(rs);
    }

    private void doS3Config(StoreProvider cls, Object[] objs ) {
        // endPoint starts as "", so with only a key and secret the option gets an empty endpoint
        // and a null region.
        String accessKey = null, secretKey = null, endPoint = "", regionName = null;
        accessKey = objs[0].toString();
        secretKey = objs[1].toString();
        if (objs.length>= 3 && objs[2]!=null) {
            regionName = objs[2].toString();
            // An endpoint is built from the region only when exactly three values are given. A
            // region starting with "cn-" uses the China domain form and any other uses the
            // standard form.
            if (objs.length <= 3) {
                if(regionName.startsWith("cn-")) endPoint = String.format("https://s3.%s.amazonaws.com.cn", regionName);
                else endPoint = String.format("https://s3.%s.amazonaws.com", regionName);
            }
        }
        // A fourth value always overrides the endpoint derived from the region.
        if (objs.length>= 4) endPoint = objs[3].toString();
        StoreOption sopt = cls.createOption();
        sopt.set("accessKey", accessKey);
        sopt.set("secretKey", secretKey);
        sopt.set("endPoint", endPoint);
        sopt.set("region", regionName);
        boolean b = "true".equals(System.getProperty("cacheEnable"));
        sopt.setCacheEnabled("true".equals(System.getProperty("cacheEnable")));
    }
    private void doAzureConfig(StoreProvider cls, Object[] objs ) {
        String accountName = null, accountKey = null, endPoint = "", protocol = null;
        accountName = objs[0].toString();
        accountKey = objs[1].toString();
        if (objs.length>= 3) endPoint = objs[2].toString();
        if (objs.length>= 4) protocol = objs[3].toString();
        StoreOption sOpt = cls.createOption();
        sOpt.set("accountName", accountName);
        sOpt.set("accountKey", accountKey);
        sOpt.set("endPoint", endPoint);
        sOpt.set("protocol", protocol);
        sOpt.setCacheEnabled("true".equals(System.getProperty("cacheEnable")));
    }

    private void doOssConfig(StoreProvider cls, Object[] objs ) {
        String accessKey = null, secretKey = null, endPoint = "";
        accessKey = objs[0].toString();
        secretKey = objs[1].toString();
        if (objs.length>= 3) endPoint = objs[2].toString();
        StoreOption sopt = cls.createOption();
        sopt.set("accessKey", accessKey);
        sopt.set("secretKey", secretKey);
        sopt.set("endPoint", endPoint);
        sopt.setCacheEnabled("true".equals(System.getProperty("cacheEnable")));
    }

    private void doNfsConfig(StoreProvider cls, Object[] objs ) {
        String userName = null, passwd = null, hostName = "", nfsPath = null;
        // A missing or non-string user or password is stored as null rather than rejected.
        if(objs[0]!=null && objs[0] instanceof String) userName = objs[0].toString();
        if(objs[1]!=null && objs[1] instanceof String) passwd = objs[1].toString();
        // The host name is required and must be a string. Without it, this method throws before
        // any option is created.
        if(objs.length>= 3 && objs[2] instanceof String) {
            hostName = objs[2].toString();
        }else{
            throw new RQException("nfs hostName is null.");
        }
        // The root path defaults to "/" when no fourth string is given.
        if(objs.length>= 4  && objs[3] instanceof String) nfsPath = objs[3].toString();
        else nfsPath = "/";
        StoreOption sOpt = cls.createOption();
        sOpt.set("hostName", hostName);
        sOpt.set("rootPath", nfsPath);
        sOpt.set("userName", userName);
        sOpt.set("passwd", passwd);
        sOpt.setCacheEnabled("true".equals(System.getProperty("cacheEnable")));
    }

    private void doMountConfig(StoreProvider cls, Object[] objs ) {
        String localPath = null, userName = null, passwd = null;
        if(objs[0]!=null && objs[0] instanceof String)userName = objs[0].toString();
        if(objs[1]!=null && objs[1] instanceof String) passwd = objs[1].toString();
        // The mount path is required. At least three values must be present, or the index read
        // fails before this check.
        if(objs[2]!=null && objs[2] instanceof String) {
            localPath = objs[2].toString();
        }else{
            throw new RQException("Mount rootPath is not null.");
        }
        StoreOption sOpt = cls.createOption();
        sOpt.set("rootPath", localPath);
        sOpt.set("userName", userName);
        sOpt.set("passwd", passwd);
        sOpt.setCacheEnabled("true".equals(System.getProperty("cacheEnable")));
    }

    private void doHdfsConfig(StoreProvider cls, Object[] objs ) {
        String userName = null, passwd = null, urlName = "", rootPath = null;
        if(objs[0]!=null && objs[0] instanceof String) //userName is null,if accessible
            userName = objs[0].toString();
        if(objs[1]!=null && objs[1] instanceof String) //passwd is null,if accessible
            passwd = objs[1].toString();
        // The URL defaults to "" and the root path to "/". Neither is required, unlike the host
        // for nfs.
        if(objs.length>= 3  && objs[2] instanceof String) urlName = objs[2].toString();
        if(objs.length>= 4  && objs[3] instanceof String) rootPath = objs[3].toString();
        else rootPath = "/";
        StoreOption sOpt = cls.createOption();
        sOpt.set("userName", userName);
        sOpt.set("passwd", passwd);
        sOpt.set("urlName", urlName);
        sOpt.set("rootPath", rootPath);
        sOpt.setCacheEnabled("true".equals(System.getProperty("cacheEnable")));
    }

    private void doGcsConfig(StoreProvider cls, String info ) {
        StoreOption sOpt = cls.createOption();
        // The single string is stored as given, and no parts are split out of it.
        sOpt.set("credentials", info);
        sOpt.setCacheEnabled("true".equals(System.getProperty("cacheEnable")));
    }

}
