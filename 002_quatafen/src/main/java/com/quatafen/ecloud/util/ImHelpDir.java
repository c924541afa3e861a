/*
 * Turns a store path and an option string of letters into listing settings: a bucket, a prefix, a
 * delimiter and a compiled filekeyPattern_ that listed names are tested against. Each constructor
 * runs parsePathParam first to split the path and set the flags. One of four preparation methods
 * then fills the remaining fields, using the public cloud variant when the option holds "e". The
 * static helpers join a bucket and a prefix, take directory names and shorten object keys.
 */
package com.quatafen.ecloud.util;

import com.quatafen.common.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImHelpDir {
	public String storePath_ = null;
	public String path_ = null;
	public String fileName_ = null;
	public String prefix_ = null;
	public String regex_ = null; // search file name with regex
	public String delimiter_ = null;
	public String bucketName_ = null;
	public String containerName_;

	public Pattern filekeyPattern_ = null; // case search file string regular
											// expression

	public boolean bPath_ = false; // search files under the path. otherwise,
									// only search file under the directory
	public boolean bDir_ = false; // search directorys only
	public boolean bDfs_ = false; // search files under the nextPath on and on
	public boolean bIgnore_ = false; // ignore case to search files
	public boolean bFullDir_;
	public boolean bFullFile_;
	public boolean bPublicCloud_;
	public int nStepSize_;

	public ImHelpDir(String storePath, String option) {
		parsePathParam(storePath, option);
		try {
			// Exceptions are only logged, which can leave filekeyPattern_ null, and
			// regexPatternOfPath treats a null pattern as matching everything.
			if (bPublicCloud_)
				preListParam();
			else
				preLocalListParam();
		} catch (Exception e) {
			Logger.error("postParam: " + e);
		}

	}

	public ImHelpDir(String bucketName, String prefix, String delimiter,
			String option) {
		String storePath = prefix;

		parsePathParam(storePath, option);
		if (bPublicCloud_)
			if (bucketName != null && prefix != null && !prefix.contains(bucketName))
				storePath = bucketName + "/" + prefix;
		try {
			if (bPublicCloud_) {
				// postListParam always assigns delimiter_, so a caller's delimiter must be applied
				// after it; a null delimiter keeps the computed one.
				postListParam();
				if (delimiter != null)
					this.delimiter_ = delimiter;
			} else
				postLocalListParam();
		} catch (Exception e) {
			Logger.error("postParam: " + e);
		}
	}

	/**
	 * Copies only the path pieces and the flags; prefix_, regex_, filekeyPattern_, delimiter_,
	 * bucketName_ and containerName_ stay null.
	 */
	public ImHelpDir(ImHelpDir copyed) {
		this.storePath_ = copyed.storePath_;
		this.path_ = copyed.path_;
		this.fileName_ = copyed.fileName_;

		this.bPath_ = copyed.bPath_;
		this.bDir_ = copyed.bDir_;
		this.bDfs_ = copyed.bDfs_;
		this.bIgnore_ = copyed.bIgnore_;
		this.bFullDir_ = copyed.bFullDir_;
		this.bFullFile_ = copyed.bFullFile_;
		this.bPublicCloud_ = copyed.bPublicCloud_;

	}

	private void parsePathParam(String storePath, String option) {
		if (option != null) {
			// Each flag is set when its letter appears anywhere in option, so "ps" sets bPath_ and
			// bDfs_; a null option leaves all of them false.
			bPath_ = (option.indexOf("p") >= 0);
			bDfs_ = (option.indexOf("s") >= 0);
			bDir_ = (option.indexOf("d") >= 0);
			bIgnore_ = (option.indexOf("c") >= 0);
			bPublicCloud_ = (option.indexOf("e") >= 0);
		}
		// A public cloud path without a slash is a bare bucket, so "bk" becomes "bk/" and is
		// treated as a directory.
		if (bPublicCloud_ && storePath != null && storePath.contains("/") == false) {
			storePath += "/"; // add/in path to bucket name
		}
		this.storePath_ = storePath;
		if (storePath == null)
			return;
		if (bIgnore_)
			this.storePath_ = storePath.toLowerCase();

		// root end with '/' only for public cloud that must have bucket name
		if (bPublicCloud_ == false) {
			bucketName_ = "";
			// For local storage "" or "/" is the root; returning here leaves path_ null, so
			// postLocalListParam falls back to prefix "/" and builds no pattern.
			if (storePath.equals("") || storePath.equals("/")) {
				bucketName_ = "/";
				return;
			}
		}
		// A trailing slash makes the whole path a directory. Otherwise the split's first element
		// plus "/" becomes path_ and its second element becomes fileName_, and a path with no
		// slash is all file name.
		if (storePath_.endsWith("/"))
			path_ = storePath_;
		else if (storePath_.contains("/")) { // "/name"
			String[] vs = ImUtils.splitS3Filename(storePath_);
			path_ = vs[0] + "/";
			fileName_ = vs[1];
		} else
			fileName_ = storePath_; // "abc.txt"
		// Set only when no "*" or "?" appears; bFullFile_ checks all of storePath_, so a wildcard
		// in the directory also clears it.
		if (path_ != null)
			bFullDir_ = (path_.contains("*") == false && path_.contains("?") == false);

		if (fileName_ != null)
			bFullFile_ = (storePath_.contains("*") == false && storePath_
					.contains("?") == false);
		if (bPublicCloud_ && path_ != null ) {
			String[] vs = ImUtils.splitS3String(storePath_);
			containerName_ = "/" + vs[0];
			if(containerName_.endsWith("/") == false )
				containerName_ += "/";
		}
	}

	public void preListParam() throws Exception {
		String[] vs = null;

		if (path_ != null) {
			vs = ImUtils.splitS3String(path_);
			this.bucketName_ = vs[0];
			if (vs.length == 2 && vs[1].isEmpty() == false)
				if (bIgnore_)
					prefix_ = null;
				else
					prefix_ = vs[1];
		}
		if (fileName_ != null) {
			regex_ = fileName_;
		}
		String nextPath = null;
		// Wrapping in slashes and collapsing doubles gives one form: "test/abc" and "test/abc/"
		// both become "/test/abc/".
		if (prefix_ != null) { // create all file list file and sub path list
			nextPath = "/" + this.prefix_ + "/";
			nextPath = nextPath.replaceAll("//", "/");
		}

		// Each "*" in the directory and in the name is rewritten as "[^/]!" before
		// ImUtils.getPattern, and under bDfs_ "(*)" is placed between the two parts.
		if (this.regex_ != null) { // r=.*ab..\.txt auto consider the '/'
			if (this.prefix_ == null) {
				this.filekeyPattern_ = ImUtils.getPattern(this.regex_);

			} else { // prefix: test/abc , regex:d.{2}\.txt
				if (bDfs_)
					this.filekeyPattern_ = ImUtils.getPattern(nextPath
							.replace("*", "[^/]!") + "(*)" + this.regex_
							.replace("*", "[^/]!"));

				else
					this.filekeyPattern_ = ImUtils.getPattern(nextPath
							.replace("*", "[^/]!") + this.regex_.replace("*",
							"[^/]!"));
			}
		}
	}

	public void preLocalListParam() throws Exception {
		if (this.path_ != null)
			this.prefix_ = this.path_; // prefix result path
		if (this.fileName_ != null)
			this.regex_ = this.fileName_;
		String nextPath = null;
		if (prefix_ != null) { // create all file list file and sub path list
			nextPath = "/" + this.prefix_ + "/";
			nextPath = nextPath.replaceAll("//", "/");
		}

		if (this.regex_ != null) { // r=.*ab..\.txt auto consider the '/'
			if (nextPath == null) {
				this.filekeyPattern_ = ImUtils.getPattern(this.regex_);

			} else { // prefix: test/abc , regex:d.{2}\.txt
				if (bDfs_)
					this.filekeyPattern_ = ImUtils.getPattern(nextPath
							.replace("*", "[^/]!") + "(*)" + this.regex_
							.replace("*", "[^/]!"));

				else
					this.filekeyPattern_ = ImUtils.getPattern(nextPath
							.replace("*", "[^/]!") + this.regex_.replace("*",
							"[^/]!"));
			}
		}
	}

	/**
	 * Builds the pattern from the directory part only; fileName_ just chooses a branch. Recursive
	 * file searches get the delimiter "#" instead of "/".
	 */
	public void postListParam() throws Exception {
		String[] vs = null;

		this.delimiter_ = "/";
		if (bDfs_ && bDir_ == false)
			this.delimiter_ = "#";

		if (bIgnore_) // file lowercase for search ignore
			this.bFullDir_ = false;

		if (path_ != null) {
			vs = ImUtils.splitS3String(path_);
			this.bucketName_ = vs[0];
			if (vs.length == 2 && vs[1].isEmpty() == false)
				if (bIgnore_)
					regex_ = vs[1];
				else
					prefix_ = vs[1];
		}
		// A wildcard directory or ignored case moves the prefix into regex_ and clears prefix_ at
		// the end, so filtering relies on filekeyPattern_ alone.
		if (this.bFullDir_ == false && prefix_ != null) {
			this.regex_ = this.prefix_;
		}
		if (regex_ != null) {
			String nextPath = "/" + regex_ + "/";
			nextPath = nextPath.replaceAll("//", "/");

			if (bDir_) { // list dir
				if (bDfs_) {
					this.filekeyPattern_ = ImUtils.getPattern(nextPath + "(*)");
				} else { // list directory and file, ignore next path : test/abc/
					this.filekeyPattern_ = ImUtils.getPattern(nextPath
							.replace("*", "[^/]!") + "([^/]!/)$");
				}
			} else { // list all path list
				if (fileName_ == null) { // regex path only
					if (bDfs_) {
						this.filekeyPattern_ = ImUtils
								.getPattern(nextPath + "(*)");
					} else {
						this.filekeyPattern_ = ImUtils.getPattern(nextPath
								.replace("*", "[^/]!"));
					}
				} else { // path and reg
					if (bDfs_) { // prefix: test/abc , regex:d.{2}\.txt
						this.filekeyPattern_ = ImUtils
								.getPattern(nextPath.replace("*", "[^/]!")
										+ "(*)");
					} else {
						this.filekeyPattern_ = ImUtils.getPattern(nextPath
								.replace("*", "[^/]!"));
					}
				}
			}
		}
		if (bFullDir_ == false && prefix_ != null) {
			this.prefix_ = null;
		}

	}

	/**
	 * A null store path lists from "/". Otherwise path_ is the prefix and its slash-wrapped form
	 * is regex_; with no path_ the prefix is "/" and no pattern is built.
	 */
	public void postLocalListParam() throws Exception {

		if (this.storePath_ == null) {
			this.prefix_ = "/";
			return;
		}
		if (this.bIgnore_) // file lowercase for search ignore
			this.bFullDir_ = false;

		this.prefix_ = this.path_; // prefix result path
		if (this.prefix_ != null) { // create all file list file and sub path list
			this.regex_ = "/" + this.prefix_ + "/";
			this.regex_ = this.regex_.replaceAll("//", "/");
		}else
		{
			this.prefix_ = "/";
		}
		if (this.regex_ != null) {
			if (bDir_) { // list dir
				if (bDfs_) {
					this.filekeyPattern_ = ImUtils
							.getPattern(regex_ + "(*)");
				} else { // list directory and file, ignore next path :
							// test/abc/
					this.filekeyPattern_ = ImUtils.getPattern(regex_.replace(
							"*", "[^/]!"));
				}
			} else { // list all path list
				if (fileName_ == null) { // regex path only
					if (bDfs_) {
						this.filekeyPattern_ = ImUtils.getPattern(regex_
								+ "(*)");
					} else {
						this.filekeyPattern_ = ImUtils.getPattern(regex_
								.replace("*", "[^/]!"));
					}
				} else { // path and reg
					if (bDfs_) { // prefix: test/abc , regex:d.{2}\.txt
						this.filekeyPattern_ = ImUtils.getPattern(regex_
								.replace("*", "[^/]!") + "(*)$");
					} else {
						this.filekeyPattern_ = ImUtils.getPattern(regex_
								.replace("*", "[^/]!"));
					}
				}
			}
		}
	}

	/**
	 * A null pattern or a null name counts as a match; otherwise matches() requires the whole name
	 * to fit, not just a substring.
	 */
	public static boolean regexPatternOfPath(Pattern filekeyPattern,
			String file) {
		boolean find = false;
		if (filekeyPattern == null || file == null)
			return true;
		Matcher m = filekeyPattern.matcher(file);
		find = m.matches();
		return find;
	}

	/**
	 * ("bk", "a/b") gives "bk/a/b"; ("bk/", "/a") gives "bk//a", which is collapsed to "bk/a"; a
	 * bucket alone gives "bk/", and both null give "/".
	 */
	public static String getStoragePath(String bucketName, String prefix) {
		String storePath = null;
		if (bucketName == null && prefix == null)
			return "/";
		else {
			storePath = bucketName;
			if (storePath != null && !storePath.endsWith("/"))
				storePath += "/";
			if (prefix != null) {
				if (storePath == null)
					storePath = prefix;
				else
					storePath += prefix;
			}
			return storePath.replaceAll("//", "/");
		}
	}

	/**
	 * After backslashes become slashes, a name ending in "/" is kept, a name with no slash yields
	 * null, and any other name gives its directory part plus "/". A leading slash is then added,
	 * so "a/" gives "/a/".
	 */
	public static String getDirName(String fileName) {
		String sRet = null;
		String[] vs;
		if (fileName == null)
			return null;
		fileName = fileName.replaceAll("\\\\", "/");
		if (fileName.endsWith("/")) {
			sRet = fileName;
		} else if (!fileName.contains("/")) {
			sRet = null;
		} else {
			vs = ImUtils.splitS3Filename(fileName);
			sRet = vs[0] + "/"; // "/name"
		}

		if (sRet != null && !sRet.startsWith("/"))
			sRet = "/" + sRet;
		return sRet;
	}
	
	/**
	 * After backslashes are converted, each literal occurrence of path becomes "/":
	 * "/data/x/a.txt" with path "/data/x/" gives "/a.txt". A null path returns fileName unchanged.
	 */
	public static String getCanonicalFileName(String fileName,String  path  ){
		String tmp = null;
		if( path == null )
			return fileName;
		tmp = fileName.replaceAll("\\\\", "/");
		tmp =tmp.replace(path, "/");
		return tmp;
	}

	
	
	/**
	 * Keeps each key's last segment, with a trailing slash for directory keys; keys whose first
	 * slash is their last character, like "rc/", and the empty string pass unchanged.
	 */
	public static List<String> getObjectName(List<String> listObject) {
		String[] vs = null;
		List<String> ll = new ArrayList<String>();
		for (String line : listObject) { // only for public cloud //
								// "test/dt20res/pv23_ok/rc/001/rc00000006_P.txt"
								// => "rc/"
			if (line.indexOf("/") != line.length() - 1) {
				// The trailing slash is stripped before splitting and then re-added to the second
				// element.
				if (line.endsWith("/")) {
					if (line.endsWith("/"))
						line = line
								.substring(0, line.length() - 1);
					vs = ImUtils.splitS3Filename(line);
					if (vs.length == 2)
						line = vs[1] + "/";
					else
						line = vs[0];
				} else {
					vs = ImUtils.splitS3Filename(line);
					if (vs.length == 2)
						line = vs[1];
					else
						line = vs[0];
				}
			}
			ll.add(line);
		}
		return ll;
	}
	
	/**
	 * Applies the same reduction as getObjectName to a single name.
	 */
	public static String getObjectShortName(String objectName)
	{
		String[] vs=null;
		String line = objectName;
		if (line.indexOf("/") != line.length() - 1) {
			if (line.endsWith("/")) {
				if (line.endsWith("/"))
					line = line
							.substring(0, line.length() - 1);
				vs = ImUtils.splitS3Filename(line);
				if (vs.length == 2)
					line = vs[1] + "/";
				else
					line = vs[0] ;
			} else {
				vs = ImUtils.splitS3Filename(line);
				if (vs.length == 2)
					line = vs[1] ;
				else
					line = vs[0] ;
			}
		}
	
		return line;
	}
}
