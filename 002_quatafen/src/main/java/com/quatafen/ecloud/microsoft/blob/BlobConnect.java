/*
 * Wraps the Azure Storage blob SDK behind a bucket/key style API: the constructor builds a
 * CloudBlobClient from BlobOption account settings, and later calls resolve a container and a blob
 * before listing, uploading, downloading or deleting. The methods share the cached container
 * field, which getContainer replaces whenever another name is requested, so single-name blob
 * lookups act on whichever container was selected last. Store paths are split by
 * ImUtils.splitS3String into a container part and a blob part, and names ending in '/' are
 * zero-length directory marker blobs. When the option holds a non-blank dataKey, file and buffer
 * transfers pass through encryption or decryption, and a size comparison after each transfer
 * decides success.
 */
package com.quatafen.ecloud.microsoft.blob;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobInputStream;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.ListBlobItem;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.ecloud.resources.EcloudMessage;
import com.quatafen.ecloud.util.DesUtil;
import com.quatafen.ecloud.util.ImHelpDir;
import com.quatafen.ecloud.util.ImUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public class BlobConnect {
    /**
     * Account settings, plus the dataKey string that every upload and download path reads to
     * decide whether data is encrypted.
     */
    private BlobOption option;
    private CloudBlobClient blobClient = null;
    /**
     * Last container resolved by getContainer. getBlockBlob, listBlobs and the listing helpers
     * read it directly, so a container must be selected before they run.
     */
    private CloudBlobContainer container = null;
    /**
     * Seen-path list for one listObjects call. It is seeded with the container and each prefix
     * level, filled by getDirList and getAllList to drop duplicates, and cleared before and after
     * the walk.
     */
    private List<String> tmpPrefixs = new ArrayList<String>();

    /**
     * The client is built only from a non-null, non-empty account name; otherwise construction
     * throws, so a constructed instance holds a blobClient until close is called.
     */
    public BlobConnect(BlobOption opt) throws Exception {
        option = opt;
        String accountName = opt.getAccountName();
        if (null != accountName && !accountName.isEmpty()) {
            String accountKey = opt.getAccountKey();
            String endPoint = opt.getEndPoint();
            String protocol = opt.getProtocol();
            init(accountName, accountKey, endPoint, protocol);
        } else
            throw new Exception("Azure accountName is null.");
    }

    private void init(String accountName, String accountKey, String endPoint, String protocol) throws Exception {
        // Retrieve storage account from connection-string.
        String format = "DefaultEndpointsProtocol={0};AccountName={1};AccountKey={2};EndpointSuffix={3}";
        // MessageFormat fills {0} to {3} in order; for example, protocol "https", account "acct"
        // and suffix "core.windows.net" yield
        // DefaultEndpointsProtocol=https;AccountName=acct;...;EndpointSuffix=core.windows.net. A
        // parse failure propagates out of the constructor.
        CloudStorageAccount storageAccount = CloudStorageAccount
                .parse(MessageFormat.format(format, protocol, accountName, accountKey, endPoint));

        // Create the blob client.
        blobClient = storageAccount.createCloudBlobClient();
    }

    public CloudBlobClient getClient() {
        return blobClient;
    }

    public CloudBlobContainer getContainer(String containerName) {
        try {
            // The cached reference is reused when the name matches, so repeated calls for one
            // container do not create new references.
            if (container == null || !container.getName().equals(containerName))
                container = blobClient.getContainerReference(containerName);
        } catch (Exception e) {
            Logger.error("BlobConnect.getBlobContainer1: " + e.getMessage());
            // A failure clears the cache and returns null, so hasContainer reports false instead
            // of throwing.
            container = null;
        }
        return container;
    }

    // RalbeTix add a bucket store: container => Bucket, blob => fileName
    // A-new system store: container/blob => fileName
    public boolean createBucket(String containerName, String storePool) throws Exception {
        // A name that splits into two parts with a non-empty second part is a folder inside a
        // container and is created as a marker blob. Any other name is a whole container, created
        // only if absent; createIfNotExists returns false when it already existed.
        String[] vs = ImUtils.splitS3String(containerName);
        if (vs.length == 2 && vs[1] != null && !vs[1].isEmpty())
            return createDir(vs[0], vs[1]);

        CloudBlobContainer container = getContainer(containerName);
        return container.createIfNotExists();
    }

    // container create dir,add null file
    private boolean createDir(String bucket, String key) throws Exception {
        // A trailing slash makes the marker key take the directory form that getBlockBlob and the
        // listing code recognise; for example, bucket "b" and key "x/y" give the store path
        // "b/x/y/".
        if (!key.endsWith("/"))
            key += "/";
        String storePath = bucket + "/" + key;

        // An existing marker makes this return false instead of overwriting it, which matches how
        // createIfNotExists reports an existing container.
        if (hasBlob(bucket, key)) {
            Logger.info(storePath + " has been existed.");
            return false;
        }

        // The temp file is empty, so the upload writes a zero-length blob that only marks the
        // directory. The local file is removed at JVM exit, not at once.
        File f = File.createTempFile("blobTmp", ".tmp");
        CloudBlob blob = getBlockBlobWithContainer(storePath);
        if (blob == null)
            throw new Exception(storePath + " is not existed.");

        blob.uploadFromFile(f.getPath());
        f.deleteOnExit();

        return true;
    }

    public boolean deleteBucket(String containerName) throws Exception {
        CloudBlobContainer container = getContainer(containerName);
        return container.deleteIfExists();
    }

    /**
     * Resolving through getContainer also switches the shared container field, and
     * getBlockBlob(containerName, blobName) relies on that right after this call. exists() asks
     * the server.
     */
    public boolean hasContainer(String containerName) throws StorageException {
        boolean bHas = false;
        CloudBlobContainer container = getContainer(containerName);
        bHas = (container != null && container.exists());
        return bHas;
    }

    public boolean hasBlob(String containerName, String blobName) throws StorageException {
        boolean bHas = false;
        // getBlockBlob returns a fresh reference for names it cannot list, so existence is
        // confirmed by the exists() server call and not by a non-null reference.
        CloudBlob blob = getBlockBlob(containerName, blobName);
        bHas = (blob != null && blob.exists());
        return bHas;
    }

    /**
     * Looks the name up on the server in the last selected container. With no container selected,
     * or on any lookup error, the error is logged and null is returned.
     */
    public CloudBlob getBlockBlob(String blobName) {
        try {
            if (container != null)
                return container.getBlobReferenceFromServer(blobName);
            else
                throw new Exception("Container " + EcloudMessage.get().getMessage("cloud.isnull"));
        } catch (Exception e) {
            Logger.error("BlobConnect.getBlobContainer2: " + e.getMessage());
        }
        return null;
    }

    public CloudBlob getBlockBlobWithContainer(String storePath) {
        try {
            // vs[0] is used as the container and vs[1] as the blob name. If the split yields fewer
            // than two parts, the index error is caught and null is returned.
            String[] vs = ImUtils.splitS3String(storePath);
            return getBlockBlob(vs[0], vs[1]);
        } catch (Exception e) {
            Logger.error("BlobConnect.getBlobContainer3: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns null only when the container is missing or a lookup throws. Directory names ending
     * in '/' get a local block blob reference with no server round trip. Other names are used as a
     * listing prefix: any hit fetches the blob from the server and loads its attributes, so
     * getProperties is populated. No hit yields a new block blob reference to upload to.
     */
    public CloudBlob getBlockBlob(String containerName, String blobName) {
        try {
            // Besides checking existence, this call points the shared container field at
            // containerName, which the lines below use.
            if (!hasContainer(containerName))
                return null;

            CloudBlob blob = null;
            Iterable<ListBlobItem> itb = container.listBlobs(blobName);
            Iterator<ListBlobItem> itr = itb.iterator();
            if (blobName.endsWith("/"))
                return container.getBlockBlobReference(blobName);
            else if (itr.hasNext()) {
                blob = (CloudBlob) container.getBlobReferenceFromServer(blobName);
                blob.downloadAttributes();
            } else { // not exist create: a block blob, which takes any length (a page blob only multiples of 512)
                return container.getBlockBlobReference(blobName);
            }
            return blob;
        } catch (Exception e) {
            Logger.error("BlobConnect.getBlobContainer4:: " + e.getMessage());
        }
        return null;
    }

    public Map<String, String> getHeader(String container, String blobName) throws Exception {
        CloudBlob blob = getBlockBlob(container, blobName);
        if (blob == null)
            throw new Exception(container + "/" + blobName + " is not existed.");

        // Metadata holds server values only for blobs fetched from the server. An unlisted name
        // comes back as a fresh reference rather than null, so its map has nothing loaded from the
        // server.
        return blob.getMetadata();
    }

    public List<String> listContainers(String prefix) throws Exception {
        List<String> ls = new ArrayList<String>();
        Iterable<CloudBlobContainer> containers = blobClient.listContainers(prefix);
        for (CloudBlobContainer item : containers) {
            URI uri = item.getUri();
            // Removing every slash from the URI path leaves the bare name; for example, '/photos'
            // becomes 'photos'.
            ls.add(uri.getPath().replace("/", ""));
        }

        return ls;
    }

    public List<String> listBlobs(String prefix) throws Exception {
        List<String> ls = new ArrayList<String>();
        // A flat listing (second argument true) returns nested blobs one by one. Removing
        // '/container/' from each URI path leaves the blob key; for example, '/docs/a/b.txt' gives
        // 'a/b.txt'.
        Iterable<ListBlobItem> blobItems = container.listBlobs(prefix, true);
        String containerName = "/" + container.getName() + "/";
        for (ListBlobItem blobItem : blobItems) {
            URI uri = blobItem.getUri();
            ls.add(uri.getPath().replace(containerName, ""));
        }

        return ls;
    }

    /**
     * Removes every occurrence of containerName from the URI path, which turns the full path into
     * a name relative to what was removed.
     */
    private String getObjectName(ListBlobItem item, String containerName) {
        String name = item.getUri().getPath();
        name = name.replace(containerName, "");
        return name;
    }

    public List<ListBlobItem> listObjects(String bucketName, String prefix, String delimiter, String option)
            throws Exception {
        List<ListBlobItem> ls = null;
        List<ListBlobItem> res = new ArrayList<ListBlobItem>();

        // Forces the 'e' flag into the option string: null becomes "e", "d" becomes "de", and an
        // option already containing 'e' is kept as it is.
        option = option == null ? "e" : (option.contains("e") ? option : option + "e");
        ImHelpDir help = new ImHelpDir(bucketName, prefix, delimiter, option);

        // Every cumulative prefix level is pre-marked as seen; for example, prefix "a/b" adds
        // containerName_+"a/", containerName_+"a/b/" and containerName_. This keeps the prefix
        // directories themselves out of the results.
        tmpPrefixs.clear();
        if (help.prefix_ != null) {
            String tmp = "";
            for (String s : help.prefix_.split("/")) {
                tmp += s + "/";
                tmpPrefixs.add(help.containerName_ + tmp);
            }
        }
        tmpPrefixs.add(help.containerName_);

        // Non-DFS listings walk one level at a time when a whole directory is wanted or no pattern
        // filters the result. Otherwise a single flat listing covers everything under the prefix.
        if (!help.bDfs_ && (help.bFullDir_ || help.filekeyPattern_ == null))
            getObjectDirTree(help, help.prefix_, option, res);
        else
            getObjectDfsTree(help, option, res);
        tmpPrefixs.clear();

        // With a pattern, each item's name (lowercased when bIgnore_ is set) goes through
        // ImHelpDir.getDirName and is kept only if it matches; a null name drops the item. Without
        // a pattern the unfiltered result is returned.
        if (help.filekeyPattern_ != null) {
            String name = null;
            ls = new ArrayList<ListBlobItem>();
            for (ListBlobItem blobItem : res) {
                name = getObjectName(blobItem, help.containerName_);
                if (help.bIgnore_)
                    name = name.toLowerCase();
                name = ImHelpDir.getDirName(name);
                if (name != null && ImUtils.matchPattern(help.filekeyPattern_, name, null))
                    ls.add(blobItem);
            }
            return ls;
        }
        return res;
    }

    /**
     * Makes one flat listing of the bucket. When bDir_ is set it keeps the distinct directories
     * derived from blob parents; otherwise it keeps blobs only. getContainer also updates the
     * shared container field used on the next line.
     */
    private void getObjectDfsTree(ImHelpDir help, String option, List<ListBlobItem> res) throws Exception {
        String prefix = help.prefix_;

        getContainer(help.bucketName_);
        Iterable<ListBlobItem> blobItems = container.listBlobs(prefix, true);
        if (help.bDir_)
            getDirList(blobItems, tmpPrefixs, res);
        else
            getAllList(blobItems, tmpPrefixs, res);
    }

    /**
     * A non-flat listing returns the blobs and virtual directories of one level. Only when a
     * pattern is set and no prefix was given does it recurse into each sub-directory, passing that
     * directory as the prefix. The recursive call therefore has a non-null prefix and does not
     * recurse again, so the walk goes at most one level deeper.
     */
    private void getObjectDirTree(ImHelpDir help, String prefix, String option, List<ListBlobItem> res)
            throws Exception {
        boolean bNeedDir = false;
        if (help.filekeyPattern_ != null && prefix == null)
            bNeedDir = true;
        String prefix_ = null;

        getContainer(help.bucketName_);
        Iterable<ListBlobItem> blobItems = container.listBlobs(prefix, false);
        if (bNeedDir) {
            for (ListBlobItem item : blobItems) {
                prefix_ = getObjectName(item, help.containerName_);
                if (prefix_.endsWith("/"))
                    getObjectDirTree(help, prefix_, option, res);
            }
        }
        if (help.bDir_)
            getDirList(blobItems, tmpPrefixs, res);
        else
            getAllList(blobItems, tmpPrefixs, res);
    }

    /**
     * Collects each directory once, using prefixs as the seen-set so a parent reached from many
     * children appears only once. Directory entries (paths ending '/') are added, then the
     * ancestors of every item are added. A '/' is appended to ancestor paths when missing, so they
     * compare equal to the seeded prefixes. The climb stops when getParent returns null.
     */
    private void getDirList(Iterable<ListBlobItem> blobItems, List<String> prefixs, List<ListBlobItem> res)
            throws Exception {
        String path = null;
        CloudBlobDirectory d;
        for (ListBlobItem item : blobItems) {
            path = item.getUri().getPath();
            if (path.endsWith("/")) {
                if (!prefixs.contains(path)) {
                    prefixs.add(path);
                    res.add(item);
                }
                // Climbing the parents of a directory entry also registers higher levels that
                // never show up as listing entries of their own.
                d = item.getParent();
                while (d != null) {
                    path = d.getUri().getPath();
                    path = path.endsWith("/") ? path : path + "/";
                    if (!path.isEmpty() && !prefixs.contains(path)) {
                        prefixs.add(path);
                        res.add(d);
                    }
                    d = d.getParent();
                }
            } else {
                d = item.getParent();
                while (d != null) {
                    path = d.getUri().getPath();
                    path = path.endsWith("/") ? path : path + "/";
                    if (!path.isEmpty() && !prefixs.contains(path)) {
                        prefixs.add(path);
                        res.add(d);
                    }
                    d = d.getParent();
                }
            }
        }
    }

    /**
     * Keeps only non-directory entries, each path once, then sorts them. Directory paths are still
     * marked as seen, so a repeated directory is skipped as well.
     */
    private void getAllList(Iterable<ListBlobItem> blobItems, List<String> prefixs, List<ListBlobItem> res)
            throws Exception {
        String skey = null;
        for (ListBlobItem obj : blobItems) {
            skey = obj.getUri().getPath();
            if (!prefixs.contains(skey)) {
                if (!skey.endsWith("/"))
                    res.add(obj);
                prefixs.add(skey);
            }
        }
        objectSort(res);
    }

    /**
     * Orders paths char by char by UTF-16 code, so the comparison is case-sensitive: '/c/B' sorts
     * before '/c/a' because 'B' is 66 and 'a' is 97. When one path is a prefix of the other, the
     * shorter one sorts first; for example, '/c/a' comes before '/c/a/b'.
     */
    public void objectSort(List<ListBlobItem> res) {
        Collections.sort(res, new Comparator<ListBlobItem>() {
            public int compare(ListBlobItem o1, ListBlobItem o2) {
                String path1 = o1.getUri().getPath();
                String path2 = o2.getUri().getPath();
                int len = Math.min(path1.length(), path2.length());
                for (int i = 0; i < len; i++) {
                    if (path1.charAt(i) > path2.charAt(i))
                        return 1;
                    else if (path1.charAt(i) < path2.charAt(i))
                        return -1;
                }
                if (path1.length() > path2.length()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    // upload file to blob, large files by chunk
    public boolean upload(File localFile, String storePath) throws Exception {
        boolean bRet = false;
        long nSize = localFile.length();
        // Files up to and including 5242880 bytes (5 MiB) are sent in one upload. Larger files use
        // the chunked path; for example, a 6,000,000-byte file goes through uploadFilesByChunk.
        if (nSize <= 5242880L)
            bRet = uploadFile(storePath, localFile);
        else
            bRet = uploadFilesByChunk(storePath, localFile);
        return bRet;
    }

    /**
     * With a non-empty dataKey, the file is first DES-encrypted to '<absolute path>.des' beside
     * the original, and that file is uploaded and size-checked instead. On success the blob length
     * equals the uploaded file's length. A mismatch deletes the blob and returns false.
     */
    public boolean uploadFile(String storePath, File localFile) throws Exception {
        String dKey = option.getString("dataKey");
        if (dKey != null && !dKey.isEmpty()) {// encrypt data
            String dstName = localFile.getAbsolutePath() + ".des";
            try (FileInputStream fis = new FileInputStream(localFile);
                    FileOutputStream fos = new FileOutputStream(new File(dstName))) {
                DesUtil.encrypt(fis, fos, dKey, ImUtils.getCacheSystem().getBlockBufferSize());
            }
            localFile = new File(dstName);
        }

        CloudBlob blob = getBlockBlobWithContainer(storePath);
        if (blob == null)
            throw new Exception(storePath + " is not existed.");
        blob.uploadFromFile(localFile.getPath());
        // Reloads properties from the server so that getLength reports the stored size.
        blob.downloadAttributes();
        long blobSize = blob.getProperties().getLength();
        long localSize = localFile.length();
        boolean bRet = (blobSize == localSize);
        if (!bRet) {
            Logger.warn("upload file false.");
            blob.deleteIfExists();
        } else {
            Logger.info("upload file ok.");
        }
        return bRet;
    }

    // write cache buffer to container
    public boolean uploadBuffer(String storePath, byte[] buffer) throws Exception {
        String dKey = option.getString("dataKey");

        CloudBlob blob = getBlockBlobWithContainer(storePath);
        if (blob == null)
            throw new Exception(storePath + " is not existed.");

        long localSize = buffer.length;
        if (dKey != null && !dKey.isEmpty()) {// encrypt data
            Cipher[] ciphers = ImUtils.getCacheSystem().getCiphers();
            byte[] buf = ImUtils.encoderBuffer(buffer, ciphers[0]);
            blob.uploadFromByteArray(buf, 0, buf.length);
            localSize = buf.length;
        } else {
            blob.uploadFromByteArray(buffer, 0, buffer.length);
        }
        blob.downloadAttributes();
        long blobSize = blob.getProperties().getLength();
        boolean bRet = (blobSize == localSize);
        if (!bRet) {
            Logger.warn("upload file false.");
            blob.deleteIfExists();
        } else {
            Logger.info("upload file ok.");
        }
        return bRet;
    }

    // multi file upload to blob
    public boolean uploadFilesByChunk(String storePath, File filePath) {
        boolean bRet = false;
        try {
            String sOutTmp = null;
            CloudBlob blob = getBlockBlobWithContainer(storePath);
            if (blob == null)
                throw new Exception(storePath + " is not existed.");
            InputStream stream = new FileInputStream(filePath);
            if (!StringUtils.isSpaceString(option.getString("dataKey"))) {// encrypt data
                sOutTmp = ImUtils.getDataOutFullFile(option.getType(), storePath) + ".des";
                OutputStream out = new FileOutputStream(sOutTmp);
                try {
                    DesUtil.encrypt(stream, out, option.getString("dataKey"),
                            ImUtils.getCacheSystem().getBlockBufferSize());
                } finally {
                    // The original file stream is closed here because it is replaced by a stream
                    // on the encrypted file a few lines below.
                    stream.close();
                    out.close();
                }
                filePath = new File(sOutTmp);
                stream = new FileInputStream(filePath);
            }

            int blockSize = 5242880;
            // The length is taken after any encryption, so it is the byte count the blob should
            // hold and the value the final size check compares against.
            long localSize = filePath.length();
            BlobRequestOptions blobRequestOptions = new BlobRequestOptions();
            blobRequestOptions.setConcurrentRequestCount(8);
            blobRequestOptions.setSingleBlobPutThresholdInBytes(blockSize);
            try {
                blob.upload(stream, localSize, null, blobRequestOptions, null);
            } finally {
                stream.close();
            }

            if (sOutTmp != null) {
                File f = new File(sOutTmp);
                f.delete();
            }
            blob.downloadAttributes();
            long blobSize = blob.getProperties().getLength();
            bRet = (blobSize == localSize);
            if (!bRet)
                Logger.warn("uploadChunk file false.");
            else {
                Logger.info("uploadChunk file ok.");
            }
        } catch (Exception e) {
            Logger.error("BlockConnect.uploadFileByChuck: " + e.getMessage());
        }
        return bRet;
    }

    // upload a stream to blob; streams are not encrypted, so a dataKey refuses it
    public boolean upload(InputStream is, long contentLength, String storePath) throws Exception {
        if (!StringUtils.isSpaceString(option.getString("dataKey")))
            throw new Exception("Blob stream upload with dataKey is not supported.");
        CloudBlob blob = getBlockBlobWithContainer(storePath);
        if (blob == null)
            throw new Exception(storePath + " is not existed.");
        blob.upload(is, contentLength);
        blob.downloadAttributes();
        return blob.getProperties().getLength() == contentLength;
    }

    public boolean download(String storePath, File localFile, boolean bAppend) throws Exception {
        boolean bRet = false;
        CloudBlob blob = getBlockBlobWithContainer(storePath);
        if (blob == null)
            throw new Exception(storePath + " is not existed.");

        // The length comes from the properties loaded when getBlockBlob fetched the existing blob.
        // The threshold here is strict, unlike upload: a blob of exactly 5242880 bytes goes
        // through the chunked download even though it was uploaded in one put.
        long filesize = blob.getProperties().getLength();
        if (filesize < 5242880L)
            bRet = downloadFiles(storePath, localFile, bAppend);
        else
            bRet = downloadFilesByChunk(storePath, localFile, bAppend);
        return bRet;
    }

    // multi file download from blob
    private boolean downloadFilesByChunk(String storePath, File filePath, boolean bAppend) {
        boolean bRet = false;
        try {
            CloudBlob blob = getBlockBlobWithContainer(storePath);
            if (blob == null)
                throw new Exception(storePath + " is not existed.");

            // Creates the target's parent directories so that opening the output stream does not
            // fail.
            ImUtils.mkdirPath(filePath.getParent());
            String sInTmp = null;
            OutputStream stream = null;
            if (!StringUtils.isSpaceString(option.getString("dataKey"))) {
                sInTmp = ImUtils.getDataOutFullFile(option.getType(), storePath) + ".des";
                stream = new FileOutputStream(sInTmp);
            } else
                stream = new FileOutputStream(filePath, bAppend);

            long localSize = 0;
            int blockSize = 2097152;
            BlobRequestOptions blobRequestOptions = new BlobRequestOptions();
            blobRequestOptions.setConcurrentRequestCount(8);
            blobRequestOptions.setSingleBlobPutThresholdInBytes(blockSize);
            try {
                blob.download(stream, null, blobRequestOptions, null);
            } finally {
                stream.close();
            }

            if (sInTmp != null) {
                InputStream in = new FileInputStream(sInTmp);
                OutputStream out = new FileOutputStream(filePath, bAppend);
                try {
                    DesUtil.decrypt(in, out, option.getString("dataKey"),
                            ImUtils.getCacheSystem().getBlockBufferSize());
                } finally {
                    in.close();
                    out.close();
                }
                File f = new File(sInTmp);
                // The size check uses the downloaded ciphertext length, because the blob holds the
                // encrypted bytes; the decrypted output length is not compared.
                localSize = f.length();
                f.delete();
            } else
                localSize = filePath.length();

            blob.downloadAttributes();
            long blobSize = blob.getProperties().getLength();
            bRet = (blobSize == localSize);
            if (!bRet) {
                Logger.warn("downloadChunk file false.");
            } else
                Logger.warn("downloadChunk file ok.");
        } catch (Exception e) {
            Logger.error("BlockConnect.downloadFileByChuck:  " + e.getMessage());
        }
        return bRet;
    }

    // download file from blob
    private boolean downloadFiles(String storePath, File localFile, boolean bAppend) throws Exception {
        boolean bRet = false;
        CloudBlob blob = getBlockBlobWithContainer(storePath);
        if (blob == null)
            throw new Exception(storePath + " is not existed.");

        BlobInputStream stream = blob.openInputStream();
        if (stream == null)
            throw new Exception("BlobObject " + EcloudMessage.get().getMessage("cloud.isnull"));

        String dKey = option.getString("dataKey");
        FileOutputStream fos = new FileOutputStream(localFile, bAppend);
        if (dKey == null || dKey.isEmpty()) {
            int read_len = 0;
            byte[] read_buf = new byte[64 * 1024];
            while ((read_len = stream.read(read_buf)) > 0) {
                fos.write(read_buf, 0, read_len);
            }
        } else {
            try {// decrypt data
                DesUtil.decrypt(stream, fos, dKey, ImUtils.getCacheSystem().getBlockBufferSize());
            } catch (Exception e) {
                stream.close();
                fos.close();
                localFile.delete();
                Logger.error("decrypt:: " + e.getMessage());
                return false;
            }
        }
        stream.close();
        fos.close();
        bRet = true;
        return bRet;
    }

    public boolean delete(String storePath) throws Exception {
        // Two parts mean a blob or directory inside a container; otherwise the first part names a
        // whole container, which is deleted.
        String[] vs = ImUtils.splitS3String(storePath);
        if (vs.length == 2)
            return deleteBlob(storePath);
        else
            return deleteBucket(vs[0]);
    }

    /**
     * When the lookup yields null, it is retried once as a directory marker by appending '/', so
     * 'c/x' becomes 'c/x/'. deleteIfExists is then tried up to five times, one second apart, and
     * true is returned at the first success. All failures are logged and give false.
     */
    public boolean deleteBlob(String storePath) {
        boolean bDel = false;
        CloudBlob blob=null;
        try {
            blob = getBlockBlobWithContainer(storePath);
        } catch (Exception e) {
        }
        try {
            if (blob == null && !storePath.endsWith("/")){
                storePath=storePath+"/";
                blob = getBlockBlobWithContainer(storePath);
            }
            if (blob == null)
                throw new Exception(storePath + " is not existed.");
            for (int i=0;i<5;i++) {
                bDel=blob.deleteIfExists();
                if (bDel) {
                    return bDel;
                }
                Thread.sleep(1000);
            }
            return bDel;

        } catch (Exception e) {
            Logger.error("BlobConnect.deleteBlob:: " + e);
        }
        return bDel;
    }

    /**
     * Only drops the client reference; the cached container field is left as it is.
     */
    public void close() {
        if (blobClient != null)
            blobClient = null;
    }

}
