/*
 * Sends one text mail, optionally with file attachments, through JavaMail. sendMail turns the smtp
 * string into session properties and adds a password authenticator only when a user is given. It
 * then builds a MimeMessage with a UTF-8 subject and body and sends it with Transport.send,
 * letting any failure propagate to the caller.
 */
package com.quatafen.ecloud.util;

import com.quatafen.common.Logger;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 发送邮件
 */
public class MailUtil {

	/**
	 * 通过smtp服务器发送邮件
	 * @param smtp smtp服务器，可带端口，如smtp.example.com:465
	 * @param fromName 发件人显示的名字
	 * @param from 发件人地址
	 * @param user 登录smtp的用户名，为空时不认证
	 * @param pwd 登录smtp的密码
	 * @param to 收件人，多个用逗号分隔
	 * @param subject 主题
	 * @param content 内容(文本)
	 * @param attachFiles 附件的文件路径，可为null
	 */
	public void sendMail(String smtp, String fromName, String from, final String user, final String pwd, String to,
			String subject, String content, String[] attachFiles) throws Exception {
		Properties props = new Properties();
		String host = smtp;
		// Splits at the last colon. For example, "smtp.example.com:465" gives host
		// smtp.example.com and port 465, which also enables SSL. Other ports only set the port. A
		// colon at position 0, or no colon at all, leaves the whole string as the host.
		int pos = smtp.lastIndexOf(':');
		if (pos > 0) {
			host = smtp.substring(0, pos);
			String port = smtp.substring(pos + 1);
			props.put("mail.smtp.port", port);
			if ("465".equals(port)) {
				props.put("mail.smtp.ssl.enable", "true");
			}
		}
		props.put("mail.smtp.host", host);
		Authenticator auth = null;
		// A null or blank user leaves mail.smtp.auth unset and the authenticator null, so the
		// session connects without logging in.
		if (user != null && user.trim().length() > 0) {
			props.put("mail.smtp.auth", "true");
			auth = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, pwd);
				}
			};
		}
		Session session = Session.getInstance(props, auth);

		MimeMessage msg = new MimeMessage(session);
		// A display name is encoded as UTF-8. Without one, the bare address is used.
		if (fromName != null && fromName.trim().length() > 0) {
			msg.setFrom(new InternetAddress(from, fromName, "UTF-8"));
		} else {
			msg.setFrom(new InternetAddress(from));
		}
		// The to string is parsed as a comma-separated address list.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new Date());
		// Without attachments the body is plain text. With attachments, a multipart message holds
		// the text part first, then one part per file in array order.
		if (attachFiles == null || attachFiles.length == 0) {
			msg.setText(content, "UTF-8");
		} else {
			Multipart mp = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(content, "UTF-8");
			mp.addBodyPart(text);
			for (int i = 0; i < attachFiles.length; i++) {
				MimeBodyPart att = new MimeBodyPart();
				att.attachFile(attachFiles[i]);
				mp.addBodyPart(att);
			}
			msg.setContent(mp);
		}
		Transport.send(msg);
		Logger.info("Mail sent to " + to);
	}
}
