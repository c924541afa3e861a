/*
 * Plain record of one registered user, whose fields UserManager copies to and from the user file;
 * the only derived value is the date-time pattern.
 */
package com.quatafen.ecloud.alloc;

/**
 * 注册用户，管理员的id为0
 */
public class User {
	private int id; // 用户id
	private String name; // 用户名
	private String email; // 邮箱
	private String pwd; // 登录密码(MD5)
	private String xpwd; // 扩展密码(MD5)，提交计算时使用
	private String splDateFormat; // 日期格式
	/**
	 * read() sets this true only when the stored value is Boolean.TRUE.
	 */
	private boolean canceled = false; // 是否已注销

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getXpwd() {
		return xpwd;
	}

	public void setXpwd(String xpwd) {
		this.xpwd = xpwd;
	}

	public String getSplDateFormat() {
		return splDateFormat;
	}

	public void setSplDateFormat(String format) {
		this.splDateFormat = format;
	}

	/**
	 * 日期时间格式：日期格式加上时分秒，日期格式为空时用yyyy-MM-dd
	 */
	public String getSplDateTimeFormat() {
		// E.g. "dd/MM/yyyy" gives "dd/MM/yyyy HH:mm:ss", while null or blank gives "yyyy-MM-dd
		// HH:mm:ss"; the pattern itself is not checked here.
		String df = splDateFormat;
		if (df == null || df.trim().length() == 0) {
			df = "yyyy-MM-dd";
		}
		return df + " HH:mm:ss";
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
}
