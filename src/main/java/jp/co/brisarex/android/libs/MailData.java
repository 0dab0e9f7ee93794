/*
 * Holds one mail's address, subject and body. The constructor sets them, and the class offers only
 * getters.
 */
package jp.co.brisarex.android.libs;

/**
 * メール送信先の情報 (アドレス、件名、本文)
 */
public class MailData {

	private String address;
	private String subject;
	private String body;

	public MailData(String address, String subject, String body) {
		this.address = address;
		this.subject = subject;
		this.body = body;
	}

	public String getAddress() {
		return address;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}
}
